package app.layout.orthogonal;

import graph.base.Edge;
import layout.edge.Graph;
import layout.geom.Point;

/**
 * Places the ends (ports) of the edges of an orthogonal drawing on their nodes.
 */
public abstract class PortRouter {

  /** Whether the ports lie on the border of the node, on the side the edge leaves to. */
  protected abstract boolean isUseSides();

  /** The side (0 north, 1 east, 2 south, 3 west) the first edge leaves to; -1 for any. */
  public abstract int getPreferredSide();

  /**
   * Places the ports of e, given the first point after its source and the last point before
   * its target (the path runs orthogonally through them).
   */
  public void placePorts(Graph g, Edge e, Point afterSource, Point beforeTarget) {
    g.setSourcePoint(e, port(g, e.source(), afterSource));
    g.setTargetPoint(e, port(g, e.target(), beforeTarget));
  }

  /** The port of node v toward point p, as an offset from v's center. */
  private Point port(Graph g, graph.base.Node v, Point p) {
    // Without sides, every port is the node's center.
    if (!isUseSides()) {
      return new Point(0, 0);
    }
    double dx = p.x - g.getCenterX(v);
    double dy = p.y - g.getCenterY(v);
    // A tie goes to the east or west side. Example: for a 40 by 20 node and p 30 right and 5 down
    // of the center, the port is (20, 0). If p is the center, the port is (0, 0).
    if (Math.abs(dx) >= Math.abs(dy)) {
      return new Point(Math.signum(dx) * g.getWidth(v) / 2, 0);
    }
    return new Point(0, Math.signum(dy) * g.getHeight(v) / 2);
  }
}
