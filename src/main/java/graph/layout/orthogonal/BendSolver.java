package graph.layout.orthogonal;

import graph.base.Edge;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.util.MarkerBase;
import graphkit.algo.FlowSolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Solves the bend network: a minimum cost flow of the given supply from s to t within the
 * capacity bounds ({@link WeightedEdge}s). A bound over several arcs is met by branching: one
 * of its arcs is closed at a time and the cheapest feasible flow is kept.
 */
class BendSolver {

  private BendSolver() {
  }

  /**
   * @param bounds the {@link WeightedEdge}s; arcs without a bound are unbounded
   * @param groups, next, prev the bounds grouped per node and the links between neighbouring
   *        bounds round a node; the bounds themselves carry what the solver needs
   * @return the cost of the flow written to flow
   */
  static double solve(Graph net, Node s, Node t, EdgeMap cost, EdgeMap flow, int supply,
                      ArrayList bounds, ArrayList groups, EdgeMap next, EdgeMap prev) {
    final Map<Edge, Integer> cap = new HashMap<>();
    final Map<Edge, Integer> low = new HashMap<>();
    List<WeightedEdge> shared = new ArrayList<>();
    for (Object o : bounds) {
      WeightedEdge we = (WeightedEdge) o;
      // An arc that lies in several bounds keeps the capacity of the last bound listed.
      for (Edge e : we.getEdges()) cap.put(e, we.getCapacity());
      // An exact bound sets a lower bound only on its first arc.
      if (we.isExact()) low.put(we.getEdges().get(0), we.getCapacity());
      // A bound over one arc is met by its capacity alone; only shared bounds need branching.
      if (we.getEdges().size() > 1) shared.add(we);
    }
    Embedding balance = net.createNodeMap();
    balance.setInt(s, -supply);
    balance.setInt(t, supply);
    EdgeMap value = net.createEdgeMap();
    // Costs are negated here and negated back when the total is summed.
    for (Edge e : net.getEdgeArray()) value.setInt(e, -cost.getInt(e));

    EdgeMap result = net.createEdgeMap();
    double best = branch(net, cap, low, shared, value, balance, result);
    // If every branch is infeasible, no flow is written to flow.
    if (best == Double.POSITIVE_INFINITY) {
      throw new IllegalStateException("bend network has no feasible flow");
    }
    for (Edge e : net.getEdgeArray()) flow.setInt(e, result.getInt(e));
    net.disposeNodeMap(balance);
    net.disposeEdgeMap(value);
    net.disposeEdgeMap(result);
    return best;
  }

  private static double branch(Graph net, final Map<Edge, Integer> cap, final Map<Edge, Integer> low,
                               List<WeightedEdge> shared, EdgeMap value, Embedding balance, EdgeMap result) {
    MarkerBase lower = new MarkerBase() {
      @Override
      public int weight(Object o) {
        // Arcs without an exact bound have lower bound 0.
        return low.getOrDefault(o, 0);
      }
    };
    MarkerBase upper = new MarkerBase() {
      @Override
      public int weight(Object o) {
        Integer c = cap.get(o);
        // Arcs without a bound get Integer.MAX_VALUE, which means no limit.
        return c == null ? Integer.MAX_VALUE : c.intValue();
      }
    };
    EdgeMap flow = net.createEdgeMap();
    Embedding pos = net.createNodeMap();
    try {
      FlowSolver.solve(net, lower, upper, value, balance, flow, pos);
    } catch (IllegalArgumentException infeasible) {
      // Infinity tells the caller that this branch is infeasible.
      return Double.POSITIVE_INFINITY;
    } finally {
      net.disposeNodeMap(pos);
    }
    // Only the first violated shared bound is branched on here; the recursion handles the rest.
    for (WeightedEdge we : shared) {
      int sum = 0;
      for (Edge e : we.getEdges()) sum += flow.getInt(e);
      if (sum > we.getCapacity()) {
        double best = Double.POSITIVE_INFINITY;
        EdgeMap trial = net.createEdgeMap();
        for (Edge e : we.getEdges()) {
          // Closing an arc that carries no flow would only give the same flow again.
          if (flow.getInt(e) == 0) continue;
          Integer old = cap.put(e, 0);
          double c = branch(net, cap, low, shared, value, balance, trial);
          // The capacity is restored, and the entry removed if the arc had none, so that sibling
          // branches see the original bounds.
          if (old == null) cap.remove(e); else cap.put(e, old);
          // Only a strictly cheaper branch replaces result. trial is reused and overwritten by
          // each branch.
          if (c < best) {
            best = c;
            for (Edge a : net.getEdgeArray()) result.setInt(a, trial.getInt(a));
          }
        }
        net.disposeEdgeMap(trial);
        net.disposeEdgeMap(flow);
        return best;
      }
    }
    double total = 0;
    for (Edge e : net.getEdgeArray()) {
      result.setInt(e, flow.getInt(e));
      // Example: 2 units on an arc of cost 3 have value -3 and add 6 to the total.
      total -= (double) flow.getInt(e) * value.getInt(e);
    }
    net.disposeEdgeMap(flow);
    return total;
  }
}
