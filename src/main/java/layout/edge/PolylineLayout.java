package layout.edge;

import layout.geom.Point;

/**
 * The path of an edge: its bend points (absolute) and its end points, which are offsets from
 * the centers of the source and target nodes.
 */
public interface PolylineLayout {
  int pointCount();
  Point getPoint(int i);
  void setPoint(int i, double x, double y);
  void addPoint(double x, double y);
  void clearPoints();
  Point getSourcePoint();
  Point getTargetPoint();
  void setSourcePoint(Point p);
  void setTargetPoint(Point p);

  default void clear() { clearPoints(); }

  // the route names of the edge splitter: head/tail are the end points
  default int size() { return pointCount(); }
  /**
   * Builds a new vector on every call; changing it leaves the path as it is.
   */
  default graph.geom.Vec2 pointAt(int i) { return new graph.geom.Vec2(getPoint(i).getX(), getPoint(i).getY()); }
  /**
   * head is the source end and tail the target end. prependRoute and appendRoute replace that end
   * point and add no bend.
   */
  default Point head() { return getSourcePoint(); }
  default Point tail() { return getTargetPoint(); }
  default void prependRoute(Point p) { setSourcePoint(p); }
  default void appendRoute(Point p) { setTargetPoint(p); }
}
