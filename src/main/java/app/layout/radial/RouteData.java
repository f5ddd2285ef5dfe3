package app.layout.radial;

/**
 * Routing data of the edges of a tree layout.
 */
public class RouteData {

  /**
   * The routing constraints of one edge, per segment: a mode (free, side, corner or fixed) and
   * flag bits, with the total penalty they add to the route.
   */
  public static class Cost {
    /**
     * Modes index the mode penalty table of RoutingPolicy.Kind, so they must stay within its
     * length (0 to 3 for DEFAULT).
     */
    public static final int FREE = 0;
    public static final int SIDE = 1;
    public static final int CORNER = 2;
    public static final int FIXED = 3;

    /**
     * Flags are distinct bits, so several can be combined in one int per segment; hasFlag is true
     * if any bit of the given mask is set.
     */
    public static final int SEGMENT_FLAG = 1;
    public static final int CORNER_FLAG = 2;
    public static final int SIDE_FLAG = 4;
    public static final int TURN_FLAG = 8;

    int[] modes;
    int[] flags;
    double value;

    public Cost(int segments) {
      modes = new int[segments];
      flags = new int[segments];
    }

    /**
     * Both arrays are cloned, so a builder working on the copy leaves the start cost unchanged.
     */
    Cost(Cost other) {
      modes = other.modes.clone();
      flags = other.flags.clone();
      value = other.value;
    }

    public int getMode(int segment) {
      return modes[segment];
    }

    public boolean hasFlag(int segment, int flag) {
      return (flags[segment] & flag) != 0;
    }

    public double getValue() {
      return value;
    }
  }
}
