package layout.edge;

import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.ItemList;
import graph.base.Node;
import graph.base.NodeCursor;
import layout.geom.Point;

import java.awt.geom.Rectangle2D;

/**
 * Helpers of the layouters on layout graphs.
 */
public final class GraphUtils {
  /** Where {@link #prepareGraph} keeps the edge paths it cleared. */
  public static final Object SAVED_PATHS_KEY = "layout.edge.GraphUtils.SAVED_PATHS";

  private GraphUtils() {
  }

  /** The bounds of the boxes of the nodes of the cursor. */
  public static Rectangle2D boundsOf(Graph graph, NodeCursor nodes) {
    // Stays null until the first node, so the box is not grown from the origin; an empty cursor
    // gives an empty rectangle at (0,0).
    Rectangle2D r = null;
    // toFirst rewinds the cursor, so all its nodes count wherever it stood.
    for (nodes.toFirst(); nodes.ok(); nodes.next()) {
      Node v = nodes.node();
      Rectangle2D b = new Rectangle2D.Double(graph.getX(v), graph.getY(v), graph.getWidth(v), graph.getHeight(v));
      if (r == null) r = b; else r.add(b);
    }
    return r == null ? new Rectangle2D.Double() : r;
  }

  /**
   * Makes all edges straight lines between the node centers, keeping their paths so that
   * {@link #restoreGraph} can put them back.
   */
  public static void prepareGraph(Graph graph) {
    EdgeMap saved = graph.createEdgeMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      // Saved as {source point, bends, target point}; restoreGraph reads the entries back by these
      // indices.
      saved.set(ec.edge(), new Object[] {graph.getSourcePoint(ec.edge()), graph.getPoints(ec.edge()),
          graph.getTargetPoint(ec.edge())});
      graph.setPoints(ec.edge(), new ItemList());
      graph.setSourcePoint(ec.edge(), new Point(0, 0));
      graph.setTargetPoint(ec.edge(), new Point(0, 0));
    }
    graph.addDataProvider(SAVED_PATHS_KEY, saved);
  }

  /** Puts back the edge paths that {@link #prepareGraph} cleared. */
  public static void restoreGraph(Graph graph) {
    EdgeMap saved = (EdgeMap) graph.getDataProvider(SAVED_PATHS_KEY);
    if (saved == null) {
      // Without a prepareGraph before this call there is nothing to put back.
      return;
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Object[] path = (Object[]) saved.get(ec.edge());
      // An edge created after prepareGraph has no saved path and keeps its current one.
      if (path != null) {
        graph.setSourcePoint(ec.edge(), (Point) path[0]);
        graph.setPoints(ec.edge(), (ItemList) path[1]);
        graph.setTargetPoint(ec.edge(), (Point) path[2]);
      }
    }
    // Removing the provider makes a second restore do nothing.
    graph.removeDataProvider(SAVED_PATHS_KEY);
    graph.disposeEdgeMap(saved);
  }
}
