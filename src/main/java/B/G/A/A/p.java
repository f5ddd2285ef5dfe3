package B.G.A.A;

/**
 * Repulsion between two nodes closer than a distance.
 */
public class p {
  double distance = 50;

  public void Z(double distance) {
    this.distance = distance;
  }

  /** Adds the push between a and b, scaled by weight. */
  void apply(o._A a, o._A b, double weight) {
    double dx = a.x - b.x, dy = a.y - b.y;
    double d = Math.sqrt(dx * dx + dy * dy);
    // No push at or beyond the distance.
    if (d >= distance) {
      return;
    }
    // A fixed direction avoids dividing by zero and keeps runs repeatable.
    if (d < 1e-9) {
      // coinciding nodes: part them along an arbitrary, but fixed, direction
      dx = 1;
      dy = 0.5;
      d = Math.sqrt(1.25);
    }
    // f times d is weight*(distance-d): distance 50, d 30, weight 1 pushes by 20.
    double f = weight * (distance - d) / d;
    a.fx += dx * f;
    a.fy += dy * f;
    b.fx -= dx * f;
    b.fy -= dy * f;
  }
}
