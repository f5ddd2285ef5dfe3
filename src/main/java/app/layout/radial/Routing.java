package app.layout.radial;

import graph.base.Edge;
import layout.geom.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Orthogonal routes of the edges from a parent to its children.
 */
public class Routing {

  /** A point that several routes pass through, which bundles them. */
  public static class Anchor {
    final Point point;

    public Anchor(Point point) {
      this.point = point;
    }
  }

  /**
   * The route of one edge: from the center of the parent, through the anchor if there is one,
   * to the child. Where the child sits below the route it is entered at the top of its root
   * node (lower side), where above at the bottom (upper side); otherwise the child's style says
   * from where, or the route ends at the center. The numbers given with the sides count the
   * turns: 0 runs straight, more turns once.
   */
  public static class Line {
    /**
     * NONE forces no side: build and end then fall back to the orientation of the child's style
     * for segment 1.
     */
    private static final int NONE = 0, UPPER = 1, LOWER = 2;

    private final Edge edge;
    private final SubtreeLayout source;
    private final SubtreeLayout target;
    private Anchor anchor;
    private int targetSide = NONE;
    /**
     * Starts at 1, so the turn point is built unless a side setter passes 0.
     */
    private int targetTurns = 1;
    private int sourceTurns = 0;
    private boolean orthogonal;
    private final List<Point> points = new ArrayList<>();

    Line(Edge edge, SubtreeLayout source, SubtreeLayout target) {
      this.edge = edge;
      this.source = source;
      this.target = target;
    }

    Edge getEdge() {
      return edge;
    }

    SubtreeLayout getTarget() {
      return target;
    }

    /** The points of the last routing. */
    List<Point> getPoints() {
      return points;
    }

    public void setAnchor(Anchor anchor) {
      this.anchor = anchor;
    }

    public void setUpperSide(int turns) {
      targetSide = UPPER;
      targetTurns = turns;
    }

    public void setLowerSide(int turns) {
      targetSide = LOWER;
      targetTurns = turns;
    }

    public void setSourceSide(int turns) {
      sourceTurns = turns;
    }

    /** The i-th point from the anchor on, were the child entered from below. */
    public Point getUpperPoint(int i) {
      // The tail is rebuilt on each call: 0 is the anchor (or start), 1 the connector or turn, 2
      // the end; any other i throws.
      return tail(UPPER, true).get(i);
    }

    /** The i-th point from the anchor on, were the child entered from above. */
    public Point getLowerPoint(int i) {
      return tail(LOWER, true).get(i);
    }

    public void route() {
      orthogonal = false;
      build();
    }

    /** Routes with axis-parallel segments only. */
    public void routeOrthogonal() {
      orthogonal = true;
      build();
    }

    /** Routes again the way it was routed last (after the parent moved). */
    void reroute() {
      // Keeps the orthogonal choice of the last route or routeOrthogonal call; before either,
      // routes as route does.
      build();
    }

    /** The last point of the route. */
    public Point getEnd() {
      // Throws before the first routing, since points is then empty.
      return points.get(points.size() - 1);
    }

    private Point start() {
      return new Point(source.getAnchorX(), source.getAnchorY());
    }

    /** The route from the anchor (or the start) to the child. */
    private List<Point> tail(int side, boolean withTurn) {
      // The anchor point is copied, so shifting this route's points never moves the anchor other
      // routes share.
      Point from = anchor != null ? new Point(anchor.point.x, anchor.point.y) : start();
      Point end = end(side);
      List<Point> l = new ArrayList<>();
      l.add(from);
      if (withTurn) {
        Point c = target.getConnector();
        // A connector set on the child replaces the computed turn.
        l.add(c != null ? new Point(c.x, c.y) : turn(from, end, side));
      }
      l.add(end);
      return l;
    }

    /** Whether the route enters the child at its left or right side. */
    private boolean sideways(int side) {
      Style st = target.getStyle();
      // The style only counts when no side is forced.
      int o = side != NONE || st == null ? Style.NONE : st.orientation(1);
      return o == Style.LEFT || o == Style.RIGHT;
    }

