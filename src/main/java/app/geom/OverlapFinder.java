package app.geom;

import app.layout.EdgeInsertion;
import geom.NodeBounds;
import graph.base.ItemList;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Finds the pairs of objects whose bounding boxes overlap (share inner points): boxes
 * ({@link NodeBounds}), segments ({@link ListenerList}) and label candidates
 * ({@link EdgeInsertion}). A sweep along x.
 */
public final class OverlapFinder {
  /** Told of each overlapping pair, in no particular order within the pair. */
  public interface Handler {
    void onOverlap(Object a, Object b);
  }

  private OverlapFinder() {
  }

  public static void findOverlaps(ItemList items, Handler handler) {
    Object[] objects = items.toArray();
    double[][] boxes = new double[objects.length][];
    Integer[] order = new Integer[objects.length];
    for (int i = 0; i < objects.length; i++) {
      boxes[i] = bounds(objects[i]);
      order[i] = i;
    }
    // Sorted by left edge, so each box is checked only against the boxes after it.
    Arrays.sort(order, Comparator.comparingDouble(i -> boxes[i][0]));
    for (int a = 0; a < order.length; a++) {
      double[] p = boxes[order[a]];
      for (int b = a + 1; b < order.length; b++) {
        double[] q = boxes[order[b]];
        // Later boxes start at or right of p's right edge and cannot share inner x. The exception
        // is p flat at that x, where a flat q on the same line may still overlap.
        if (q[0] >= p[2] && !(q[0] == p[0] && p[0] == p[2])) break;
        if (overlap(p, q)) handler.onOverlap(objects[order[a]], objects[order[b]]);
      }
    }
  }

  /** Inner points in common; a flat box (a straight segment) counts by its inside line. */
  private static boolean overlap(double[] p, double[] q) {
    return cover(p[0], p[2], q[0], q[2]) && cover(p[1], p[3], q[1], q[3]);
  }

  private static boolean cover(double a0, double a1, double b0, double b1) {
    // A flat range counts only when strictly inside the other range, or when both are flat at the
    // same point.
    if (a0 == a1) return a0 > b0 && a0 < b1 || b0 == b1 && a0 == b0;
    if (b0 == b1) return b0 > a0 && b0 < a1;
    // Touching ends do not count: 0..1 with 1..2 gives false, 0..2 with 1..3 gives true.
    return a0 < b1 && b0 < a1;
  }

  /** minX, minY, maxX, maxY */
  private static double[] bounds(Object o) {
    // A candidate is measured by its key box.
    if (o instanceof EdgeInsertion) o = ((EdgeInsertion) o).key();
    if (o instanceof NodeBounds) {
      NodeBounds b = (NodeBounds) o;
      return new double[] {b.x, b.y, b.x + b.width, b.y + b.height};
    }
    // Anything else must be a segment.
    ListenerList s = (ListenerList) o;
    return new double[] {Math.min(s.first().x, s.second().x), Math.min(s.first().y, s.second().y),
        Math.max(s.first().x, s.second().x), Math.max(s.first().y, s.second().y)};
  }
}
