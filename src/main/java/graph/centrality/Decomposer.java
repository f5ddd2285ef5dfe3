package graph.centrality;

import graph.base.Edge;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a graph into levels.
 */
public final class Decomposer {
  private Decomposer() {
  }

  /**
   * The breadth-first levels from the start nodes, edges taken as undirected: level 0 holds the
   * start nodes; depth gets the level of each node reached.
   */
  public static NodeList[] decompose(Graph g, NodeList start, Embedding depth) {
    // Node indices are taken to run below nodeCount.
    boolean[] seen = new boolean[g.nodeCount()];
    List<NodeList> levels = new ArrayList<>();
    NodeList level = new NodeList();
    // A start node listed twice enters level 0 once. An empty start list gives no levels.
    for (NodeCursor nc = start.nodes(); nc.ok(); nc.next()) {
      if (!seen[nc.node().index()]) {
        seen[nc.node().index()] = true;
        level.add(nc.node());
      }
    }
    while (!level.isEmpty()) {
      levels.add(level);
      NodeList next = new NodeList();
      for (NodeCursor nc = level.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        // levels.size() - 1 is the index of the level being expanded.
        depth.setInt(v, levels.size() - 1);
        for (Edge e : v.edgeArray()) {
          Node w = e.opposite(v);
          // Marking on enqueue keeps each node in one level. Nodes never reached keep their old
          // depth.
          if (!seen[w.index()]) {
            seen[w.index()] = true;
            next.add(w);
          }
        }
      }
      level = next;
    }
    return levels.toArray(new NodeList[0]);
  }
}
