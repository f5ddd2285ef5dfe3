/*
 * Builds a directed cycle, wraps it in a shape graph and runs the Kandinsky router, which writes
 * one string per edge into an edge map; each string's length counts as that edge's bends. The test
 * checks that an edge and its reverse agree, that the router's score equals the sum, and the
 * totals for cycles of 3, 4 and 6 nodes.
 */
package graph.layout.orthogonal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.layout.orthogonal.GraphMap;
import graph.base.Edge;
import graph.base.EdgeMap;
import graph.base.Graph;
import graph.base.Node;
import graphkit.layout.ortho.shape.ShapeGraph;
import org.junit.jupiter.api.Test;

class KandinskyRouterTest {

  /** Runs the router on a cycle of n nodes; returns the bends of all edges. */
  private static int routeCycle(int n) {
    Graph g = new Graph();
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) v[i] = g.createNode();
    Edge[] e = new Edge[n];
    for (int i = 0; i < n; i++) e[i] = g.createEdge(v[i], v[(i + 1) % n]);
    ShapeGraph shape = new ShapeGraph(new GraphMap(g));
    KandinskyRouter router = new KandinskyRouter();
    router.setContext(shape);
    EdgeMap titles = g.createEdgeMap();
    router.setPendingEdges(titles);
    router.run();
    int bends = 0;
    for (Edge a : e) {
      String s = (String) titles.get(a);
      // The reverse edge's string must be just as long, so summing over the forward edges alone
      // gives the whole count.
      assertEquals(s.length(), ((String) titles.get(shape.getReverse(a))).length());
      bends += s.length();
    }
    assertEquals(bends, router.getScore());
    return bends;
  }

  @Test
  void bendsOnlyWhereAStraightRoutingNeedsThem() {
    // Four and six nodes can close with straight segments only, while the triangle is expected to
    // need exactly one bend in total.
    assertEquals(0, routeCycle(4));
    assertEquals(1, routeCycle(3));
    assertEquals(0, routeCycle(6));
  }
}
