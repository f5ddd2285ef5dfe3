package B.G;

/**
 * The place of an edge label; the layout graph keeps the labels of each edge as z[] under {@link #L}.
 */
public class z {

  /**
   * Providers register and read the label places under this exact key object.
   */
  public static final Object L = "B.G.z.L";

  /**
   * Mutable: A moves a label in place, so every holder of it sees the move.
   */
  private double x, y;

  public z(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /** Moves the label to (x, y). */
  public void A(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double E() {
    return x;
  }

  public double H() {
    return y;
  }
}
