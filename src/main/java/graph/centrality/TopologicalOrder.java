package graph.centrality;

import graph.base.BaseGraph;
import graph.base.EdgeCursor;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;

/**
 * Topological order of a directed acyclic graph.
 */
public final class TopologicalOrder {
  private TopologicalOrder() {
  }

  /**
   * The nodes of g such that every edge runs from an earlier to a later node (Kahn's algorithm).
   * Nodes on a cycle are left out.
   */
  public static NodeList sort(BaseGraph g) {
    // Indexed up to nodeIndexBound, so node indices may have gaps.
    int[] inDegree = new int[g.nodeIndexBound()];
    NodeList ready = new NodeList();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      inDegree[v.index()] = v.inDegree();
      if (v.inDegree() == 0) ready.add(v);
    }
    NodeList order = new NodeList();
    while (!ready.isEmpty()) {
      Node v = ready.popNode();
      order.add(v);
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        Node w = ec.edge().target();
        // A node becomes ready once all its in-edges are used, parallel edges counted one by one.
        // Nodes on or behind a cycle never reach zero and are left out.
        if (--inDegree[w.index()] == 0) ready.add(w);
      }
    }
    return order;
  }
}
