/*
 * Moves, rotates or mirrors all node centres and edge points of a drawing in place. apply passes
 * every coordinate through one linear map chosen by mode: mirroring at the x axis negates y, and
 * any other mode rotates by angle about the origin. Bend points and both edge end points go
 * through the same map. translate shifts node centres and bend points only and leaves the end
 * points as they are.
 */
package layout.edge.transform;

import graph.base.EdgeCursor;
import graph.base.Node;
import graph.base.NodeCursor;
import layout.edge.Graph;
import layout.edge.PolylineLayout;
import layout.geom.Point;

/**
 * Moves, rotates or mirrors a drawing: node centers and bend points.
 */
public class GraphTransform {
  /** Rotation about the origin by the angle. */
  public static final int ROTATE = 2;
  /** Mirror at the x axis. */
  public static final int MIRROR_X = 1;

  private int mode = ROTATE;
  private double angle;

  /** The rotation angle in degrees. */
  public void setAngle(double angle) {
    this.angle = angle;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public void apply(Graph graph) {
    // Cosine and sine are computed once and shared by every point; with angle 90, c is about 0 and
    // s is 1, so (1, 0) maps to about (0, 1).
    double rad = Math.toRadians(angle);
    double c = Math.cos(rad), s = Math.sin(rad);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      double[] p = map(graph.getCenterX(v), graph.getCenterY(v), c, s);
      graph.setPosition(v, p[0], p[1]);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      PolylineLayout pl = graph.getEdgeLayout(ec.edge());
      for (int i = 0; i < pl.pointCount(); i++) {
        double[] p = map(pl.getPoint(i).getX(), pl.getPoint(i).getY(), c, s);
        pl.setPoint(i, p[0], p[1]);
      }
      Point sp = pl.getSourcePoint(), tp = pl.getTargetPoint();
      // A missing end point becomes (0, 0) instead of failing.
      double[] a = offset(sp, c, s), b = offset(tp, c, s);
      pl.setSourcePoint(new Point(a[0], a[1]));
      pl.setTargetPoint(new Point(b[0], b[1]));
    }
  }

  private double[] map(double x, double y, double c, double s) {
    // Mirroring ignores the angle; (3, 2) becomes (3, -2).
    if (mode == MIRROR_X) return new double[] {x, -y};
    return new double[] {x * c - y * s, x * s + y * c};
  }

  private double[] offset(Point p, double c, double s) {
    return p == null ? new double[] {0, 0} : map(p.getX(), p.getY(), c, s);
  }

  /** Moves the whole drawing by (dx, dy). */
  public static void translate(Graph graph, double dx, double dy) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      graph.setPosition(v, graph.getCenterX(v) + dx, graph.getCenterY(v) + dy);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      PolylineLayout pl = graph.getEdgeLayout(ec.edge());
      for (int i = 0; i < pl.pointCount(); i++) {
        pl.setPoint(i, pl.getPoint(i).getX() + dx, pl.getPoint(i).getY() + dy);
      }
    }
  }
}
