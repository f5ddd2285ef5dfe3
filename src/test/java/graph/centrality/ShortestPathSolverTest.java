/*
 * Checks ShortestPathSolver.shortestPaths on a three-node undirected triangle, run from two start
 * nodes with the same per-node costs, by comparing the distance and predecessor arrays it fills.
 */
package graph.centrality;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import graph.base.Edge;
import graph.base.Graph;
import graph.base.Node;
import org.junit.jupiter.api.Test;

class ShortestPathSolverTest {

  /** Undirected, an edge costs the node it enters, whichever way it is followed. */
  @Test
  void nodeCostsAreChargedOnTheNodeEnteredEitherWay() {
    Graph g = new Graph();
    Node s = g.createNode(), a = g.createNode(), b = g.createNode();
    Edge as = g.createEdge(a, s);
    g.createEdge(s, b);
    Edge ab = g.createEdge(a, b);
    double[] cost = {2, 1, 10}, dist = new double[3];
    Edge[] pred = new Edge[3];
    ShortestPathSolver.shortestPaths(g, s, false, cost, dist, pred);
    // From s, a costs 1 over a-s; b costs 10 directly, while through a it would cost 1 + 10 = 11.
    // From b, s costs 2 directly against 1 + 2 through a.
    assertArrayEquals(new double[] {0, 1, 10}, dist, 1e-9);
    assertSame(as, pred[a.index()]);
    ShortestPathSolver.shortestPaths(g, b, false, cost, dist, pred);
    assertArrayEquals(new double[] {2, 1, 0}, dist, 1e-9);
    assertSame(ab, pred[a.index()]);
  }
}
