package app.edit.edge;

import graph.base.ListCell;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the path of an edge layout: a polyline from the source port through the bends to the
 * target port (open, closed or as a self loop), or a given flattened path, clipped where it
 * leaves the source node and enters the target node. The result goes into the given path, which
 * becomes the layout's path; src and tgt get the end points. The returned bits tell which ends
 * were clipped: 1 the source, 2 the target.
 */
public final class PathRouter {
  private PathRouter() {
  }

  public static byte routeOpen(EdgeLayout shape, GeneralPath path, Point2D src, Point2D tgt) {
    return finish(shape, corners(shape), path, src, tgt, false);
  }

  /** The polyline closed back to its start. */
  public static byte routeClosed(EdgeLayout shape, GeneralPath path, Point2D src, Point2D tgt) {
    return finish(shape, corners(shape), path, src, tgt, true);
  }

  /** A self loop: a curve from the source port around the bends back to the target port. */
  public static byte routeLoop(EdgeLayout shape, GeneralPath path, Point2D src, Point2D tgt) {
    List<double[]> c = corners(shape);
    GeneralPath curve = new GeneralPath();
    // There are always at least two corners, the two ports, so both gets hold.
    double[] s = c.get(0), t = c.get(c.size() - 1);
    curve.moveTo(s[0], s[1]);
    // With exactly one bend, the loop is two cubics: out to the left of the bend and back from its
    // right. Here w is half the horizontal port gap plus 10, and at least 10. Ports 40 apart give
    // w = 30.
    if (c.size() == 3) {
      double[] m = c.get(1);
      double w = Math.max(10, Math.abs(t[0] - s[0]) / 2 + 10);
      curve.curveTo(m[0] - w, m[1], m[0] - w, m[1], m[0], m[1]);
      curve.curveTo(m[0] + w, m[1], m[0] + w, m[1], t[0], t[1]);
    } else {
      for (int i = 1; i < c.size(); i++) curve.lineTo(c.get(i)[0], c.get(i)[1]);
    }
    // The curve is flattened into points before it is clipped.
    return finish(shape, points(curve), path, src, tgt, false);
  }

  /** Clips the flattened path in into out. */
  public static byte routeFlattened(EdgeLayout shape, GeneralPath in, GeneralPath out, Point2D src, Point2D tgt) {
    return finish(shape, points(in), out, src, tgt, false);
  }

  // source port, bends, target port
  static List<double[]> corners(EdgeLayout shape) {
    List<double[]> l = new ArrayList<>();
    NodeRealizer rs = shape.getSourceRealizer(), rt = shape.getTargetRealizer();
    l.add(new double[] {shape.getSourcePort().screenX(rs), shape.getSourcePort().screenY(rs)});
    for (ListCell c = shape.points.firstCell(); c != null; c = c.next()) {
      Node b = (Node) c.getItem();
      l.add(new double[] {b.getX(), b.getY()});
    }
    l.add(new double[] {shape.getTargetPort().screenX(rt), shape.getTargetPort().screenY(rt)});
    return l;
  }

  static List<double[]> points(GeneralPath p) {
    List<double[]> l = new ArrayList<>();
    double[] c = new double[6];
    // The flattening iterator with flatness 0.5 yields only move, line and close segments, so c[0]
    // and c[1] hold each point. A close adds no point.
    for (PathIterator it = p.getPathIterator(null, 0.5); !it.isDone(); it.next()) {
      if (it.currentSegment(c) != PathIterator.SEG_CLOSE) l.add(new double[] {c[0], c[1]});
    }
    return l;
  }

  /**
   * pts must hold at least one point, because get(0) is read unguarded.
   */
  private static byte finish(EdgeLayout shape, List<double[]> pts, GeneralPath out, Point2D src, Point2D tgt, boolean closed) {
    byte clipped = 0;
    NodeRealizer rs = shape.getSourceRealizer(), rt = shape.getTargetRealizer();
    Point2D.Double hit = new Point2D.Double();
    int n = pts.size();
    // the first point outside the source node: the path starts where it crosses the border
    int i = 0;
    while (i < n - 1 && rs.contains(pts.get(i)[0], pts.get(i)[1])) i++;
    double[] start = pts.get(0);
    int from = 1;
    // The start is clipped only if a leading point lies inside and the segment to the first
    // outside point meets the border. Otherwise the path starts at pts[0] and keeps every point.
    if (i > 0 && rs.intersects(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1], hit)) {
      start = new double[] {hit.x, hit.y};
      from = i;
      clipped |= 1;
    }
    // the last point outside the target node: the path ends where it crosses the border
    int j = n - 1;
    while (j > 0 && rt.contains(pts.get(j)[0], pts.get(j)[1])) j--;
    double[] end = pts.get(n - 1);
    // Unclipped, the interior points 1 to n - 2 lie between start and end. For example, with 4
    // points and points 0 and 1 inside the source, start is the border hit on segment 1 to 2, and
    // from = 2.
    int to = n - 2;
    if (j < n - 1 && rt.intersects(pts.get(j + 1)[0], pts.get(j + 1)[1], pts.get(j)[0], pts.get(j)[1], hit)) {
      end = new double[] {hit.x, hit.y};
      to = j;
      clipped |= 2;
    }
    // out is reused and becomes the shape's path below.
    out.reset();
    out.moveTo(start[0], start[1]);
    for (int k = from; k <= to; k++) out.lineTo(pts.get(k)[0], pts.get(k)[1]);
    out.lineTo(end[0], end[1]);
    if (closed) out.closePath();
    src.setLocation(start[0], start[1]);
    tgt.setLocation(end[0], end[1]);
    shape.setPath(out);
    return clipped;
  }
}
