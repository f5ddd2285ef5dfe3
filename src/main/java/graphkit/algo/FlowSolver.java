package graphkit.algo;

import graph.base.Edge;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.util.MarkerBase;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * The network flow of the compaction problem and its dual.
 * <p>
 * Finds an integer flow with lower(e) &lt;= flow(e) &lt;= upper(e) and, at every node v, inflow
 * minus outflow equal to balance(v), that maximises the sum of value(e) * flow(e). The node
 * positions are the dual solution: position(t) - position(s) &gt;= value(e) on every arc e = (s,t)
 * below its upper bound, with equality where the flow is above the lower bound; the smallest
 * position is 0.
 * </p>
 */
public class FlowSolver {

  private FlowSolver() {
  }

  public static void solve(Graph graph, MarkerBase lower, MarkerBase upper, EdgeMap value,
                           Embedding balance, EdgeMap flowOut, Embedding positionsOut) {
    int n = graph.nodeCount();
    Edge[] edges = graph.getEdgeArray();
    int m = edges.length;
    int[] from = new int[m], to = new int[m];
    // Works in long so that sums of int bounds cannot overflow; results are cast back to int on
    // output.
    long[] low = new long[m], cap = new long[m], flow = new long[m], cost = new long[m];
    long[] need = new long[n];
    Node[] nodes = graph.getNodeArray();
    // Node indices must run from 0 to n - 1 in getNodeArray order: need is filled by position, but
    // the arcs address it by index.
    for (int v = 0; v < n; v++) need[v] = balance.getInt(nodes[v]);
    for (int i = 0; i < m; i++) {
      from[i] = edges[i].source().index();
      to[i] = edges[i].target().index();
      low[i] = lower.getInt(edges[i]);
      // Shifts each flow by its lower bound into 0..cap: lower 2 and upper 5 give cap 3.
      cap[i] = upper.getInt(edges[i]) - low[i];
      // Negated, so that minimising cost maximises the total value.
      cost[i] = -value.getInt(edges[i]);
      // need is the net inflow still required. The lower bound already delivers low to the target
      // and takes it from the source.
      need[to[i]] -= low[i];
      need[from[i]] += low[i];
    }

    // Finds any flow within the bounds first, then cancels negative-cost residual cycles until
    // none is left.
    feasibleFlow(n, m, from, to, cap, flow, need);
    while (cancelCycle(n, m, from, to, cap, flow, cost)) {
      // each cancelled cycle raises the total value
    }

    long[] dist = new long[n];
    // With no negative cycle left, these distances from a zero root give the potentials.
    relax(n, m, from, to, cap, flow, cost, dist, null);
    long max = Long.MIN_VALUE;
    for (int v = 0; v < n; v++) max = Math.max(max, dist[v]);
    // Distances are at most 0. Dists 0, -3 and -5 give positions 0, 3 and 5, so the smallest
    // position is 0.
    for (int v = 0; v < n; v++) positionsOut.setInt(nodes[v], (int) (max - dist[v]));
    for (int i = 0; i < m; i++) flowOut.setInt(edges[i], (int) (flow[i] + low[i]));
  }

  /** Meets the node requirements by a maximum flow from a super source to a super sink. */
  private static void feasibleFlow(int n, int m, int[] from, int[] to, long[] cap, long[] flow,
                                   long[] need) {
    // The super source and super sink take the two indices after the nodes.
    int s = n, t = n + 1;
    // residual network with the super arcs appended
    int k = m + n;
    int[] f = Arrays.copyOf(from, k), g = Arrays.copyOf(to, k);
    long[] c = Arrays.copyOf(cap, k), x = new long[k];
    long required = 0;
    for (int v = 0; v < n; v++) {
      if (need[v] > 0) {
        f[m + v] = v;
        g[m + v] = t;
        c[m + v] = need[v];
        required += need[v];
      } else {
        f[m + v] = s;
        g[m + v] = v;
        c[m + v] = -need[v];
      }
    }
    // the arcs at each node (at[first[v]] to at[first[v + 1] - 1]): a search step looks at these
    int[] first = new int[n + 3], at = new int[2 * k];
    for (int i = 0; i < k; i++) {
      first[f[i] + 1]++;
      first[g[i] + 1]++;
    }
    for (int v = 0; v < n + 2; v++) first[v + 1] += first[v];
    int[] next = Arrays.copyOf(first, n + 2);
    for (int i = 0; i < k; i++) {
      at[next[f[i]]++] = i;
      at[next[g[i]]++] = i;
    }
    long total = 0;
    while (true) {
      // Breadth-first search finds a shortest augmenting path. via codes the entry arc: k for the
      // source, i for forward arc i, k + 1 + i for arc i used backward.
      int[] via = new int[n + 2];
      Arrays.fill(via, -1);
      ArrayDeque<Integer> queue = new ArrayDeque<>();
      queue.add(s);
      via[s] = k;
      while (!queue.isEmpty() && via[t] < 0) {
        int v = queue.poll();
        for (int j = first[v]; j < first[v + 1]; j++) {
          int i = at[j];
          if (f[i] == v && x[i] < c[i] && via[g[i]] < 0) {
            via[g[i]] = i;
            queue.add(g[i]);
          } else if (g[i] == v && x[i] > 0 && via[f[i]] < 0) {
            via[f[i]] = k + 1 + i;
            queue.add(f[i]);
          }
        }
      }
      if (via[t] < 0) break;
      long delta = Long.MAX_VALUE;
      for (int v = t; v != s; ) {
        int i = via[v];
        // Backward codes start at k + 1, so i <= k means a forward arc.
        if (i <= k) {
          delta = Math.min(delta, c[i] - x[i]);
          v = f[i];
        } else {
          delta = Math.min(delta, x[i - k - 1]);
          v = g[i - k - 1];
        }
      }
      for (int v = t; v != s; ) {
        int i = via[v];
        if (i <= k) {
          x[i] += delta;
          v = f[i];
        } else {
          x[i - k - 1] -= delta;
          v = g[i - k - 1];
        }
      }
      total += delta;
    }
    // The sink arcs hold exactly required, so a smaller maximum flow means the bounds and balances
    // admit no flow.
    if (total < required) {
      throw new IllegalArgumentException("no feasible flow");
    }
    // Only the m original arcs are kept; the super arcs are dropped.
    System.arraycopy(x, 0, flow, 0, m);
  }

