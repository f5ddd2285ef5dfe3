package B.G.A.A;

/**
 * A hook of the spring embedder {@link w}, called with the run's context.
 */
public interface q {
  /**
   * w calls hooks over a copy of its lists, so a hook may add or remove hooks.
   */
  void A(BA ba, o ctx);
}
