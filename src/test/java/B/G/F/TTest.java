/*
 * Tests build small graphs in a GraphMapper, run the layouter T on them and check the outcome
 * through the graph alone: node and edge counts, edge directions, vertical order and spacing of
 * linked nodes, drawing width, and the data providers left behind. Each test builds its own graph
 * and layouter, so nothing is shared between tests. The layering is supplied either by B.G.F.B.C,
 * by SwatchList.assignLayers, or by a lambda that sets the layers directly.
 */
package B.G.F;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.Node;
import java.util.Arrays;
import java.util.HashSet;
import layout.edge.GraphMapper;
import org.junit.jupiter.api.Test;

class TTest {

  @Test
  void layeredPipelineLaysOutTheGraphAndRemovesItsProviders() {
    GraphMapper g = new GraphMapper();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode(), e = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, d);
    Edge longEdge = g.createEdge(a, d);
    g.createEdge(a, c);
    g.createEdge(d, e);
    g.createEdge(e, b); // closes a cycle: the layerer reverses one of its edges
    for (graph.base.NodeCursor nc = g.nodes(); nc.ok(); nc.next())
      g.setSize(nc.node(), 30, 20);
    // The provider keys and each edge's source are recorded before the run, so the checks below
    // can compare against them after the run.
    Object[] keysBefore = g.getDataProviderKeys();
    java.util.Map<Edge, Node> sources = new java.util.HashMap<>();
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next())
      sources.put(ec.edge(), ec.edge().source());

    T layouter = new T();
    layouter.D(new B.G.F.B.C());
    layouter.o(40.0);
    layouter.J(g);

    assertEquals(5, g.nodeCount(), "the dummy nodes are gone");
    assertEquals(7, g.edgeCount());
    assertEquals(new HashSet<>(Arrays.asList(keysBefore)), new HashSet<>(Arrays.asList(g.getDataProviderKeys())));
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      assertEquals(sources.get(edge), edge.source(), "reversed edges are turned back");
      // 60 is the node height 20 plus the 40 given to o; the check covers every edge, including
      // any edge reversed to break the cycle.
      assertTrue(Math.abs(g.getCenterY(edge.source()) - g.getCenterY(edge.target())) >= 60,
          "layers are a node height plus the layer distance apart");
    }
    assertTrue(g.getPoints(longEdge).size() >= 2, "the split edge keeps the points of its dummy nodes");
  }

  @Test
  void longEdgesGetATwoDummyPairOrADummyPerInnerLayer() {
    for (boolean pair : new boolean[] {true, false}) {
      GraphMapper g = new GraphMapper();
      Node[] path = new Node[5];
      for (int i = 0; i < path.length; i++) {
        path[i] = g.createNode();
        if (i > 0) g.createEdge(path[i - 1], path[i]);
      }
      // The path puts node i on layer i, so this edge passes through the three inner layers 1, 2
      // and 3.
      g.createEdge(path[0], path[4]); // spans four layers
      T layouter = new T();
      layouter.D(new B.G.F.B.C());
      layouter.ë(pair);
      layouter.J(g);

      // With the flag set, ʄ is expected to be 2; without it, 3, one for each inner layer. ɿ is
      // expected to be 3 in both runs.
      assertEquals(pair ? 2 : 3, layouter.ʄ());
      assertEquals(3, layouter.ɿ(), "one dummy per inner layer without pairs");
      // Only the five path nodes remain, so any nodes added for the long edge are gone again.
      assertEquals(5, g.nodeCount());
    }
  }

  @Test
  void clusterNodesAreLinkedAndTheCallersClusterNumbersStay() {
    GraphMapper g = new GraphMapper();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    graph.base.Embedding clusters = g.createNodeMap();
    clusters.setInt(a, 0);
    // Nodes a and c share cluster 0 even though no edge joins them directly; b is given -1.
    clusters.setInt(b, -1);
    clusters.setInt(c, 0);
    g.addDataProvider(T.ظ, clusters);
    T layouter = new T();
    // The method reference adapts SwatchList.assignLayers, with its default as-early-as-possible
    // strategy, by casting it to I.
    layouter.D((I) new layout.hierarchic.SwatchList()::assignLayers);
    layouter.ð(true);
    layouter.J(g);

    assertFalse(g.containsEdge(a, c), "the edge that linked cluster 0 is gone after layout");
    assertEquals(3, g.nodeCount());
    assertSame(clusters, g.getDataProvider(T.ظ));
    assertNull(g.getDataProvider(T.ڄ));
  }

  /**
   * The nodes are made in the order against the edges: on a graph without cycles but a self-loop
   * every edge points down, with the one 4-cycle v5-v4-v3-v2 one edge points up.
   */
  @Test
  void layeringFollowsTheEdges() {
    // Every edge runs from a higher to a lower node index. In the first graph, {3, 3} is a
    // self-loop: its ends share one centre, so it never counts as up. The second graph adds the
    // cycle 5, 4, 3, 2, 5.
    int[][][] graphs = {
        {{6, 5}, {5, 4}, {4, 3}, {3, 2}, {2, 1}, {1, 0}, {6, 2}, {3, 3}},
        {{6, 5}, {5, 4}, {4, 3}, {3, 2}, {2, 5}, {6, 1}, {1, 0}, {2, 0}, {4, 0}, {6, 3}, {1, 3}}};
    for (int k = 0; k < 2; k++) {
      GraphMapper g = new GraphMapper();
      Node[] v = new Node[7];
      for (int i = 0; i < v.length; i++) {
        v[i] = g.createNode();
        g.setSize(v[i], 30, 20);
      }
      for (int[] e : graphs[k]) g.createEdge(v[e[0]], v[e[1]]);
      T layouter = new T();
      layouter.D(new B.G.F.B.C());
      layouter.J(g);
      int up = 0;
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next())
        if (g.getCenterY(ec.edge().source()) > g.getCenterY(ec.edge().target())) up++;
      // k doubles as the expected count: 0 up edges for the first graph, 1 for the cyclic second
      // one.
      assertEquals(k, up);
    }
  }

  /** The width of the drawing, bends included, shrinks with the compactness and the edge spacing. */
  @Test
  void compactnessTakesTheRoomBesideTheEdgesDownToTheEdgeSpacing() {
    // Each row holds the values given to n and p. Rows 0 and 1 differ only in n, and rows 1 and 2
    // only in p.
    double[][] settings = {{0, 20}, {1, 20}, {1, 5}};
    double[] widths = new double[settings.length];
    for (int k = 0; k < settings.length; k++) {
      GraphMapper g = new GraphMapper();
      Node[] v = new Node[7];
      for (int i = 0; i < v.length; i++) {
        v[i] = g.createNode();
        g.setSize(v[i], 40, 20);
      }
      int[][] edges = {{0, 1}, {0, 2}, {0, 3}, {1, 4}, {2, 4}, {3, 4}, {0, 4}, {4, 5}, {0, 5}, {1, 6}, {6, 5}};
      for (int[] e : edges) g.createEdge(v[e[0]], v[e[1]]);
      T layouter = new T();
      layouter.D(new B.G.F.B.C());
      layouter.n(settings[k][0]);
      layouter.p(settings[k][1]);
      layouter.J(g);
      double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
      for (Node n : v) {
        // The nodes are 40 wide, so each node spans 20 on either side of its centre; bend x values
        // can widen the span further.
        min = Math.min(min, g.getCenterX(n) - 20);
        max = Math.max(max, g.getCenterX(n) + 20);
      }
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next())
        for (Object p : g.getPoints(ec.edge()).toArray()) {
          min = Math.min(min, ((layout.geom.Point) p).getX());
          max = Math.max(max, ((layout.geom.Point) p).getX());
        }
      widths[k] = max - min;
    }
    assertTrue(widths[1] < widths[0], Arrays.toString(widths));
    assertTrue(widths[2] < widths[1], Arrays.toString(widths));
  }

  /** A node moved in front of a split edge's segment leaves the segments after it counted. */
  @Test
  void splitLongEdgesOfAGivenLayeringAreLaidOut() {
    GraphMapper g = new GraphMapper();
    // This array gives the layer of node i. Every edge below goes from a lower to a higher layer;
    // 0 to 1, 8 to 3 and 6 to 3 each span four or more layers.
    int[] layers = {0, 4, 3, 5, 1, 3, 1, 0, 0, 2, 4};
    Node[] v = new Node[layers.length];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 20);
    }
    int[][] edges = {{0, 1}, {2, 1}, {1, 3}, {0, 4}, {0, 6}, {7, 5}, {8, 3}, {9, 10}, {6, 3}, {2, 10}, {6, 9}};
    for (int[] e : edges) g.createEdge(v[e[0]], v[e[1]]);
    T layouter = new T();
    layouter.D((graph, rank, reversed) -> {
      for (int i = 0; i < v.length; i++) rank.setInt(v[i], layers[i]);
      // The highest layer given is 5, so the callback reports 6 layers.
      return 6;
    });
    layouter.o(30);
    layouter.m(15);
    layouter.ë(true);
    layouter.J(g);

    // All eleven nodes remain, so any nodes added for the split edges are removed again.
    assertEquals(11, g.nodeCount());
    for (int[] e : edges) assertTrue(g.getCenterY(v[e[0]]) < g.getCenterY(v[e[1]]), e[0] + " above " + e[1]);
  }
}
