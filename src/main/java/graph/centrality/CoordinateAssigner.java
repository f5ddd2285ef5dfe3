package graph.centrality;

import graph.base.ArcCosts;
import graph.base.BaseGraph;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.Embedding;
import graph.base.Node;
import graph.base.NodeCursor;

/**
 * Integer coordinates along the edges of a directed acyclic graph: each edge e = (u, v) keeps
 * x(v) - x(u) >= minLength(e), and the weighted length sum of weight(e) * (x(v) - x(u)) is made
 * small.
 */
public final class CoordinateAssigner {
  private CoordinateAssigner() {
  }

  /**
   * Starts from the longest paths (every node as far left as its in-edges allow), then moves
   * single nodes to the end of their free range that lowers the weighted sum, until no move
   * helps.
   */
  public static void assign(BaseGraph g, Embedding out, ArcCosts weights, ArcCosts minLengths) {
    // Nodes on a cycle are missing from order and keep coordinate 0. The topological order places
    // every edge source before its target, so lowerBound sees final positions.
    Node[] order = TopologicalOrder.sort(g).toNodeArray();
    int[] x = new int[g.nodeIndexBound()];
    for (Node v : order) {
      x[v.index()] = lowerBound(v, x, minLengths, 0);
    }
    boolean moved = true;
    // At most order.length + 1 passes. This ends the loop even if moves keep changing.
    for (int pass = 0; moved && pass <= order.length; pass++) {
      moved = false;
      // A backward sweep, then a forward sweep, so shifts can travel both ways in one pass.
      for (int i = order.length - 1; i >= 0; i--) {
        moved |= move(order[i], x, weights, minLengths);
      }
      for (Node v : order) {
        moved |= move(v, x, weights, minLengths);
      }
    }
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      out.setInt(nc.node(), x[nc.node().index()]);
    }
  }

  /** Moves v to the end of its free range that its edge weights pull it to. */
  private static boolean move(Node v, int[] x, ArcCosts weights, ArcCosts minLengths) {
    // Moving v one step right lengthens its in-edges and shortens its out-edges. So pull > 0 means
    // the sum drops by pull per step. Example: in-weight 3 and out-weight 5 give pull 2.
    int pull = 0;
    for (EdgeCursor ec = v.inEdges(); ec.ok(); ec.next()) pull -= weights.getInt(ec.edge());
    for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) pull += weights.getInt(ec.edge());
    int pos = x[v.index()];
    // A node without in-edges has no left limit and stays put.
    if (pull < 0 && v.inDegree() > 0) {
      pos = lowerBound(v, x, minLengths, pos);
    } else if (pull > 0) {
      pos = Integer.MAX_VALUE;
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        pos = Math.min(pos, x[e.target().index()] - minLengths.getInt(e));
      }
    }
    // With pull 0 the node stays where it is.
    if (pos == x[v.index()]) return false;
    x[v.index()] = pos;
    return true;
  }

  /** The smallest coordinate of v that its in-edges allow, dflt without in-edges. */
  private static int lowerBound(Node v, int[] x, ArcCosts minLengths, int dflt) {
    if (v.inDegree() == 0) return dflt;
    int pos = Integer.MIN_VALUE;
    for (EdgeCursor ec = v.inEdges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      pos = Math.max(pos, x[e.source().index()] + minLengths.getInt(e));
    }
    return pos;
  }
}
