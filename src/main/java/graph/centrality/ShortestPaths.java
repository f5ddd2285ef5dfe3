package graph.centrality;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.util.queue.DijkstraQueue;

/**
 * Shortest paths by Dijkstra's algorithm, for non-negative edge costs.
 */
public final class ShortestPaths {
  private ShortestPaths() {
  }

  /**
   * Shortest paths from s to every node. dist receives each node's distance (Double.MAX_VALUE
   * where no path reaches it); pred receives the last edge of a shortest path to each node (null
   * for s and unreached nodes). Undirected searches follow edges both ways.
   */
  public static void singleSource(Graph g, Node s, boolean directed, ArcCosts costs,
      Embedding dist, Embedding pred) {
    // Every entry is reset, so maps reused across calls, as in shortestPathEdges, start clean.
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      dist.setDouble(nc.node(), Double.MAX_VALUE);
      pred.set(nc.node(), null);
    }
    // Node indices are taken to run below nodeCount.
    boolean[] settled = new boolean[g.nodeCount()];
    DijkstraQueue queue = new DijkstraQueue(g);
    dist.setDouble(s, 0);
    queue.insert(s, 0);
    while (!queue.isEmpty()) {
      Node v = queue.removeMin();
      // With non-negative costs a node's distance is final once it is removed; relax never lowers
      // it again.
      settled[v.index()] = true;
      double dv = dist.getDouble(v);
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        relax(queue, settled, dist, pred, e, e.target(), dv + costs.getDouble(e));
      }
      if (!directed) {
        // Undirected searches also walk in-edges backwards, at the same edge cost.
        for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
          relax(queue, settled, dist, pred, e, e.source(), dv + costs.getDouble(e));
        }
      }
    }
  }

  /**
   * The edges of a longest shortest path: of all pairs of nodes that reach each other, the pair
   * farthest apart (edges followed both ways), its shortest path. Empty without such a pair.
   */
  public static graph.base.EdgeSet shortestPathEdges(Graph g, ArcCosts lengths) {
    graph.base.EdgeSet path = new graph.base.EdgeSet();
    Embedding dist = g.createNodeMap(), pred = g.createNodeMap();
    // Starting at -1 lets a pair at distance 0 (zero-cost edges) count. This runs one Dijkstra
    // search per node.
    double best = -1;
    for (NodeCursor sc = g.nodes(); sc.ok(); sc.next()) {
      singleSource(g, sc.node(), false, lengths, dist, pred);
      Node far = null;
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        double d = dist.getDouble(nc.node());
        // The source itself is excluded. Only a strictly greater distance replaces best, so ties
        // keep the pair found first.
        if (nc.node() != sc.node() && d != Double.MAX_VALUE && d > best) {
          best = d;
          far = nc.node();
        }
      }
      // A source with no farther pair leaves the path found earlier unchanged.
      if (far != null) path = pathTo(sc.node(), far, pred);
    }
    g.disposeNodeMap(dist);
    g.disposeNodeMap(pred);
    return path;
  }

  /** The edges from s to t, in order, along the pred edges that singleSource filled. */
  static graph.base.EdgeSet pathTo(Node s, Node t, Embedding pred) {
    graph.base.EdgeSet path = new graph.base.EdgeSet();
    // Precondition: t is s or was reached from s, otherwise pred holds null.
    for (Node v = t; v != s; ) {
      Edge e = (Edge) pred.get(v);
      path.addFirst(e);
      v = e.opposite(v);
    }
    return path;
  }

  private static void relax(DijkstraQueue queue, boolean[] settled, Embedding dist,
      Embedding pred, Edge e, Node w, double d) {
    // An equal distance keeps the pred edge found first.
    if (settled[w.index()] || d >= dist.getDouble(w)) return;
    dist.setDouble(w, d);
    pred.set(w, e);
    // The node is inserted the first time it gets a distance and is lowered afterwards.
    if (queue.contains(w)) queue.decreasePriority(w, d); else queue.insert(w, d);
  }

  /**
   * A spanning tree of least total cost (per component, edges taken as undirected), by
   * Kruskal's algorithm: its edges.
   */
  public static graph.base.EdgeSet computeTree(Graph g, ArcCosts costs) {
    Edge[] edges = g.getEdgeArray();
    // The sort is by ascending cost. Arrays.sort on objects is stable, so equal costs keep the
    // edge array order.
    java.util.Arrays.sort(edges, (a, b) -> Double.compare(costs.getDouble(a), costs.getDouble(b)));
    // Union-find over node indices: each node starts as its own set.
    int[] part = new int[g.nodeCount()];
    for (int i = 0; i < part.length; i++) part[i] = i;
    graph.base.EdgeSet tree = new graph.base.EdgeSet();
    for (Edge e : edges) {
      int a = root(part, e.source().index()), b = root(part, e.target().index());
      // Endpoints already in one set would close a cycle. Self-loops are never added.
      if (a != b) {
        part[a] = b;
        tree.add(e);
      }
    }
    return tree;
  }

  private static int root(int[] part, int i) {
    while (part[i] != i) i = part[i] = part[part[i]];
    return i;
  }
}
