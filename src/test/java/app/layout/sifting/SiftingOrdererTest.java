/*
 * Tests the sifting layer orderer on small layered graphs. Helpers build a graph with the grouping
 * support registered, build a Layering from arrays of nodes per layer, read a layer's order as a
 * list and count crossings by brute force. The tests compare crossings before and after
 * orderLayers, check that a same-layer edge keeps its ends together, and check that fixed orders
 * win.
 */
package app.layout.sifting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graph.base.Edge;
import graph.base.ItemList;
import graph.base.Node;
import layout.edge.GraphMapper;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

class SiftingOrdererTest {

  static GraphMapper graph() {
    GraphMapper g = new GraphMapper();
    // Each graph gets SiftingSupport under this key before any ordering runs.
    g.addDataProvider("groupingSupport", (layout.edge.Graph.ProviderFactory) SiftingSupport::new);
    return g;
  }

  static Layering layering(Node[]... layers) {
    Layering l = new Layering(layers.length);
    for (int i = 0; i < layers.length; i++)
      for (Node v : layers[i]) l.layer(i).nodes().add(v);
    return l;
  }

  static List<Object> order(Layering l, int i) {
    List<Object> list = new ArrayList<>();
    for (Object o : l.layer(i).nodes().toArray()) list.add(o);
    return list;
  }

  /** Crossings of the edges between adjacent layers in the layering's orders. */
  static int crossings(GraphMapper g, Layering l) {
    int n = 0;
    for (int i = 0; i + 1 < l.layerCount(); i++) {
      List<Object> up = order(l, i), low = order(l, i + 1);
      List<int[]> segs = new ArrayList<>();
      // Only edges from layer i to layer i+1 count; edges pointing upwards or spanning more layers
      // are ignored.
      for (Edge e : g.getEdgeArray())
        if (up.contains(e.source()) && low.contains(e.target()))
          segs.add(new int[] {up.indexOf(e.source()), low.indexOf(e.target())});
      // Two segments cross when their ends lie in opposite orders in the two layers; requiring
      // s[0] < t[0] counts each pair once, e.g. (0,2) and (1,0) give one crossing, while segments
      // that share an upper end never count.
      for (int[] s : segs)
        for (int[] t : segs)
          if (s[0] < t[0] && s[1] > t[1]) n++;
    }
    return n;
  }

  @Test
  void orderLayersRemovesCrossings() {
    GraphMapper g = graph();
    Node a0 = g.createNode(), a1 = g.createNode(), a2 = g.createNode();
    Node b0 = g.createNode(), b1 = g.createNode(), b2 = g.createNode();
    Node c0 = g.createNode(), c1 = g.createNode();
    g.createEdge(a0, b2);
    g.createEdge(a1, b1);
    g.createEdge(a2, b0);
    g.createEdge(a0, b1);
    g.createEdge(b0, c1);
    g.createEdge(b2, c0);
    Layering l = layering(new Node[] {a0, a1, a2}, new Node[] {b0, b1, b2}, new Node[] {c0, c1});
    // The starting order has crossings, e.g. a0-b2 crosses a2-b0.
    int before = crossings(g, l);

    new SiftingOrderer().orderLayers(g, l, new NodeInfoMap(), new EdgeInsertion(g));

    assertTrue(before > 0);
    assertEquals(0, crossings(g, l));
    assertTrue(order(l, 0).containsAll(List.of(a0, a1, a2)) && order(l, 2).size() == 2);
    // the edge lists end sorted by the final orders
    assertEquals(order(l, 1).indexOf(b1) < order(l, 1).indexOf(b2), a0.firstOutEdge().target() == b1);
  }

  @Test
  void sameLayerEdgeKeepsItsEndsTogetherAndFixedOrdersHold() {
    GraphMapper g = graph();
    Node u = g.createNode(), x = g.createNode(), w = g.createNode(), y = g.createNode(), z = g.createNode();
    g.createEdge(x, y);
    g.createEdge(u, z);
    Edge uw = g.createEdge(u, w);
    // The hidden edge u-w joins two nodes of layer 0 and reaches the orderer only through info.
    g.hideEdge(uw);
    NodeInfoMap info = new NodeInfoMap();
    info.addEdge(uw, false);
    Layering l = layering(new Node[] {u, x, w}, new Node[] {y, z});

    SiftingOrderer orderer = new SiftingOrderer();
    orderer.setCompact(true);
    orderer.orderLayers(g, l, info, new EdgeInsertion(g));

    List<Object> top = order(l, 0);
    assertEquals(1, Math.abs(top.indexOf(u) - top.indexOf(w)), "x no longer sits under the arc u-w");
    // After ordering, the graph is back to its five nodes, and the hidden edge u-w is not counted
    // among the visible edges.
    assertEquals(5, g.nodeCount(), "the dummy is gone");
    assertEquals(2, g.edgeCount());

    // fixed orders win over crossings: w (order 1) before u (order 2)
    info.setOrder(u, 2);
    info.setOrder(w, 1);
    // The same layering is ordered again, now with the orders set on u and w.
    orderer.orderLayers(g, l, info, new EdgeInsertion(g));
    top = order(l, 0);
    assertTrue(top.indexOf(w) < top.indexOf(u));
  }
}
