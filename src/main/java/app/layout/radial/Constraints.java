package app.layout.radial;

/**
 * Routing constraints on the segments of an edge.
 */
public class Constraints {

  /**
   * Hands flags to one builder and segment modes to another (they may be the same).
   */
  public static class Builder {
    private final RoutingBuilder flags;
    private final RoutingBuilder modes;

    /**
     * flags and modes may be the same object; each call goes only to its own builder.
     */
    public Builder(RoutingBuilder flags, RoutingBuilder modes) {
      this.flags = flags;
      this.modes = modes;
    }

    /** The segment keeps its own track. */
    public void segment(int segment, boolean on) {
      flags.flag(segment, RouteData.Cost.SEGMENT_FLAG, on);
    }

    /** The segment ends in a corner of the node. */
    public void corner(int segment, boolean on) {
      flags.flag(segment, RouteData.Cost.CORNER_FLAG, on);
    }

    /** The segment stays on one side of the node. */
    public void side(int segment, boolean on) {
      flags.flag(segment, RouteData.Cost.SIDE_FLAG, on);
    }

    /** The segment may turn. */
    public void turn(int segment, boolean on) {
      flags.flag(segment, RouteData.Cost.TURN_FLAG, on);
    }

    /**
     * The one-argument calls set a mode through the modes builder, while the two-argument calls
     * with the same names set flags.
     */
    public void free(int segment) {
      modes.mode(segment, RouteData.Cost.FREE);
    }

    public void side(int segment) {
      modes.mode(segment, RouteData.Cost.SIDE);
    }

    public void corner(int segment) {
      modes.mode(segment, RouteData.Cost.CORNER);
    }

    public void fixed(int segment) {
      modes.mode(segment, RouteData.Cost.FIXED);
    }
  }
}
