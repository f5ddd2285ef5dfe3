package app.layout;

import app.geom.ListenerCursor;
import app.geom.ListenerList;
import graph.base.Edge;
import graph.base.ItemList;
import layout.edge.Graph;
import layout.geom.Point;

/**
 * The segments of an edge path, from the source end over the bends to the target end.
 */
public class EdgeCursors {
  private final ListenerList[] segments;

  private EdgeCursors(ListenerList[] segments) {
    this.segments = segments;
  }

  public static EdgeCursors of(Graph graph, Edge e) {
    ItemList points = graph.getPolyline(e);
    // Every polyline item must be a Point, or the array store fails.
    Point[] p = (Point[]) points.toArray(new Point[points.size()]);
    // n points give n - 1 segments, each from point i - 1 to point i; a single point gives none.
    ListenerList[] segments = new ListenerList[p.length - 1];
    for (int i = 1; i < p.length; i++) segments[i - 1] = new ListenerList(p[i - 1], p[i]);
    return new EdgeCursors(segments);
  }

  public ListenerCursor cursor() {
    return new ListenerCursor(segments);
  }
}
