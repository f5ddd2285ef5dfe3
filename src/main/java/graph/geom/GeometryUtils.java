package graph.geom;

import graph.base.ItemIterator;
import graph.base.ItemList;
import layout.geom.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Angle conversions and the convex hull. The other names of a method are synonyms that the
 * callers use.
 */
public final class GeometryUtils {
  private GeometryUtils() {
  }

  public static double toRadians(double degrees) {
    return degrees * Math.PI / 180.0;
  }
  public static double convert(double degrees) { return toRadians(degrees); }

  /** An angle in radians as degrees in (-180, 180]. */
  public static double normalizeAngle(double radians) {
    // IEEEremainder yields values in [-180, 180]. Example: 540 degrees gives -180, which becomes
    // 180. 270 degrees gives -90.
    double d = Math.IEEEremainder(radians * 180.0 / Math.PI, 360.0);
    return d == -180.0 ? 180.0 : d;
  }
  public static double wrap(double radians) { return normalizeAngle(radians); }

  /**
   * The convex hull of a list of {@link Point}s, without collinear points: it starts at the
   * point of least x (of least y among those), runs along the side of least y to the point of
   * greatest x and comes back along the other side.
   */
  public static ItemList convexHull(ItemList points) {
    List<Point> p = new ArrayList<>();
    for (ItemIterator it = points.iterator(); it.hasNext(); it.next()) {
      p.add((Point) it.current());
    }
    // Points are sorted by x, then y, for the monotone chain.
    p.sort((a, b) -> a.x != b.x ? Double.compare(a.x, b.x) : Double.compare(a.y, b.y));
    List<Point> hull = new ArrayList<>();
    // Zero or one point is returned as it is.
    if (p.size() < 2) hull.addAll(p);
    for (int pass = 0; pass < 2 && p.size() > 1; pass++) {
      // base keeps the second chain from removing points of the first.
      int base = hull.size();
      for (int i = 0; i < p.size(); i++) {
        // The second pass walks the sorted points from last to first.
        Point q = p.get(pass == 0 ? i : p.size() - 1 - i);
        // A cross product <= 0 drops clockwise turns, collinear points and duplicate points.
        while (hull.size() >= base + 2 && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), q) <= 0) {
          hull.remove(hull.size() - 1);
        }
        hull.add(q);
      }
      // the last point of a chain starts the other one
      hull.remove(hull.size() - 1);
    }
    ItemList result = new ItemList();
    for (Point q : hull) result.add(q);
    return result;
  }

  /**
   * Positive when o, a, b turn counterclockwise.
   */
  private static double cross(Point o, Point a, Point b) {
    return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
  }
}
