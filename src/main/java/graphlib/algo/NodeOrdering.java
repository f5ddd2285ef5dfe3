package graphlib.algo;

import graph.base.BaseGraph;
import graph.base.Embedding;
import graph.base.NodeCursor;
import graph.base.NodeList;
import graph.centrality.TopologicalOrder;

/**
 * Node orders of a directed acyclic graph.
 */
public final class NodeOrdering {
  private NodeOrdering() {
  }

  /** The nodes of g so that every edge runs forward. */
  public static NodeList nodeOrder(BaseGraph g) {
    return TopologicalOrder.sort(g);
  }

  /** Writes the place (0, 1, ...) of every node of the order into the map. */
  public static void assignOrder(NodeList order, Embedding place) {
    int i = 0;
    // Places start at 0 in list order. Nodes missing from the order keep whatever the map held for
    // them.
    for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) place.setInt(nc.node(), i++);
  }
}
