package graph.centrality;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;

/**
 * Single shortest paths, on top of {@link ShortestPaths}.
 */
public final class ShortestPathSolver {
  private ShortestPathSolver() {
  }

  /** The edges of a shortest path from s to t in order; empty if t cannot be reached. */
  public static EdgeSet shortestPath(Graph g, Node s, Node t, boolean directed, ArcCosts costs) {
    Embedding dist = g.createNodeMap();
    Embedding pred = g.createNodeMap();
    ShortestPaths.singleSource(g, s, directed, costs, dist, pred);
    EdgeSet path = dist.getDouble(t) < Double.MAX_VALUE ? ShortestPaths.pathTo(s, t, pred) : new EdgeSet();
    g.disposeNodeMap(dist);
    g.disposeNodeMap(pred);
    return path;
  }

  /**
   * Shortest paths from s: cost holds the node costs by node index (an edge costs what the
   * node it enters costs); dist receives the node distances and pred the last edge of a
   * shortest path to each node, both by node index.
   */
  public static void shortestPaths(Graph g, Node s, boolean directed, final double[] cost,
      double[] dist, Edge[] pred) {
    Embedding d = g.createNodeMap();
    Embedding p = g.createNodeMap();
    // Followed both ways, an edge costs the mean of its ends: a path from s to v then costs what
    // the nodes it enters cost, less half the cost of v and plus half that of s, the same for
    // every path to v; the distances get that back.
    ShortestPaths.singleSource(g, s, directed, new ArcCosts() {
      public double getDouble(Object e) {
        Edge edge = (Edge) e;
        return directed ? cost[edge.target().index()] : (cost[edge.source().index()] + cost[edge.target().index()]) / 2;
      }
    }, d, p);
    for (Node v : g.getNodeArray()) {
      double dv = d.getDouble(v);
      dist[v.index()] = directed || dv == Double.MAX_VALUE ? dv : dv + (cost[v.index()] - cost[s.index()]) / 2;
      pred[v.index()] = (Edge) p.get(v);
    }
    g.disposeNodeMap(d);
    g.disposeNodeMap(p);
  }

  /** The path from s to t along the pred edges (by node index) that shortestPaths filled. */
  public static EdgeSet constructPath(Node s, Node t, Edge[] pred) {
    EdgeSet path = new EdgeSet();
    for (Node v = t; v != s && pred[v.index()] != null; ) {
      Edge e = pred[v.index()];
      path.addFirst(e);
      v = e.opposite(v);
    }
    return path;
  }
}
