package app.layout.sifting;

/**
 * The data of a same-layer edge: whether it is routed on the side of the previous layer
 * (reversed) rather than on the side of the next one.
 */
public class EdgeInfo {
  /**
   * False by default, so the edge is routed on the side of the next layer until set.
   */
  boolean reversed;

  public boolean isReversed() {
    return reversed;
  }
}
