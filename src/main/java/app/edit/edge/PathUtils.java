package app.edit.edge;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Path helpers of the edge shapes: rounding a polyline, and clipping a path at the end nodes
 * (through {@link PathRouter}).
 */
public final class PathUtils {
  private PathUtils() {
  }

  /** The polyline of the path with its corners rounded: quadratic curves through the segment midpoints. */
  public static GeneralPath smooth(GeneralPath path) {
    List<double[]> p = PathRouter.points(path);
    GeneralPath r = new GeneralPath();
    if (p.isEmpty()) return r;
    r.moveTo(p.get(0)[0], p.get(0)[1]);
    // Fewer than three points have no corner to round.
    if (p.size() < 3) {
      for (int i = 1; i < p.size(); i++) r.lineTo(p.get(i)[0], p.get(i)[1]);
      return r;
    }
    // Each interior point is the control point of a quadratic that ends at the midpoint to the
    // next point, and the last one ends at the final point. For (0,0), (10,0), (10,10), (20,10),
    // the curves end at (10,5) and then (20,10).
    for (int i = 1; i < p.size() - 1; i++) {
      double[] c = p.get(i), n = p.get(i + 1);
      double mx = i == p.size() - 2 ? n[0] : (c[0] + n[0]) / 2, my = i == p.size() - 2 ? n[1] : (c[1] + n[1]) / 2;
      r.quadTo(c[0], c[1], mx, my);
    }
    return r;
  }

  /** The straight polyline of the shape, clipped, into path. */
  public static byte locate(EdgeLayout shape, GeneralPath path, Point2D src, Point2D tgt) {
    return PathRouter.routeOpen(shape, path, src, tgt);
  }

  /** The flattened path in, clipped, into out. */
  public static byte locate(EdgeLayout shape, GeneralPath in, GeneralPath out, Point2D src, Point2D tgt) {
    return PathRouter.routeFlattened(shape, in, out, src, tgt);
  }
}
