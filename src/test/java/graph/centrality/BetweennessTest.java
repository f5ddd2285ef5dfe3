/*
 * Checks the vertex and edge betweenness scores of Betweenness on a three-node graph whose ends
 * are joined both by a two-step path and by a direct edge. The scores are computed with and
 * without weights, and with the direction flag set and cleared. Each test starts from a fresh copy
 * of the fields' graph, since JUnit builds a new test instance for every test method.
 */
package graph.centrality;

import static org.junit.jupiter.api.Assertions.assertEquals;

import graph.base.Edge;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import org.junit.jupiter.api.Test;

class BetweennessTest {
  // 0 -> 1 -> 2, and a direct edge 0 -> 2 that is long when weighted
  private final Graph g = new Graph();
  private final Node a = g.createNode(), b = g.createNode(), c = g.createNode();
  private final Edge ab = g.createEdge(a, b), bc = g.createEdge(b, c), ac = g.createEdge(a, c);

  @Test
  void nodeBetweennessUnweightedAndWeighted() {
    Embedding ns = g.createNodeMap();
    Betweenness.addVertexScoresUnweighted(g, ns, true);
    assertEquals(0.0, ns.getDouble(b)); // 0 -> 2 goes straight

    EdgeMap w = g.createEdgeMap();
    w.setDouble(ab, 1);
    w.setDouble(bc, 1);
    w.setDouble(ac, 5);
    Embedding weighted = g.createNodeMap();
    // With weights 1, 1 and 5, the route 0 -> 1 -> 2 costs 2 against 5 for the direct edge. Node 1
    // therefore lies on the only shortest path of the pair (0, 2) and scores 1, while the path's
    // end points score nothing.
    Betweenness.addVertexScoresWeighted(g, weighted, w, true);
    assertEquals(1.0, weighted.getDouble(b));
    assertEquals(0.0, weighted.getDouble(a));

    Embedding undirected = g.createNodeMap();
    Betweenness.addVertexScoresWeighted(g, undirected, w, false);
    assertEquals(2.0, undirected.getDouble(b)); // both directions of the pair (0, 2)
  }

  @Test
  void aShorterParallelEdgeFromTheSourceIsTheOneTaken() {
    Edge ab2 = g.createEdge(a, b); // a second, longer edge 0 - 1, after the direct edge 0 - 2
    EdgeMap w = g.createEdgeMap();
    w.setDouble(ab, 1);
    w.setDouble(bc, 1);
    w.setDouble(ac, 2.5);
    w.setDouble(ab2, 3);
    Embedding undirected = g.createNodeMap();
    Betweenness.addVertexScoresWeighted(g, undirected, w, false);
    assertEquals(2.0, undirected.getDouble(b)); // 0 - 1 - 2 (2) beats 0 - 2 (2.5) both ways
  }

  @Test
  void edgeBetweennessAddsToTheCallersMap() {
    EdgeMap es = g.createEdgeMap();
    // The preset value shows that scores are added on top of what the map already holds rather
    // than written over it.
    es.setDouble(ab, 10);
    Betweenness.addEdgeScoresUnweighted(g, es, true);
    assertEquals(11.0, es.getDouble(ab)); // the pair (0, 1)
    assertEquals(1.0, es.getDouble(bc)); // (1, 2) only: (0, 2) takes the direct edge
  }
}
