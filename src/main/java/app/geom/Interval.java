package app.geom;

/**
 * An axis-parallel segment: it spans min..max along one axis and lies at value on the other
 * axis. An interval made from a value alone spans the whole axis.
 */
public class Interval {
  private double min;
  private double max;
  private double value;

  public Interval(double value) {
    // The lower end is -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive value.
    this(-Double.MAX_VALUE, Double.MAX_VALUE, value);
  }

  public Interval(double min, double max, double value) {
    set(min, max, value);
  }

  public void set(double min, double max, double value) {
    // The ends are sorted, so set(5, 1, 0) gives min 1 and max 5.
    this.min = Math.min(min, max);
    this.max = Math.max(min, max);
    this.value = value;
  }

  public double getValue() {
    return value;
  }

  public double getMin() {
    return min;
  }

  public double getMax() {
    return max;
  }

  /** Moves the segment across its axis. */
  public void translate(double delta) {
    value += delta;
  }

  /**
   * How far other lies beyond this segment across the axis (negative where it lies before);
   * segments whose spans do not overlap never meet, so their distance is infinite.
   */
  public double distanceTo(Interval other) {
    // Touching spans count as meeting: [0..10 @5] to [10..20 @8] gives 3.
    if (other.max < min || other.min > max) {
      return Double.POSITIVE_INFINITY;
    }
    return other.value - value;
  }

  public String toString() {
    return "[" + min + ".." + max + " @" + value + "]";
  }
}