  /**
   * Bellman-Ford on the residual network from a virtual root at every node. Returns a node on
   * a negative cycle, or -1; pred receives the residual arc into each node (arc i forward,
   * m + i backward). A cycle of the pred arcs is a negative cycle: each round looks for one, so
   * that a cycle is found without waiting for round n.
   */
  private static int relax(int n, int m, int[] from, int[] to, long[] cap, long[] flow,
                           long[] cost, long[] dist, int[] pred) {
    Arrays.fill(dist, 0);
    if (pred != null) Arrays.fill(pred, -1);
    int changed = -1;
    // Without a negative cycle, distances settle within n - 1 rounds, so a change in the last
    // round means a cycle exists.
    for (int round = 0; round <= n; round++) {
      changed = -1;
      for (int i = 0; i < m; i++) {
        // A forward residual arc exists while flow < cap, at cost; a backward one exists while
        // flow > 0, at -cost.
        if (flow[i] < cap[i] && dist[from[i]] + cost[i] < dist[to[i]]) {
          dist[to[i]] = dist[from[i]] + cost[i];
          if (pred != null) pred[to[i]] = i;
          changed = to[i];
        }
        if (flow[i] > 0 && dist[to[i]] - cost[i] < dist[from[i]]) {
          dist[from[i]] = dist[to[i]] - cost[i];
          if (pred != null) pred[from[i]] = m + i;
          changed = from[i];
        }
      }
      // A round with no change means the distances are final.
      if (changed < 0) return -1;
      if (pred != null) {
        int v = predCycle(n, m, from, to, pred);
        if (v >= 0) return v;
      }
    }
    return changed;
  }

  /** A node on a cycle of the pred arcs, or -1. */
  private static int predCycle(int n, int m, int[] from, int[] to, int[] pred) {
    int[] walk = new int[n];
    for (int s = 0; s < n; s++) {
      int v = s;
      // Marks carry the start s + 1. Meeting this start's own mark closes a cycle, while an
      // earlier start's mark ends the walk, so each node is walked once in all.
      while (v >= 0 && walk[v] == 0) {
        walk[v] = s + 1;
        v = pred[v] < 0 ? -1 : tail(pred[v], m, from, to);
      }
      if (v >= 0 && walk[v] == s + 1) return v;
    }
    return -1;
  }

  private static boolean cancelCycle(int n, int m, int[] from, int[] to, long[] cap,
                                     long[] flow, long[] cost) {
    long[] dist = new long[n];
    int[] pred = new int[n];
    int v = relax(n, m, from, to, cap, flow, cost, dist, pred);
    if (v < 0) return false;
    // n steps back along pred are sure to land on the cycle itself.
    for (int i = 0; i < n; i++) v = tail(pred[v], m, from, to);
    long delta = Long.MAX_VALUE;
    int u = v;
    do {
      int a = pred[u];
      // Residual capacity is cap - flow forward and flow backward.
      delta = Math.min(delta, a < m ? cap[a] - flow[a] : flow[a - m]);
      u = tail(a, m, from, to);
    } while (u != v);
    u = v;
    do {
      int a = pred[u];
      // Pushing delta round the cycle keeps every balance and bound and stays integral, while
      // lowering the total cost.
      if (a < m) flow[a] += delta; else flow[a - m] -= delta;
      u = tail(a, m, from, to);
    } while (u != v);
    return true;
  }

  private static int tail(int a, int m, int[] from, int[] to) {
    // Forward arc a starts at from[a]; backward arc m + i starts at to[i].
    return a < m ? from[a] : to[a - m];
  }
}
