package B.I;

import app.edit.edge.EdgeLayout;

/** Edge kinds, as the arrow at an edge's target: M undirected (no arrow), O directed. */
public final class JA {
  public static final EdgeLayout.Arrow M = EdgeLayout.Arrow.NONE;
  public static final EdgeLayout.Arrow O = EdgeLayout.Arrow.STANDARD;

  /**
   * Private constructor: the class is only a holder of the two constants.
   */
  private JA() {
  }
}
