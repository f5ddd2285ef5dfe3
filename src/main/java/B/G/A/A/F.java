package B.G.A.A;

import graph.base.Node;

/**
 * A request for the force on one node.
 */
public class F {
  /**
   * u reads the node's position through ctx.B(node).
   */
  final o ctx;
  final Node node;

  F(o ctx, Node node) {
    this.ctx = ctx;
    this.node = node;
  }

  /** The node the force acts on. */
  public Node M() {
    return node;
  }
}
