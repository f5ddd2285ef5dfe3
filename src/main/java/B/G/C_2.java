package B.G;

/**
 * Edge label model: a label sits beside its segment, at this distance from the segment's middle.
 */
public class C_2 {

  /**
   * The distance from the segment's middle to the first label; each further label is one more
   * distance away.
   */
  private final double distance;

  public C_2() {
    // Without a given distance, the first label sits 10 units from the middle.
    this(10);
  }

  public C_2(double distance) {
    this.distance = distance;
  }

  public double A() {
    return distance;
  }
}
