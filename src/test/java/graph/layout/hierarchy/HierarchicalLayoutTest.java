package graph.layout.hierarchy;

import static org.junit.jupiter.api.Assertions.*;

import app.layout.orthogonal.GraphMap;
import graph.base.Edge;
import graph.base.EdgeMap;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class HierarchicalLayoutTest {

  @Test
  void orderNodesPutsTheHeadOfEveryUpwardEdgeFirst() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    g.createEdge(a, b); g.createEdge(b, c); g.createEdge(a, c); g.createEdge(c, d);
    EdgeMap upward = g.createEdgeMap();
    for (Edge e : g.getEdgeArray()) upward.setInt(e, 1);
    UpwardOrderer orderer = new UpwardOrderer();
    orderer.setGraph(g);
    orderer.setEdgeWeight(upward);
    orderer.setEdgeFilter(g.createEdgeMap());
    NodeList order = new NodeList();
    orderer.orderNodes(order);
    List<Node> o = Arrays.asList(order.toArray());
    assertEquals(4, o.size());
    for (Edge e : g.getEdgeArray()) {
      assertTrue(o.indexOf(e.target()) < o.indexOf(e.source()), e.toString());
    }

    // a cycle of upward edges has no order
    g.createEdge(d, a);
    for (Edge e : g.getEdgeArray()) upward.setInt(e, 1);
    orderer.setGraph(g);
    assertThrows(RuntimeException.class, () -> orderer.orderNodes(new NodeList()));
  }

  /** Two sources a, b under c, and c - d without a direction. */
  @Test
  void runLayoutOrientsEveryEdgeFromOneSourceToOneSink() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    g.createEdge(a, c); g.createEdge(b, c); g.createEdge(c, d);
    GraphMap map = new GraphMap(g);
    ResidualGraph orientation = new ResidualGraph(map);
    HierarchicalLayout layout = new HierarchicalLayout();
    assertThrows(RuntimeException.class, layout::getUpwardEdges);
    layout.setEdgeState(orientation);
    layout.runLayout(map);

    assertEquals(1, layout.getUpwardEdges().size());
    assertTrue(orientation.hasSingleSourceSink());
    for (Edge e : g.getEdgeArray()) {
      int dir = orientation.getDirection(e);
      assertTrue(dir == 1 || dir == 2, e.toString());
      assertEquals(3 - dir, orientation.getDirection(map.getReverse(e)));
    }
    for (Edge e = layout.getSinkNode().firstOutEdge(); e != null; e = e.nextOutEdge()) {
      assertEquals(1, orientation.getDirection(e));
    }
    for (Edge e = layout.getSourceNode().firstOutEdge(); e != null; e = e.nextOutEdge()) {
      assertEquals(2, orientation.getDirection(e));
    }
    assertTrue(map.isPlanar());
  }

  /** The wheel with the preset directions r3 to r0 and h to r0, the other edges without one. */
  @Test
  void runLayoutKeepsTheRotationsPlanar() {
    Graph g = new Graph();
    Node[] n = new Node[5];
    GraphMap map = PlanarEmbedderTest.wheel(g, n, false);
    ResidualGraph orientation = new ResidualGraph(map);
    for (Edge e : new Edge[] {n[0].getEdgeTo(n[1]), n[4].getEdgeTo(n[1])}) {
      orientation.setDirection(e, 1);
      orientation.setDirection(map.getReverse(e), 2);
    }
    HierarchicalLayout layout = new HierarchicalLayout();
    layout.setEdgeState(orientation);
    layout.runLayout(map);
    assertTrue(orientation.hasSingleSourceSink());
    assertTrue(map.isPlanar());
    assertEquals(5, map.faceCount());
  }
}
