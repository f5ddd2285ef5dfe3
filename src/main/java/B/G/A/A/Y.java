package B.G.A.A;

/**
 * The force a node force computes for one node.
 */
public class Y extends E {
  /** The length of the force. */
  public double E() {
    // 0 when u leaves the node inside its tolerance.
    return Math.sqrt(x * x + y * y);
  }
}
