package app.edit.edge;

/**
 * Keeps the end segment of an edge axis-parallel when one of its ends moves: the bend next to the
 * moved end takes over the end's x (vertical segment) or y (horizontal segment).
 */
public final class OptionTarget {
  private OptionTarget() {
  }

  /** The end (source end with source set) of el moved to (x, y). */
  public static void adjust(Diagram view, EdgeLayout el, double x, double y, boolean source) {
    // The bend next to the moved end is the first bend for the source and the last for the target.
    int n = el.bendCount();
    // With no bends the edge is one straight segment, so there is nothing to realign.
    if (n == 0) return;
    Node b = el.getBend(source ? 0 : n - 1);
    // The axis with the smaller gap is the one to close. For example, bend (10, 50) and end (12,
    // 0) give 2 < 50, so the bend moves to (12, 50). A tie moves y.
    if (Math.abs(b.getX() - x) < Math.abs(b.getY() - y)) b.setPosition(x, b.getY());
    else b.setPosition(b.getX(), y);
    if (view != null) view.repaint();
  }

  /** The port of the end (source end with source set) of el is now at (x, y). */
  public static void updatePort(Diagram view, EdgeLayout el, double x, double y, boolean source) {
    adjust(view, el, x, y, source);
  }
}
