package app.layout;

/**
 * A model parameter that tells the labelers how much a label position is wanted.
 */
public abstract class CostKey {
  /** A position along an edge, as a share of its length (0 at the source, 1 at the target). */
  public static class Weight extends CostKey {
    private final double value;

    /**
     * Stored as given; nothing keeps it within 0 and 1.
     */
    public Weight(double value) {
      this.value = value;
    }

    public double value() { return value; }
  }
}
