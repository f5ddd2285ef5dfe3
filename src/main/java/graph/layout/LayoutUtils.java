package graph.layout;

import graph.base.EdgeCursor;
import graph.base.ItemList;
import layout.edge.Graph;
import layout.geom.Point;

/**
 * Helpers on layouts.
 */
public final class LayoutUtils {
  private LayoutUtils() {
  }

  /** Makes every edge straight: no bends, ends at the node centers. */
  public static void clearLayout(Graph g) {
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      // Each edge gets a new list, so no two edges share one bend list.
      g.setPoints(ec.edge(), new ItemList());
      g.setSourcePoint(ec.edge(), new Point(0, 0));
      g.setTargetPoint(ec.edge(), new Point(0, 0));
    }
  }
}
