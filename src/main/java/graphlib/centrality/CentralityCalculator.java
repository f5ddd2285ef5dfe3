package graphlib.centrality;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;

import java.util.ArrayDeque;

/**
 * Depths of nodes in a directed graph.
 */
public final class CentralityCalculator {
  private CentralityCalculator() {
  }

  /**
   * Stores in depth, by node index, the number of edges on a shortest directed path from a node
   * without incoming edges; nodes that no such path reaches get -1.
   */
  public static void computeDepths(Graph graph, int[] depth) {
    // depth needs a slot for every node index. -1 marks a node that is not reached yet.
    java.util.Arrays.fill(depth, -1);
    ArrayDeque<Node> queue = new ArrayDeque<>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().inDegree() == 0) {
        depth[nc.node().index()] = 0;
        queue.add(nc.node());
      }
    }
    while (!queue.isEmpty()) {
      Node v = queue.poll();
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        // Breadth-first, so the first visit comes along a shortest path and later paths never
        // overwrite it. With a→b→c and a→c, c gets 1. Nodes reached only through cycles stay -1.
        if (depth[e.target().index()] < 0) {
          depth[e.target().index()] = depth[v.index()] + 1;
          queue.add(e.target());
        }
      }
    }
  }
}
