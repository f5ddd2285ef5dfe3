package B.G.B.B;

/** The direction a layout's directed edges point to: G up, D down, B right, A left. */
public final class L {
  /**
   * G leaves points unchanged; D turns them by 180 degrees: (x, y) becomes (-x, -y).
   */
  public static final L G = new L(0, -1);
  public static final L D = new L(0, 1);
  /**
   * B maps (x, y) to (-y, x), so up (0, -1) becomes (1, 0); A maps it to (y, -x).
   */
  public static final L B = new L(1, 0);
  public static final L A = new L(-1, 0);

  /** The direction as a unit vector (y grows downward). */
  public final int dx, dy;

  private L(int dx, int dy) {
    this.dx = dx;
    this.dy = dy;
  }

  /** Turns a point of an upward drawing so that upward becomes this direction. */
  public double[] turn(double x, double y) {
    // up (0,-1) goes to (dx,dy): rotate by the angle between them
    return new double[] {-dy * x - dx * y, dx * x - dy * y};
  }
}
