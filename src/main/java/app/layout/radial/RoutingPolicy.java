package app.layout.radial;

/**
 * How routing constraints are weighed.
 */
public class RoutingPolicy {

  /**
   * A weighing of constraints: the penalty of each mode and of each flag.
   */
  public static class Kind {
    /** Stricter modes and every flag cost more. */
    public static final Kind DEFAULT = new Kind(new double[] {0, 1, 2, 4}, 1);

    /**
     * Indexed by mode, so a mode outside the table throws.
     */
    private final double[] modePenalty;
    private final double flagPenalty;

    private Kind(double[] modePenalty, double flagPenalty) {
      this.modePenalty = modePenalty;
      this.flagPenalty = flagPenalty;
    }

    double weigh(RouteData.Cost cost) {
      double sum = 0;
      for (int i = 0; i < cost.modes.length; i++) {
        // Each set flag bit adds flagPenalty; e.g. modes {1, 3} with flags {SIDE_FLAG | TURN_FLAG,
        // 0} give 1 + 2 + 4 = 7 under DEFAULT.
        sum += modePenalty[cost.modes[i]] + flagPenalty * Integer.bitCount(cost.flags[i]);
      }
      return sum;
    }
  }
}
