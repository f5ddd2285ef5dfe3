package B.G.A.A;

/**
 * A force vector.
 */
public class E {
  /**
   * Plain fields: u overwrites both on every call.
   */
  public double x;
  public double y;
}
