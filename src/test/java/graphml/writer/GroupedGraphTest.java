/*
 * Checks GML writing and reading of group hierarchies, node sizes and edge graphics. read attaches
 * a GroupHierarchy to a fresh graph before parsing, so grouped input is rebuilt as folders, groups
 * and inter-edges. The second test parses into a graph without one, which keeps only the top-level
 * nodes and edge. node looks elements up by label because read-back nodes are new objects. The
 * last two tests parse literal text, so each checked value traces to a token in it.
 */
package graphml.writer;

import static org.junit.jupiter.api.Assertions.*;

import app.diagram.group.GroupHierarchy;
import app.edit.edge.ArcLayout;
import app.edit.edge.CustomLayout;
import app.edit.edge.EdgeLayout;
import app.edit.edge.Graph;
import app.edit.edge.PatternStroke;
import graph.base.Edge;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.io.gml.GmlInput.GmlReadContext;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import org.junit.jupiter.api.Test;

class GroupedGraphTest {

  /**
   * Returns the first node of g whose label equals label, or null if there is none; the cast needs
   * g to be an app.edit.edge.Graph, as the inner graphs passed here are.
   */
  private static Node node(graph.base.Graph g, String label) {
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      if (label.equals(((Graph) g).getLabel(nc.node()))) return nc.node();
    }
    return null;
  }

  /**
   * The hierarchy is created on the empty graph before reading so the reader has one to fill; the
   * test that reads without it gets no group structure.
   */
  private static Graph read(String text) throws Exception {
    Graph g = new Graph();
    new GroupHierarchy(g);
    new GmlReader(new GmlReadContext(g, new GraphElementFactory())).read(new StringReader(text));
    return g;
  }

  @Test
  void groupedGraphIsWrittenWithIdsAndGroupFlagsAndReadBack() throws Exception {
    Graph g = new Graph();
    GroupHierarchy h = new GroupHierarchy(g);
    Node folder = h.createGroupNode(g);
    g.setLabel(folder, "F");
    Graph inner = (Graph) h.getInnerGraph(folder);
    Node a = inner.createNode(), b = inner.createNode();
    inner.setLabel(a, "a");
    inner.setLabel(b, "b");
    inner.createEdge(a, b);
    Node group = h.createEmptyGroup(null);
    g.setLabel(group, "G");
    Node c = g.createNode();
    g.setLabel(c, "c");
    h.setParent(c, group);
    Edge inter = g.createEdge(folder, c);
    // The edge drawn from the folder really starts at a inside it; the writer records this as the
    // folder:a source path checked below.
    h.setRealEndpoints(inter, a, c);

    StringWriter text = new StringWriter();
    GmlWriter w = new GmlWriter(new PrintWriter(text));
    // The xgml root block wraps the graph in the same way as the literal inputs the other tests
    // read.
    w.startBlock("xgml");
    new WriterFactory().create().write(g, w);
    w.endBlock();
    String gml = text.toString();
    assertTrue(gml.contains("isGroup\t1"), gml);
    // c names its parent by gid, which is the group's node index.
    assertTrue(gml.contains("gid\t" + group.index()), gml);
    assertTrue(gml.contains("source\t\"" + folder.index() + ":" + a.index() + "\""), gml);

    Graph back = read(gml);
    GroupHierarchy hb = GroupHierarchy.forGraph(back);
    // Top level holds F, G and c; a and b come back inside F's inner graph.
    assertEquals(3, back.nodeCount());
    Node f = node(back, "F");
    assertTrue(hb.isFolderNode(f));
    graph.base.Graph innerBack = hb.getInnerGraph(f);
    assertEquals(2, innerBack.nodeCount());
    assertEquals(1, innerBack.edgeCount());
    assertSame(f, hb.getParent(node(innerBack, "a")));
    Node gb = node(back, "G");
    assertTrue(hb.isEmptyGroup(gb));
    assertSame(gb, hb.getParent(node(back, "c")));
    Edge e = back.getEdgeArray()[0];
    assertTrue(hb.isInterEdge(e));
    assertSame(node(innerBack, "a"), hb.getRealSource(e));
    assertSame(node(back, "c"), hb.getRealTarget(e));
  }

  @Test
  void aGroupedFileReadsIntoAGraphWithoutHierarchyAsItsTopLevelNodesAndEdges() throws Exception {
    Graph g = new Graph();
    new GmlReader(new GmlReadContext(g, new GraphElementFactory())).read(new StringReader(
        "xgml [ graph [ node [ id 0 label \"F\" graph [ node [ id 0 label \"a\" ] ] ] node [ id 1 label \"c\" ]\n"
        + " edge [ source 0 target 1 id 0 ] interedge [ representative 0 source \"0:0\" target \"1\" ] ] ]"));
    // Without a hierarchy, the nested graph and the interedge block leave no group structure; only
    // the edge between top-level ids 0 and 1 is kept.
    assertNull(GroupHierarchy.forGraph(g));
    assertEquals(2, g.nodeCount());
    Edge e = g.firstEdge();
    assertSame(node(g, "F"), e.source());
    assertSame(node(g, "c"), e.target());
  }

  @Test
  void nodesWithoutASizeTakeTheLabelsSizePlusInsetsOrTheDefaultSize() throws Exception {
    // labelsize makes each side the label's extent plus an inset on both sides: width plus 2 × 2 =
    // 4, height plus 2 × 8 = 16.
    Graph g = read("xgml [ graph [ defaultnodesize \"labelsize\" defaultnodeinsetshorizontal 2 defaultnodeinsetsvertical 8\n"
        + " node [ id 0 label \"a rather long label\" graphics [ ] ] ] ]");
    app.edit.edge.NodeRealizer r = g.getRealizer(g.firstNode());
    assertEquals(r.getLabel().getLabelWidth() + 4, r.getWidth(), 1e-9);
    assertEquals(r.getLabel().getLabelHeight() + 16, r.getHeight(), 1e-9);
    // otherwise a side left out takes the default size
    g = read("xgml [ graph [ defaultnodesize \"fixed\" node [ id 0 graphics [ w 40 ] ] ] ]");
    r = g.getRealizer(g.firstNode());
    assertEquals(40, r.getWidth(), 1e-9);
    assertEquals(300, r.getHeight(), 1e-9);
  }

  @Test
  void edgeStylesComeFromTheGraphicsOfEdges() throws Exception {
    // blocks without a handler are skipped with what they hold
    Graph g = read("xgml [ graph [ node [ id 0 extra [ id 7 label \"no\" ] ] node [ id 1 ]\n"
        + " edge [ source 0 target 1 graphics [ type \"arc\" arcType \"fixedHeight\" arcHeight 30\n"
        + "   style \"dashed\" width 2 fill \"#ff0000\" arrow \"both\"\n"
        + "   Line [ point [ x 0 y 0 ] point [ x 5 y 7 ] point [ x 9 y 9 ] ] ] ]\n"
        + " edge [ source 1 target 0 graphics [ customconfiguration \"net\" userdata \"12\" userdataclass \"java.lang.Integer\" ] ] ] ]");
    assertEquals(2, g.nodeCount());
    // The skipped extra block's label "no" did not reach node 0, whose label stays empty.
    assertEquals("", g.getLabel(g.getNodeArray()[0]));
    Edge[] edges = g.getEdgeArray();
    EdgeLayout arc = g.getLayout(edges[0]);
    assertTrue(arc instanceof ArcLayout);
    assertEquals(ArcLayout.FIXED_HEIGHT, ((ArcLayout) arc).getType());
    // fixedHeight gives 30 whatever length is passed, here 100.
    assertEquals(30, ((ArcLayout) arc).getArcHeight(100), 1e-9);
    assertEquals(PatternStroke.DASH_2, arc.getStroke());
    assertEquals(java.awt.Color.red, arc.getColor());
    // Of the three Line points, only the middle one, at y 7, is kept as a bend.
    assertEquals(1, arc.pointCount());
    assertEquals(7, arc.getBend(0).getY(), 1e-9);
    CustomLayout custom = (CustomLayout) g.getLayout(edges[1]);
    assertEquals("net", custom.getConfiguration());
    // The userdata text "12" with class java.lang.Integer comes back as the Integer 12.
    assertEquals(12, custom.getUserData());
  }
}
