package layout.edge;

import graph.base.Edge;
import graph.geom.Vec2;

/**
 * Turns the target end of an edge to the side of its target node that its last bend lies on.
 */
public final class EdgeOrienter {
  private EdgeOrienter() {
  }

  public static void orient(Graph graph, Edge e) {
    PolylineLayout route = graph.routeOf(e);
    // An edge without bends keeps its target end as it is.
    if (route.size() > 0) {
      // A last bend exactly at the center counts as right. The end goes to the middle of the left
      // or right border.
      boolean left = route.pointAt(route.size() - 1).x() < graph.getCenterX(e.target());
      graph.setEdgeDirection(e, new Vec2(left ? -1.0 : 1.0, 0.0));
    }
  }
}
