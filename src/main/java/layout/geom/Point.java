package layout.geom;

/**
 * A point in the plane (double coordinates) with value equality. The other names of a member
 * are synonyms that the callers use.
 */
public class Point {
  public double x;
  public double y;
  /** (0, 0); as a port point: the node centre. */
  public static final Point ORIGIN = new Point(0, 0);
  /**
   * NONE and B are the very object ORIGIN, and x and y are public, so writing to one changes all
   * three.
   */
  public static final Point NONE = ORIGIN;
  public static final Point B = ORIGIN;

  public Point() {
  }

  public Point(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() { return x; }
  public double getY() { return y; }
  public double x() { return x; }
  public double y() { return y; }

  public double A() { return x; }
  public double B() { return y; }
  public double A(Point p) { return distance(p); }
  /** The distance to (px, py). */
  public double B(double px, double py) { return A(x, y, px, py); }
  /** The distance between (x1, y1) and (x2, y2). */
  public static double A(double x1, double y1, double x2, double y2) {
    return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
  }

  public double distance(Point p) {
    return Math.sqrt(distanceSq(this, p));
  }

  public static double distance(Point p, Point q) { return p.distance(q); }

  public static double distanceSq(Point p, Point q) {
    double dx = p.x - q.x, dy = p.y - q.y;
    return dx * dx + dy * dy;
  }

  public boolean equals(Object o) {
    if (!(o instanceof Point)) return false;
    Point p = (Point) o;
    // == makes 0.0 equal -0.0, and a point with NaN is not equal to itself.
    return p.x == x && p.y == y;
  }

  public int hashCode() {
    // Adding 0.0 turns -0.0 into 0.0, so points that equals finds equal also hash alike.
    return Double.hashCode(x + 0.0) * 31 + Double.hashCode(y + 0.0);
  }

  public String toString() {
    return "(" + x + ", " + y + ")";
  }
}
