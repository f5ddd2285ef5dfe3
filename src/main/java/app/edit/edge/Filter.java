package app.edit.edge;

/**
 * Drops the bends of an edge layout that do not bend it: a bend on the straight line through
 * the points before and after it (ports count as points).
 */
public final class Filter {
  private Filter() {
  }

  /**
   * Tests each bend b against the last kept point p and the next point n with the cross product of
   * (b - p) and (n - p). For p = (0,0), b = (1,1), n = (2,2) this is 1*2 - 1*2 = 0, so b is
   * removed.
   */
  public static void cleanUp(EdgeLayout el) {
    NodeRealizer s = el.getSourceRealizer(), t = el.getTargetRealizer();
    double px = el.getSourcePort().screenX(s), py = el.getSourcePort().screenY(s);
    for (int i = 0; i < el.bendCount(); i++) {
      Node b = el.getBend(i);
      double nx, ny;
      if (i + 1 < el.bendCount()) {
        nx = el.getBend(i + 1).getX();
        ny = el.getBend(i + 1).getY();
      } else {
        nx = el.getTargetPort().screenX(t);
        ny = el.getTargetPort().screenY(t);
      }
      double cross = (b.getX() - px) * (ny - py) - (b.getY() - py) * (nx - px);
      // The tolerance is absolute, on an area in screen units squared. A bend that lies on p also
      // gives 0 and is removed.
      if (Math.abs(cross) < 1e-6) {
        el.removeBend(b);
        // Steps back so that the same index is tested again, now holding the next bend, against
        // the same p.
        i--;
      } else {
        // Only kept bends become the previous point.
        px = b.getX();
        py = b.getY();
      }
    }
  }
}
