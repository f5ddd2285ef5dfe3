package B.G.A.A;

/**
 * The cooling of the spring embedder: the temperature starts at the start factor times the
 * limit's start temperature and falls with the given exponent of the remaining run.
 */
public class b {
  double start = 1;
  /**
   * Exponent 1 cools linearly; larger exponents cool faster early in the run.
   */
  double exponent = 1;

  public void A(double start) {
    this.start = start;
  }

  public void E(double exponent) {
    this.exponent = exponent;
  }
}
