package graph.centrality;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.util.MarkerBase;
import graphkit.algo.FlowSolver;

/**
 * Solves the linear program of one compaction direction: minimise the sum of
 * weight(e) * (x(t) - x(s)) over the arcs e = (s,t) subject to x(t) - x(s) &gt;= length(e). The
 * program is solved exactly through its dual, a network flow ({@link FlowSolver}).
 */
public class LpOptimizer {

  private LpOptimizer() {
  }

  /**
   * @param positions in: start positions, kept by nodes without arcs; out: the optimum
   * @param weights the objective weight of each arc
   * @param lengths the minimum length of each arc
   */
  public static void optimize(Graph graph, Embedding positions, EdgeMap weights, EdgeMap lengths) {
    Embedding balance = graph.createNodeMap();
    // Starting at 1 makes bound one more than the sum of all weights, capped at Integer.MAX_VALUE.
    // Example: weights 2 and 3 give bound 6.
    long total = 1;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int w = weights.getInt(e);
      // A node's balance is its in-weights minus its out-weights. The balances of the whole graph
      // sum to zero.
      balance.setInt(e.target(), balance.getInt(e.target()) + w);
      balance.setInt(e.source(), balance.getInt(e.source()) - w);
      total += w;
    }
    final int bound = (int) Math.min(Integer.MAX_VALUE, total);
    // Every arc gets lower bound 0 and upper bound 'bound'.
    MarkerBase zero = new MarkerBase() {
      @Override
      public int weight(Object o) {
        return 0;
      }
    };
    MarkerBase upper = new MarkerBase() {
      @Override
      public int weight(Object o) {
        return bound;
      }
    };
    EdgeMap flow = graph.createEdgeMap();
    Embedding result = graph.createNodeMap();
    // The lengths go in as arc costs. result receives the node values of the dual solution.
    FlowSolver.solve(graph, zero, upper, lengths, balance, flow, result);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      // The program puts no constraint on nodes without arcs, so they keep their start positions.
      if (v.degree() > 0) {
        positions.setInt(v, result.getInt(v));
      }
    }
    graph.disposeNodeMap(balance);
    graph.disposeNodeMap(result);
    graph.disposeEdgeMap(flow);
  }
}
