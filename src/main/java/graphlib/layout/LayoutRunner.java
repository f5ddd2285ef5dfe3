package graphlib.layout;

import graph.base.EdgeCursor;
import graph.base.Node;
import graph.base.NodeCursor;
import layout.edge.Graph;
import layout.edge.Layouter;
import layout.edge.PolylineLayout;
import layout.geom.Point;

/**
 * Runs a layouter in an orientation: the layouter lays out top to bottom, and the runner turns
 * the drawing so that the result runs {@link #TOP_TO_BOTTOM}, {@link #LEFT_TO_RIGHT},
 * {@link #BOTTOM_TO_TOP} or {@link #RIGHT_TO_LEFT}.
 */
public class LayoutRunner {
  public static final byte TOP_TO_BOTTOM = 0;
  public static final byte LEFT_TO_RIGHT = 1;
  public static final byte BOTTOM_TO_TOP = 2;
  public static final byte RIGHT_TO_LEFT = 3;

  /**
   * Any value other than the four named ones is turned like RIGHT_TO_LEFT, because map falls to
   * its default branch.
   */
  private final byte orientation;
  private Layouter layouter;

  public LayoutRunner(byte orientation) {
    this.orientation = orientation;
  }

  public void setLayouter(Layouter layouter) {
    this.layouter = layouter;
  }

  public void run(Graph graph) {
    // The in and out turns are inverses, so the graph returns to the caller's frame. setLayouter
    // must have been called first.
    turn(graph, true);
    layouter.doLayout(graph);
    turn(graph, false);
  }

  /** Turns the drawing into the frame of the layouter (in) or back out of it. */
  private void turn(Graph graph, boolean in) {
    // TOP_TO_BOTTOM is already the layouter's frame.
    if (orientation == TOP_TO_BOTTOM) return;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      Point c = map(graph.getCenterX(v), graph.getCenterY(v), in);
      // A quarter turn swaps width and height. The swap undoes itself, so in and out do the same.
      // A flip keeps the size.
      if (orientation != BOTTOM_TO_TOP) graph.setSize(v, graph.getHeight(v), graph.getWidth(v));
      graph.setPosition(v, c.x, c.y);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      PolylineLayout pl = graph.getEdgeLayout(ec.edge());
      for (int i = 0; i < pl.pointCount(); i++) {
        Point p = map(pl.getPoint(i).x, pl.getPoint(i).y, in);
        pl.setPoint(i, p.x, p.y);
      }
      // The end points turn with the bends so that every part of the route stays in one frame.
      pl.setSourcePoint(map(pl.getSourcePoint().x, pl.getSourcePoint().y, in));
      pl.setTargetPoint(map(pl.getTargetPoint().x, pl.getTargetPoint().y, in));
    }
  }

  /** The result direction is the layouter's downward direction turned: (x, y) of the layouter is shown at map(x, y, false). */
  private Point map(double x, double y, boolean in) {
    switch (orientation) {
      // Flipping y is its own inverse, so in and out are the same.
      case BOTTOM_TO_TOP: return new Point(x, -y);
      // Out is the inverse of in: (x, y) → in (-y, x) → out (x, y). The layouter's downward (0, 1)
      // comes out as (1, 0), to the right.
      case LEFT_TO_RIGHT: return in ? new Point(-y, x) : new Point(y, -x);
      // Also covers RIGHT_TO_LEFT: downward (0, 1) comes out as (-1, 0), to the left.
      default: return in ? new Point(y, -x) : new Point(-y, x);
    }
  }
}
