/*
 * Keeps an edge path as a mutable list of bend points plus a source and a target end point, both
 * starting at (0, 0). The copy constructor builds fresh points from another layout, while the
 * setters store the points they are given.
 */
package layout.edge;

import layout.geom.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * An edge path held in its own list; end points default to the node centers.
 */
public class DefaultPolyline implements PolylineLayout {
  private final List<Point> points = new ArrayList<>();
  private Point source = new Point(0, 0);
  private Point target = new Point(0, 0);

  public DefaultPolyline() {
  }

  /**
   * Makes new Point objects for every bend and both ends, so this path shares no point objects
   * with pl.
   */
  public DefaultPolyline(PolylineLayout pl) {
    for (int i = 0; i < pl.pointCount(); i++) {
      Point p = pl.getPoint(i);
      points.add(new Point(p.getX(), p.getY()));
    }
    source = new Point(pl.getSourcePoint().getX(), pl.getSourcePoint().getY());
    target = new Point(pl.getTargetPoint().getX(), pl.getTargetPoint().getY());
  }

  public int pointCount() { return points.size(); }
  public Point getPoint(int i) { return points.get(i); }
  /**
   * Replaces the stored point rather than changing it, so a Point returned earlier by getPoint
   * keeps its old coordinates.
   */
  public void setPoint(int i, double x, double y) { points.set(i, new Point(x, y)); }
  public void addPoint(double x, double y) { points.add(new Point(x, y)); }
  public void clearPoints() { points.clear(); }
  public Point getSourcePoint() { return source; }
  public Point getTargetPoint() { return target; }
  public void setSourcePoint(Point p) { source = p; }
  public void setTargetPoint(Point p) { target = p; }
}
