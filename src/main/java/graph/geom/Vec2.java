/*
 * An unchangeable plane vector whose equality compares both coordinates exactly with ==.
 */
package graph.geom;

/**
 * A vector (or point) of the plane, with value equality.
 */
public class Vec2 {
  public static final Vec2 ZERO = new Vec2(0, 0);

  public final double x;
  public final double y;

  public Vec2(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double x() { return x; }
  public double y() { return y; }

  public boolean equals(Object o) {
    if (!(o instanceof Vec2)) return false;
    Vec2 v = (Vec2) o;
    return v.x == x && v.y == y;
  }

  public int hashCode() {
    // Adding 0.0 turns -0.0 into 0.0, so 0.0 and -0.0, which equals treats as equal, also hash
    // alike.
    return Double.hashCode(x + 0.0) * 31 + Double.hashCode(y + 0.0);
  }

  public String toString() {
    return "(" + x + ", " + y + ")";
  }
}
