package graphkit.layout.ortho.shape;

/**
 * The direction of a dart in an orthogonal drawing, in screen coordinates (y grows downward):
 * NORTH up, EAST right, SOUTH down, WEST left, in clockwise order. RIGHT and DOWN are the
 * other names of EAST and SOUTH.
 */
public enum Side {
  NORTH, EAST, SOUTH, WEST;

  public static final Side RIGHT = EAST;
  public static final Side DOWN = SOUTH;
  /** The side of the first dart when sides are assigned. */
  public static final Side START = EAST;

  /**
   * Two steps clockwise, so NORTH and SOUTH swap, as do EAST and WEST: WEST (3) gives (3 + 2) % 4
   * = 1, EAST.
   */
  public Side opposite() {
    return values()[(ordinal() + 2) % 4];
  }

  /** The next side clockwise. */
  public Side next() {
    // WEST wraps round to NORTH. This depends on the constants staying declared in clockwise
    // order.
    return values()[(ordinal() + 1) % 4];
  }

  /**
   * Exact equality: a side includes only itself.
   */
  public boolean includes(Side s) {
    return this == s;
  }

  public boolean matches(Side s) {
    return includes(s);
  }
}