    private Point turn(Point from, Point end, int side) {
      // Sideways entries run vertically first, others horizontally first; e.g. from (0,0) to end
      // (10,20) turns at (10,0).
      return sideways(side) ? new Point(from.x, end.y) : new Point(end.x, from.y);
    }

    private Point end(int side) {
      double x = target.getAnchorX(), y = target.getAnchorY();
      double w = target.getRootWidth() / 2, h = target.getRootHeight() / 2;
      // y grows downward, so LOWER enters at the top edge; e.g. center y 50 and height 20 give y
      // 40.
      if (side == LOWER) return new Point(x, y - h);
      if (side == UPPER) return new Point(x, y + h);
      Style st = target.getStyle();
      switch (st == null ? Style.NONE : st.orientation(1)) {
        case Style.DOWN: return new Point(x, y - h);
        case Style.UP: return new Point(x, y + h);
        case Style.RIGHT: return new Point(x - w, y);
        case Style.LEFT: return new Point(x + w, y);
        // Without a style, or with orientation NONE, the route ends at the root's center.
        default: return new Point(x, y);
      }
    }

    private void build() {
      int side = targetSide;
      // Style DOWN or UP is handled as a forced side; LEFT and RIGHT keep NONE, and end reads the
      // style again.
      if (side == NONE && target.getStyle() != null) {
        int o = target.getStyle().orientation(1);
        side = o == Style.DOWN ? LOWER : o == Style.UP ? UPPER : NONE;
      }
      // Orthogonal routing always takes the turn point, even with 0 target turns.
      List<Point> tail = tail(side, targetTurns > 0 || orthogonal);
      // The list is cleared in place because SubtreeLayout keeps and shifts this same list.
      points.clear();
      Point start = start();
      points.add(start);
      if (anchor != null) {
        Point a = tail.get(0);
        // With an anchor, the route first runs along the start's row to below the anchor.
        if (sourceTurns > 0 || orthogonal) {
          add(new Point(a.x, start.y));
        }
      }
      for (Point p : tail) add(p);
    }

    private void add(Point p) {
      Point last = points.get(points.size() - 1);
      // Exact repeats of the last point are dropped, so a turn that coincides with the end adds no
      // zero-length segment.
      if (last.x != p.x || last.y != p.y) points.add(p);
    }
  }

  /**
   * How the edge into a node runs: per segment an orientation and flags.
   */
  public static class Style {
    static final int NONE = 0, UP = 1, RIGHT = 2, DOWN = 3, LEFT = 4;
    static final int LEFTWARD = 1, RIGHTWARD = 2, DOWNWARD = 4, SHARED = 8;

    /**
     * Two segments by default; ensure grows both arrays together so a valid index for one is valid
     * for the other.
     */
    private int[] orientations = new int[2];
    private int[] flags = new int[2];

    Style() {
    }

    private void ensure(int seg) {
      if (seg >= flags.length) {
        flags = java.util.Arrays.copyOf(flags, seg + 1);
        orientations = java.util.Arrays.copyOf(orientations, seg + 1);
      }
    }

    private void flag(int seg, int f, boolean on) {
      ensure(seg);
      flags[seg] = on ? flags[seg] | f : flags[seg] & ~f;
    }

    private void orient(int seg, int o) {
      ensure(seg);
      orientations[seg] = o;
    }

    int orientation(int seg) {
      // Segments never set read as NONE instead of throwing.
      return seg < orientations.length ? orientations[seg] : NONE;
    }

    public void setLeftward(int seg, boolean on) { flag(seg, LEFTWARD, on); }
    public void setRightward(int seg, boolean on) { flag(seg, RIGHTWARD, on); }
    public void setDownward(int seg, boolean on) { flag(seg, DOWNWARD, on); }
    public void setShared(int seg, boolean on) { flag(seg, SHARED, on); }

    public void orientUp(int seg) { orient(seg, UP); }
    public void orientDown(int seg) { orient(seg, DOWN); }
    public void orientLeft(int seg) { orient(seg, LEFT); }
    public void orientRight(int seg) { orient(seg, RIGHT); }
  }
}
