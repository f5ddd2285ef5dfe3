package app.layout.orthogonal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graph.base.Edge;
import graph.base.EdgeSet;
import graph.base.Graph;
import graph.base.Node;
import org.junit.jupiter.api.Test;

class EdgePlanarizerTest {
  // a square a b c d; p outside hangs at a, q inside hangs at b; the edge p q is hidden
  private static final double[][] AT = {{0, 0}, {2, 0}, {2, 2}, {0, 2}, {-1, -1}, {1, 1}};
  private final Graph g = new Graph();
  private final Node[] v = new Node[AT.length];
  private final Edge pq;

  EdgePlanarizerTest() {
    for (int i = 0; i < AT.length; i++) v[i] = g.createNode();
    int[][] ends = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {0, 4}, {1, 5}};
    for (int[] e : ends) g.createEdge(v[e[0]], v[e[1]]);
    pq = g.createEdge(v[4], v[5]);
    // pq is hidden, so the drawing is planar before it is routed back in.
    g.hideEdge(pq);
  }

  @Test
  void reinsertsAnEdgeWithItsCrossingSplit() {
    GraphMap map = embed(g, AT);
    assertTrue(map.isPlanar());
    int nodes = g.nodeCount();

    EdgeSet edges = new EdgeSet();
    edges.add(pq);
    // pq has to cross one side of the square, which adds one crossing node and splits pq into a
    // path through it.
    new EdgePlanarizer(map).routeEdges(edges);

    assertTrue(map.isPlanar());
    assertEquals(1, map.crossingCount());
    assertEquals(nodes + 1, g.nodeCount());
    // the path p -> crossing -> q stands for the edge
    Node x = null;
    for (Node n : g.getNodeArray()) if (map.isCrossing(n)) x = n;
    assertEquals(4, x.outDegree());
    assertTrue(v[4].edgeTo(x) != null && x.edgeTo(v[5]) != null);
  }

  @Test
  void reversalPassInsertsAndReroutesWithoutNewCrossings() {
    GraphMap map = embed(g, AT);

    EdgeSet edges = new EdgeSet();
    edges.add(pq);
    EdgeReverser reverser = new EdgeReverser(map);
    reverser.reverseAll(edges);
    assertEquals(1, map.crossingCount());
    // A second pass over the same edges keeps the single crossing and adds no node.
    reverser.reverseEdgesAt(-1, edges);
    assertEquals(1, map.crossingCount());
    assertTrue(map.isPlanar());
    assertEquals(AT.length + 1, g.nodeCount());
  }

  /** The map of g with the rotations of the drawing at the given points. */
  private static GraphMap embed(Graph g, double[][] at) {
    GraphMap map = new GraphMap(g);
    for (Node n : g.getNodeArray()) {
      // AT is indexed by node index, so nodes must be created in AT's order.
      final double[] p = at[n.index()];
      // Out-edges are sorted by falling angle to their targets. From a (0,0): b (2,0) gives
      // atan2(2, 0) = pi/2 and d (0,2) gives atan2(0, -2) = pi.
      n.sortOutEdges((x, y) -> Double.compare(angle(p, at[((Edge) y).target().index()]),
          angle(p, at[((Edge) x).target().index()])));
    }
    // The map reads the rotation only now, after every node has been sorted.
    map.update();
    return map;
  }

  private static double angle(double[] p, double[] q) {
    return Math.atan2(q[0] - p[0], p[1] - q[1]);
  }
}
