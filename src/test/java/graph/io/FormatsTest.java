/*
 * Round-trips graphs through the TGF and XGML formats, exports JPEG images singly and as tiles,
 * and checks the suffix file filter. threeNodes builds the shared fixture: a label containing a
 * space, two placed centers, and one labeled and one unlabeled edge. node finds a loaded node
 * again by its label, since loading into a new Graph creates new node objects.
 */
package graph.io;

import static org.junit.jupiter.api.Assertions.*;

import app.edit.edge.ArrowType;
import app.edit.edge.Diagram;
import app.edit.edge.EdgeLayout;
import app.edit.edge.Graph;
import app.edit.edge.PatternStroke;
import graph.base.Edge;
import graph.base.Node;
import graph.base.NodeCursor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormatsTest {
  @TempDir Path dir;

  private static Node node(Graph g, String label) {
    // Linear scan that returns the first node whose label matches, or null when none does. A label
    // lost in a round trip therefore shows up as a NullPointerException at the caller.
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) if (label.equals(g.getLabel(nc.node()))) return nc.node();
    return null;
  }

  private static Graph threeNodes() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.setLabel(a, "a");
    g.setLabel(b, "b node");
    g.setLabel(c, "c");
    g.getRealizer(b).setCenter(100, 40);
    g.getRealizer(c).setCenter(200, 120);
    g.setLabel(g.createEdge(a, b), "x");
    g.createEdge(b, c);
    return g;
  }

  @Test
  void tgfFileReadsBackWithNodesEdgesAndLabels() throws Exception {
    TgfFormat tgf = new TgfFormat();
    tgf.setEdgeLabels(false); // false: edge labels are written and read
    String file = dir.resolve("g.tgf").toString();
    tgf.exportTiles(threeNodes(), file);

    Graph g = new Graph();
    try (InputStream in = new FileInputStream(file)) {
      tgf.load(g, in);
    }
    // The lookup of "b node" succeeding below shows that a label with a space survives the TGF
    // text.
    assertEquals(3, g.nodeCount());
    assertEquals(2, g.edgeCount());
    Edge ab = node(g, "a").getEdgeTo(node(g, "b node"));
    assertNotNull(ab);
    assertEquals("x", g.getLayout(ab).getLabelText());
    assertNotNull(node(g, "b node").getEdgeTo(node(g, "c")));

    // by default edge labels are skipped
    Graph plain = new Graph();
    try (InputStream in = new FileInputStream(file)) {
      new TgfFormat().load(plain, in);
    }
    for (Edge e : plain.getEdgeArray()) assertEquals(0, plain.getLayout(e).getLabelCount());

    // without node labels a node with no edges still comes back
    Graph lone = threeNodes();
    lone.createNode();
    TgfFormat ids = new TgfFormat();
    ids.setNoNodeLabels(true);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ids.save(lone, bytes);
    Graph back = new Graph();
    ids.load(back, new ByteArrayInputStream(bytes.toByteArray()));
    assertEquals(4, back.nodeCount());
  }

  @Test
  void xgmlRoundTripKeepsLabelsPlacesAndBends() throws Exception {
    Graph g = threeNodes();
    Edge bc = node(g, "b node").getEdgeTo(node(g, "c"));
    g.getLayout(bc).addBend(100, 120);
    // The label is changed after the fixture is built, so the later lookup by this exact text only
    // succeeds if writing and reading reproduce every character.
    g.setLabel(node(g, "a"), "ä & \"q\"");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new XgmlFormat().save(g, out);

    Graph back = new Graph();
    new XgmlFormat().load(back, new ByteArrayInputStream(out.toByteArray()));
    assertEquals(3, back.nodeCount());
    assertEquals(2, back.edgeCount());
    Node b = node(back, "b node"), c = node(back, "c");
    assertEquals(100, back.getRealizer(b).getCenterX(), 1e-9);
    assertEquals(120, back.getRealizer(c).getCenterY(), 1e-9);
    // quotes, ampersands and characters above 127 come back from their entities
    assertEquals("x", back.getLayout(node(back, "ä & \"q\"").getEdgeTo(b)).getLabelText());
    EdgeLayout el = back.getLayout(b.getEdgeTo(c));
    assertEquals(1, el.pointCount());
    assertEquals(100, el.getBend(0).getX(), 1e-9);
    assertEquals(120, el.getBend(0).getY(), 1e-9);
  }

  @Test
  void xgmlRoundTripKeepsArrowsLineStyleSmoothBendsOutlineAndAlpha() throws Exception {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode();
    g.getRealizer(a).setCenter(0, 0);
    g.getRealizer(b).setCenter(200, 0);
    g.getRealizer(a).setStrokeColor(Color.red);
    g.getRealizer(b).setFillColor(new Color(0, 255, 0, 100));
    EdgeLayout el = g.getLayout(g.createEdge(a, b));
    el.setTargetArrow(EdgeLayout.Arrow.NONE);
    el.setSourceArrow(ArrowType.DIAMOND);
    el.setStroke(PatternStroke.getPreset(3, (byte) 1));
    el.setColor(Color.blue);
    el.setCurved(true);
    el.addBend(100, 50);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new XgmlFormat().save(g, out);

    Graph back = new Graph();
    new XgmlFormat().load(back, new ByteArrayInputStream(out.toByteArray()));
    // The checks below take nodes[0] as a and nodes[1] as b, so they rely on the loaded node array
    // keeping the order in which the nodes were saved.
    Node[] nodes = back.getNodeArray();
    assertEquals(Color.red, back.getRealizer(nodes[0]).getStrokeColor());
    // Color equality includes alpha, so the fill's alpha of 100 must survive the file.
    assertEquals(new Color(0, 255, 0, 100), back.getRealizer(nodes[1]).getFillColor());
    EdgeLayout le = back.getLayout(back.getEdgeArray()[0]);
    assertEquals(EdgeLayout.Arrow.NONE, le.r());
    assertEquals(EdgeLayout.Arrow.DIAMOND, le.getSourceArrow());
    assertEquals(PatternStroke.getPreset(3, (byte) 1), le.getStroke());
    assertTrue(le.isCurved());
    assertEquals(Color.blue, le.getColor());
  }

  @Test
  void jpegExportHasTheSizeOfTheView() throws Exception {
    Graph g = threeNodes();
    Diagram view = new Diagram(g);
    view.setSize(160, 90);
    JpegFormat jpeg = new JpegFormat();
    jpeg.setQuality(0.7f);
    File file = dir.resolve("g.jpg").toFile();
    // The image size follows the view's 160 by 90, and the export leaves the graph's URL pointing
    // at the written file.
    jpeg.exportTiles(g, file.getPath());

    BufferedImage image = ImageIO.read(file);
    assertEquals(160, image.getWidth());
    assertEquals(90, image.getHeight());
    assertEquals(file.toURI().toURL(), g.getUrl());
  }

  @Test
  void tiledExportWritesOneFilePerTileAndTheIndex() throws Exception {
    Graph g = threeNodes();
    Diagram view = new Diagram(g);
    view.setSize(300, 200);
    // Wraps a JPEG format so the 300 by 200 view is cut into 3 columns and 2 rows. Each tile is
    // 300 / 3 = 100 wide and 200 / 2 = 100 high, and is named by the base name plus column,
    // underscore and row.
    TiledExportFormat tiles = new TiledExportFormat(new JpegFormat());
    tiles.setColumnCount(3);
    tiles.setRowCount(2);
    tiles.setWriteIndex(true);
    tiles.exportTiles(g, dir.resolve("g.jpg").toString());

    for (int col = 1; col <= 3; col++) {
      for (int row = 1; row <= 2; row++) {
        BufferedImage tile = ImageIO.read(dir.resolve("g" + col + "_" + row + ".jpg").toFile());
        assertEquals(100, tile.getWidth());
        assertEquals(100, tile.getHeight());
      }
    }
    // Only the tiles are written, not an image under the given name, and the index page takes the
    // base name with an html suffix.
    assertFalse(Files.exists(dir.resolve("g.jpg")));
    String html = Files.readString(dir.resolve("g.html"));
    assertTrue(html.contains("<img src=\"g3_2.jpg\">"), html);
    // the view and the graph's URL are restored
    assertEquals(300, view.getWidth());
    assertEquals(200, view.getHeight());
    assertNull(g.getUrl());
  }

  @Test
  void suffixFilterAcceptsFilesBySuffix() {
    // The checks show that the suffix is matched without regard to case. A name that is only the
    // suffix, or that ends in a bare dot, is refused. Directories are accepted unless the third
    // argument is false, and an empty suffix accepts any file.
    SuffixFileFilter tgf = new SuffixFileFilter("tgf", "TGF files");
    assertTrue(tgf.accept(new File("graph.tgf")));
    assertTrue(tgf.accept(new File("GRAPH.TGF")));
    assertFalse(tgf.accept(new File("graph.xgml")));
    assertFalse(tgf.accept(new File(".tgf")));
    assertFalse(tgf.accept(new File("graph.")));
    assertTrue(tgf.accept(dir.toFile()));
    assertFalse(new SuffixFileFilter("tgf", "TGF files", false).accept(dir.toFile()));
    assertTrue(new SuffixFileFilter("", "all").accept(new File("any.thing")));
  }
}
