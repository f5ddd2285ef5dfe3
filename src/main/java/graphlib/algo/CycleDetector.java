package graphlib.algo;

import graph.base.BaseGraph;
import graph.centrality.TopologicalOrder;

/**
 * Tests a directed graph for cycles.
 */
public final class CycleDetector {
  private CycleDetector() {
  }

  /** True if g has no directed cycle, that is, if every node has a topological place. */
  public static boolean isAcyclic(BaseGraph g) {
    // An empty graph gives 0 == 0 and counts as acyclic.
    return TopologicalOrder.sort(g).size() == g.nodeCount();
  }
}
