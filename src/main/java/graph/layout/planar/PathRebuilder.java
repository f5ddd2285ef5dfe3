package graph.layout.planar;

import app.layout.orthogonal.Face;
import app.layout.orthogonal.GraphMap;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeSet;
import graph.base.Graph;
import graph.base.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Re-inserts an edge of a planar map along a route through its faces: every edge the route
 * crosses is split by a new crossing node, and the edge becomes a chain through these nodes.
 * The listeners of the map are told of every split; the faces must be traced again afterwards.
 */
public class PathRebuilder {
  private final GraphMap map;

  public PathRebuilder(GraphMap map) {
    this.map = map;
  }

  /**
   * Replaces path by a chain from its source to its target that crosses the edges of
   * dualRoute in order. The chain leaves the source right after reverse(first1) in its
   * rotation and enters the target right after reverse(first2). Returns the chain, from the
   * source on.
   */
  public EdgeSet rebuild(EdgeSet dualRoute, Edge first1, Edge first2, Edge path) {
    Graph g = map.getGraph();
    Node s = path.source(), t = path.target();
    Edge corner = map.getReverse(first1);
    // The chain starts in the face of the dart that follows corner in the rotation of s, wrapping
    // round to the first out-edge.
    Face face = map.faceOf(corner.nextOutEdge() != null ? corner.nextOutEdge() : s.firstOutEdge());
    Edge endCorner = map.getReverse(first2);
    List<Edge> chain = new ArrayList<>();
    Node p = s;
    for (EdgeCursor ec = dualRoute.edges(); ec.ok(); ec.next()) {
      Edge c = ec.edge();
      // The crossed edge is taken in the direction of its dart on the current face.
      Edge d = map.faceOf(c) == face ? c : map.getReverse(c);
      Edge rd = map.getReverse(d);
      Node y = d.source(), z = d.target();
      Node x = g.createNode();
      // the pieces of d and of its reverse take their places in the rotations of y and z
      Edge yx = g.createEdge(y, x), xz = g.createEdge(x, z);
      Edge xy = map.registerEdge(yx), zx = map.registerEdge(xz);
      g.moveOutEdge(yx, d, Graph.AFTER);
      g.moveOutEdge(zx, rd, Graph.AFTER);
      // the chain enters x from the face of d and leaves it into the face of its reverse
      Edge px = g.createEdge(p, x);
      Edge xp = map.registerEdge(px);
      // Resulting rotation at x: xy, xp, xz. The chain enters between the pieces of d and leaves
      // after xz.
      g.moveOutEdge(px, corner, Graph.AFTER);
      g.moveOutEdge(xp, xy, Graph.AFTER);
      g.moveOutEdge(xz, xp, Graph.AFTER);
      map.fireSplit(d, new Edge[] {yx, xz});
      // Read before rd is removed.
      Face next = map.faceOf(rd);
      g.removeEdge(d);
      g.removeEdge(rd);
      chain.add(px);
      p = x;
      // The next chain piece goes after xz at x, which opens into the next face.
      corner = xz;
      face = next;
    }
    Edge pt = g.createEdge(p, t);
    Edge tp = map.registerEdge(pt);
    g.moveOutEdge(pt, corner, Graph.AFTER);
    g.moveOutEdge(tp, endCorner, Graph.AFTER);
    chain.add(pt);
    Edge[] parts = chain.toArray(new Edge[0]);
    map.fireSplit(path, parts);
    // Both darts of path go only after fireSplit has reported its parts.
    g.removeEdge(map.getReverse(path));
    g.removeEdge(path);
    return new EdgeSet(parts);
  }
}
