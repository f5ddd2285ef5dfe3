package app.geom;

import geom.NodeBounds;
import layout.geom.Point;

/**
 * A line segment from its first to its second point.
 */
public class ListenerList {
  private final Point first;
  private final Point second;

  public ListenerList(Point first, Point second) {
    this.first = first;
    this.second = second;
  }

  public Point first() { return first; }
  public Point second() { return second; }

  /**
   * Whether the segment meets the inside of a box (a {@link NodeBounds}); touching the border
   * only does not count.
   */
  public boolean intersects(Object box) {
    NodeBounds b = (NodeBounds) box;
    // clip the segment's parameter range to the open box, slab by slab
    double t0 = 0, t1 = 1;
    double dx = second.x - first.x, dy = second.y - first.y;
    // One entry per border, in the order left, right, bottom, top. t = q/p is where the line
    // crosses that border.
    double[] p = {-dx, dx, -dy, dy};
    double[] q = {first.x - b.x, b.x + b.width - first.x, first.y - b.y, b.y + b.height - first.y};
    for (int i = 0; i < 4; i++) {
      if (p[i] == 0) {
        // Parallel to this border and on or outside it: no inner point is possible.
        if (q[i] <= 0) return false;
      } else {
        double t = q[i] / p[i];
        if (p[i] < 0) t0 = Math.max(t0, t); else t1 = Math.min(t1, t);
      }
    }
    // Nothing of the segment remains within the box.
    if (t0 > t1) return false;
    // the clipped part must reach strictly into the box
    double mx = first.x + dx * (t0 + t1) / 2, my = first.y + dy * (t0 + t1) / 2;
    // (0,0)-(10,0) against box x 2, y -1, size 4 by 2 clips to t 0.2..0.6; its midpoint (4,0) is
    // inside. A part along a border fails.
    return mx > b.x && mx < b.x + b.width && my > b.y && my < b.y + b.height;
  }

  public String toString() {
    return first + " - " + second;
  }
}
