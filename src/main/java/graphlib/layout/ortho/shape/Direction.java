package graphlib.layout.ortho.shape;

import graphkit.layout.ortho.shape.Side;

/**
 * The orientation of an orthogonal shape: the side its first dart leaves to.
 */
public final class Direction {
  /**
   * The constructor is private, so this is the only instance. Its side is START, which is EAST.
   */
  public static final Direction DEFAULT = new Direction(Side.START);

  private final Side side;

  private Direction(Side side) {
    this.side = side;
  }

  public Side side() {
    return side;
  }
}
