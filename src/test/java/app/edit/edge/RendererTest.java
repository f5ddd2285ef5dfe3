/*
 * Paints small graphs into white offscreen images, with a Renderer or a Diagram canvas, and
 * samples single pixels. The samples check node fills, edge lines, the selection band, the arrow
 * head and a styled node's selection shadow. twoNodes builds the fixture that the other test
 * classes share: two red 30×30 nodes at (10, 10) and (100, 10), joined by one edge along y = 25.
 */
package app.edit.edge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.diagram.group.GroupHierarchy;
import graph.base.Edge;
import graph.base.Node;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;
import org.junit.jupiter.api.Test;

class RendererTest {
  static Graph twoNodes() {
    Graph g = new Graph();
    for (int x : new int[] {10, 100}) {
      NodeRealizer r = new NodeRealizer();
      r.setFrame(x, 10, 30, 30);
      r.setFillColor(Color.red);
      g.createNode(r);
    }
    g.createEdge(g.firstNode(), g.lastNode());
    return g;
  }

  /**
   * The 160×60 image is cleared to white and clipped to its own size. paint and then paintReversed
   * draw onto the same graphics, so each sampled pixel reflects both passes.
   */
  static BufferedImage draw(Graph g, Renderer r) {
    BufferedImage img = new BufferedImage(160, 60, BufferedImage.TYPE_INT_RGB);
    Graphics2D gr = img.createGraphics();
    gr.setColor(Color.white);
    gr.fillRect(0, 0, 160, 60);
    gr.setClip(0, 0, 160, 60);
    r.paint(gr, g);
    r.paintReversed(gr, g);
    gr.dispose();
    return img;
  }

  @Test
  void paintsNodesAndEdgesInFlatGroupAndLevelOrder() {
    Graph g = twoNodes();
    Renderer flat = new Renderer();
    Renderer grouped = new Renderer();
    grouped.setFilterEnabled(true);
    Renderer levels = new Renderer();
    levels.setOutline(true);
    for (Renderer r : new Renderer[] {flat, grouped, levels}) {
      // The hierarchy is created just before the grouped renderer runs and stays attached for the
      // outline renderer; it is disposed after the loop.
      if (r == grouped) new GroupHierarchy(g);
      BufferedImage img = draw(g, r);
      // (25, 25) is the first node's centre, (70, 25) lies on the edge between the nodes, and (70,
      // 45) lies below both nodes.
      assertEquals(Color.red.getRGB(), img.getRGB(25, 25), "node fill");
      assertEquals(Color.black.getRGB(), img.getRGB(70, 25), "edge line");
      assertEquals(Color.white.getRGB(), img.getRGB(70, 45), "background");
    }
    GroupHierarchy.forGraph(g).dispose();
  }

  @Test
  void diagramShowsTheGraphAtItsZoomAndViewPoint() {
    Diagram view = new Diagram(twoNodes());
    view.getCanvasComponent().setSize(200, 100);
    view.setZoom(2);
    view.setViewPoint(5, 5);
    // toWorldX(20) = 20 / 2 + 5 = 15.
    assertEquals(15, view.toWorldX(20), 1e-9);
    BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    Graphics2D gr = img.createGraphics();
    view.getCanvasComponent().paint(gr);
    gr.dispose();
    // the first node's frame (10, 10, 30, 30) lies at 10..70 on the canvas
    assertEquals(Color.red.getRGB(), img.getRGB(60, 60));
    assertEquals(Color.white.getRGB(), img.getRGB(75, 60));
  }

  @Test
  void styledPainterPaintsTheShadowOfASelectedNode() {
    // Registers the type "box" in the shared registry; its painter fills the frame only on a
    // non-selection pass and when applyPaint returns true.
    Map props = StyledNode.getRegistry().newTypeMap();
    props.put(StyledNode.Painter.class, new StyledPainter() {
      protected void paintContent(NodeRealizer r, Graphics2D g, boolean selectionOnly) {
        if (!selectionOnly && applyPaint(r, g)) g.fill(r.getFrame());
      }
    });
    StyledNode.getRegistry().register("box", props);
    Graph g = new Graph();
    StyledNode n = new StyledNode("box");
    n.setFrame(10, 10, 30, 30);
    n.setFillColor(Color.red);
    Node v = g.createNode(n);
    // (41, 41) is one pixel past the frame's corner (10..40), so it stays white until the node is
    // marked and the shadow reaches it.
    assertEquals(Color.white.getRGB(), draw(g, new Renderer()).getRGB(41, 41));
    g.setNodeMarked(v, true);
    BufferedImage img = draw(g, new Renderer());
    assertEquals(Color.red.getRGB(), img.getRGB(25, 25));
    assertEquals(new Color(191, 191, 191).getRGB(), img.getRGB(41, 41), "shadow");
  }

  @Test
  void edgePainterPaintsSelectionBandAndArrow() {
    Graph g = twoNodes();
    Edge e = g.firstEdge();
    BufferedImage plain = draw(g, new Renderer());
    g.setEdgeMarked(e, true);
    BufferedImage selected = draw(g, new Renderer());
    // (70, 23) is two pixels above the line at y = 25: it is white for a plain edge and takes the
    // band colour once the edge is marked.
    assertEquals(Color.white.getRGB(), plain.getRGB(70, 23));
    assertEquals(new Color(255, 200, 0).getRGB(), selected.getRGB(70, 23), "selection band");
    // the arrow head at the target's border (x = 100)
    assertEquals(Color.black.getRGB(), plain.getRGB(94, 23));
    // White at x = 60 on the same row shows that the black at 94 comes from the arrow head, not
    // from the line.
    assertEquals(Color.white.getRGB(), plain.getRGB(60, 23));
  }
}
