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

  /**
   * Filter-accepted edges a to c and b to c: c is emitted once. Accepted a to b and c to d with
   * b to c and d to a waiting: a circle, refused.
   */
  @Test
  void orderNodesEmitsANodeOnceAndRefusesNodesThatWaitOnEachOther() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    EdgeMap upward = g.createEdgeMap(), accepted = g.createEdgeMap();
    accepted.setBool(g.createEdge(a, c), true);
    accepted.setBool(g.createEdge(b, c), true);
    for (Edge e : g.getEdgeArray()) upward.setInt(e, 1);
    UpwardOrderer orderer = new UpwardOrderer();
    orderer.setGraph(g);
    orderer.setEdgeWeight(upward);
    orderer.setEdgeFilter(accepted);
    NodeList order = new NodeList();
    orderer.orderNodes(order);
    assertEquals(4, order.size());

    Graph h = new Graph();
    Node[] n = {h.createNode(), h.createNode(), h.createNode(), h.createNode()};
    EdgeMap up = h.createEdgeMap(), acc = h.createEdgeMap();
    acc.setBool(h.createEdge(n[0], n[1]), true);
    acc.setBool(h.createEdge(n[2], n[3]), true);
    h.createEdge(n[1], n[2]);
    h.createEdge(n[3], n[0]);
    for (Edge e : h.getEdgeArray()) up.setInt(e, 1);
    orderer.setGraph(h);
    orderer.setEdgeWeight(up);
    orderer.setEdgeFilter(acc);
    assertTimeoutPreemptively(java.time.Duration.ofSeconds(5),
        () -> assertThrows(RuntimeException.class, () -> orderer.orderNodes(new NodeList())));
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

  /**
   * The wheel with the preset directions r3 to r0 and h to r0, the other edges without one; then
   * with r2 to r1 and r2 to r3, where the ranking needs one added edge: it goes into a face of both
   * its ends, so the map has the wheel's 5 faces and one more. Spokes that point out of and into
   * the hub by turns leave no ranking a planar map: refused.
   */
  @Test
  void runLayoutKeepsTheRotationsPlanar() {
    int[][][] presets = {{{0, 1}, {4, 1}}, {{3, 2}, {3, 4}}, {{0, 1}, {2, 0}, {0, 3}, {4, 0}}};
    int[] faces = {5, 6, 0};
    for (int i = 0; i < presets.length; i++) {
      Graph g = new Graph();
      Node[] n = new Node[5];
      GraphMap map = PlanarEmbedderTest.wheel(g, n, false);
      ResidualGraph orientation = new ResidualGraph(map);
      for (int[] p : presets[i]) {
        Edge e = n[p[0]].getEdgeTo(n[p[1]]);
        orientation.setDirection(e, 1);
        orientation.setDirection(map.getReverse(e), 2);
      }
      HierarchicalLayout layout = new HierarchicalLayout();
      layout.setEdgeState(orientation);
      if (faces[i] == 0) {
        assertThrows(RuntimeException.class, () -> layout.runLayout(map));
        continue;
      }
      layout.runLayout(map);
      assertTrue(orientation.hasSingleSourceSink());
      assertTrue(map.isPlanar());
      assertEquals(faces[i], map.faceCount());
    }
  }
}
