package app.layout;

/**
 * The cost function of the labelers: how good a candidate is, from 0 (worst) to 1 (best).
 */
public interface Filter {
  /**
   * DefaultFilter, for one, returns only 0, 0.5 or 1 from overlap kinds.
   */
  double computeCost(EdgeInsertion candidate);
}
