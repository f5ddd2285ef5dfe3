package B.G.A.A;

/**
 * A spring that pulls a node onto the circle of a given length around the origin, idle within
 * a tolerance of it. Its result is relative to the length (1: a pull by the whole length).
 */
public class u {
  double length = 100;
  double tolerance;

  public void ___2(double length) {
    this.length = length;
  }

  public void a(double tolerance) {
    this.tolerance = tolerance;
  }

  /** The force on the node of the request, written into result. */
  public E A(F force, BA ba, Y result) {
    o._A s = force.ctx.B(force.node);
    double r = Math.sqrt(s.x * s.x + s.y * s.y);
    double dev = r - length;
    result.x = 0;
    result.y = 0;
    // Inside the tolerance band no force acts.
    if (Math.abs(dev) <= tolerance) {
      return result;
    }
    // Measured from the band's edge: length 100, tolerance 10, r 150 gives -0.4, toward the
    // origin.
    double pull = -(dev - Math.signum(dev) * tolerance) / Math.max(length, 1e-9);
    // At the origin there is no direction, so the pull acts along x.
    if (r < 1e-9) {
      result.x = pull;
      return result;
    }
    result.x = s.x / r * pull;
    result.y = s.y / r * pull;
    return result;
  }
}
