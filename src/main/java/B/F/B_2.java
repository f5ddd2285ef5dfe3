package B.F;

import graph.base.EdgeCursor;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;

/**
 * Numbers the nodes of a graph in topological order (depth-first finishing order, reversed), so
 * that every edge not closing a cycle goes from a lower to a higher number.
 */
public class B_2 {

  /** Writes the number of each node into id[node index]. */
  public static void B(Graph graph, int[] id) {
    // id.length must exceed the largest node index.
    boolean[] seen = new boolean[id.length];
    // Numbers count down from nodeCount-1: for a->b->c, c gets 2, b 1, a 0.
    int[] next = {graph.nodeCount()};
    // A node reached from an earlier start is not visited again.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
      if (!seen[nc.node().index()]) visit(nc.node(), id, seen, next);
  }

  private static void visit(Node v, int[] id, boolean[] seen, int[] next) {
    seen[v.index()] = true;
    for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
      Node w = ec.edge().target();
      if (!seen[w.index()]) visit(w, id, seen, next);
    }
    id[v.index()] = --next[0];
  }
}
