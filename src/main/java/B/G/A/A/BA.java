package B.G.A.A;

/**
 * The progress of a run of the spring embedder {@link w}.
 */
public class BA {
  /**
   * Set by w to it/n before each iteration, so it reaches (n-1)/n, never 1.
   */
  double progress;

  /** The part of the iterations done, from 0 to 1. */
  public double I() {
    return progress;
  }
}
