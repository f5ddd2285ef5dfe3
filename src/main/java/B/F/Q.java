package B.F;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeMap;
import graph.base.Graph;
import graph.base.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cheap feedback arc set: marks edges whose reversal leaves the graph acyclic.
 */
public final class Q {
  private Q() {
  }

  /**
   * Takes the edges by falling cost and keeps each one that closes no cycle with those kept
   * before; the others are marked in reversable. Turning the marked edges makes the graph acyclic.
   */
  public static void A(Graph g, EdgeMap reversable, ArcCosts costs) {
    Edge[] edges = g.getEdgeArray();
    // b before a gives falling cost; Arrays.sort is stable, so equal costs keep array order.
    Arrays.sort(edges, (a, b) -> Double.compare(costs.getDouble(b), costs.getDouble(a)));
    Map<Node, List<Node>> kept = new HashMap<>();
    for (Edge e : edges) {
      // A self-loop always counts as closing a cycle: reaches returns true when from equals to.
      boolean closesCycle = reaches(kept, e.target(), e.source());
      // Every edge gets a value, so marks left from an earlier call are overwritten.
      reversable.set(e, Boolean.valueOf(closesCycle));
      if (!closesCycle) {
        // Only kept edges enter the reachability map; marked edges are never searched.
        kept.computeIfAbsent(e.source(), k -> new ArrayList<>()).add(e.target());
      }
    }
  }

  /**
   * Each call is a fresh depth-first search, so the whole pass costs edges times search size.
   */
  private static boolean reaches(Map<Node, List<Node>> kept, Node from, Node to) {
    Set<Node> seen = new HashSet<>();
    List<Node> stack = new ArrayList<>();
    stack.add(from);
    while (!stack.isEmpty()) {
      Node v = stack.remove(stack.size() - 1);
      if (v == to) return true;
      if (!seen.add(v)) continue;
      List<Node> next = kept.get(v);
      if (next != null) stack.addAll(next);
    }
    return false;
  }
}
