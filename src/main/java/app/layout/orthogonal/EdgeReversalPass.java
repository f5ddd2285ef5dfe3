package app.layout.orthogonal;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Graph;
import graph.base.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts edges (back) into a planar map, each along a route that crosses the fewest edges, and
 * routes them anew to lower the number of crossings.
 */
public class EdgeReversalPass {
  private final GraphMap map;
  private EdgeMap edgeLengths;

  public EdgeReversalPass(GraphMap map) {
    this.map = map;
  }

  /** The lengths of the edges: longer edges are put in first. */
  public void setEdgeLengths(EdgeMap edgeLengths) {
    this.edgeLengths = edgeLengths;
  }

  /** Puts the edges, which are not in the map, into it one by one, crossings split. */
  public void reverseEdges(EdgeSet edges) {
    List<Edge> order = new ArrayList<>();
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) order.add(ec.edge());
    if (edgeLengths != null) {
      // Longest first; List.sort is stable, so equal lengths keep the set's order.
      order.sort((a, b) -> Double.compare(edgeLengths.getDouble(b), edgeLengths.getDouble(a)));
    }
    for (Edge e : order) {
      // One edge per routing, so each is routed against the ones already in.
      EdgeSet one = new EdgeSet();
      one.add(e);
      new EdgePlanarizer(map).routeEdges(one);
    }
  }

  /**
   * Routes the edges (routed into the map before) anew, round by round while a round lowers
   * the number of crossings, at most limit rounds (no bound where limit is negative).
   */
  public void reverseEdgesAt(int limit, EdgeSet edges) {
    // A limit of 0 runs no round.
    for (int round = 0; limit < 0 || round < limit; round++) {
      int before = map.crossingCount();
      for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        // An edge whose path has no crossing is left as it lies.
        if (unroute(e)) {
          EdgeSet one = new EdgeSet();
          one.add(e);
          new EdgePlanarizer(map).routeEdges(one);
        }
      }
      // Stops on the first round that does not lower the count, a tie included.
      if (map.crossingCount() >= before) break;
    }
  }

  /**
   * Takes the path of e out of the map and joins the edges it crossed again; returns whether e
   * had a path with crossings.
   */
  private boolean unroute(Edge e) {
    Graph g = map.getGraph();
    List<Edge> segments = new ArrayList<>();
    for (Edge d : g.getEdgeArray()) {
      if (d != e && map.getFullEdge(d) == e && !map.isReversed(d)) segments.add(d);
    }
    List<Node> crossings = new ArrayList<>();
    for (Edge s : segments) {
      if (map.isCrossing(s.target())) crossings.add(s.target());
    }
    if (crossings.isEmpty()) return false;
    for (Edge s : segments) {
      g.removeEdge(map.getReverse(s));
      g.removeEdge(s);
    }
    for (Node x : crossings) {
      Edge in = null, out = null;
      for (Edge d = x.firstOutEdge(); d != null; d = d.nextOutEdge()) {
        // With e's pieces gone, out is a forward out-dart and in the forward twin of a reverse
        // out-dart.
        if (!map.isReversed(d)) out = d; else in = map.getReverse(d);
      }
      Edge joined = g.createEdge(in.source(), in, out.target(), null, Graph.AFTER, Graph.AFTER);
      Edge back = map.registerEdge(joined);
      // The joined edge's reverse goes right after out's reverse round out's target.
      g.moveOutEdge(back, map.getReverse(out), Graph.AFTER);
      Edge full = map.getFullEdge(in);
      g.removeNode(x);
      map.removeCrossing(x);
      // Reported as a one-part split of the full edge, so listeners pass its values on.
      map.fireSplit(full, new Edge[] {joined});
    }
    // Faces are traced once, after every crossing is gone.
    map.update();
    return true;
  }
}
