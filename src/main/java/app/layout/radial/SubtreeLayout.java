package app.layout.radial;

import app.geom.Interval;
import graph.base.Edge;
import graph.base.ItemList;
import graph.base.Node;
import layout.edge.Graph;
import layout.geom.Point;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The drawing of a subtree while its parent places it: node boxes, edge paths, routes and bars,
 * in coordinates where the layout's root was first centered at the origin. Placing and moving
 * shift all of it; {@link #flush()} writes it into the graph. In the unrotated frame children
 * hang below their parent (y grows downward) and rows grow to the right.
 */
public class SubtreeLayout {
  final RotatableLayout owner;
  private final Graph graph;
  private final Node root;
  /** center x, center y, width, height per node */
  private final Map<Node, double[]> boxes = new LinkedHashMap<>();
  /** fixed paths (all points, absolute in this frame) of edges laid out below */
  private final Map<Edge, List<Point>> paths = new LinkedHashMap<>();
  private final Set<Routing.Line> lines = new LinkedHashSet<>();
  private final List<Interval> bars = new ArrayList<>();
  /**
   * The bounds start inverted, so the first include sets both ends.
   */
  private double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
  private double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
  private Point connector;
  private Routing.Style style;

  /** The box of node alone, centered at the origin. */
  SubtreeLayout(RotatableLayout owner, Graph graph, Node node) {
    this.owner = owner;
    this.graph = graph;
    this.root = node;
    double w = graph.getWidth(node), h = graph.getHeight(node);
    boxes.put(node, new double[] {0, 0, w, h});
    include(-w / 2, -h / 2);
    include(w / 2, h / 2);
  }

  /** A copy of other (its routes turned into fixed paths) for another owner. */
  SubtreeLayout(RotatableLayout owner, SubtreeLayout other) {
    this.owner = owner;
    this.graph = other.graph;
    this.root = other.root;
    for (Map.Entry<Node, double[]> en : other.boxes.entrySet()) {
      boxes.put(en.getKey(), en.getValue().clone());
    }
    for (Map.Entry<Edge, List<Point>> en : other.paths.entrySet()) {
      paths.put(en.getKey(), copy(en.getValue()));
    }
    // A line's points replace a fixed path of the same edge, and they are frozen, so rerouting the
    // other layout no longer changes this copy.
    for (Routing.Line line : other.lines) {
      paths.put(line.getEdge(), copy(line.getPoints()));
    }
    for (Interval bar : other.bars) {
      bars.add(new Interval(bar.getMin(), bar.getMax(), bar.getValue()));
    }
    minX = other.minX;
    minY = other.minY;
    maxX = other.maxX;
    maxY = other.maxY;
    connector = other.connector == null ? null : new Point(other.connector.x, other.connector.y);
    // The style is shared, not copied.
    style = other.style;
  }

  private static List<Point> copy(List<Point> pts) {
    List<Point> l = new ArrayList<>(pts.size());
    for (Point p : pts) l.add(new Point(p.x, p.y));
    return l;
  }

  private void include(double x, double y) {
    minX = Math.min(minX, x);
    maxX = Math.max(maxX, x);
    minY = Math.min(minY, y);
    maxY = Math.max(maxY, y);
  }

  private void include(SubtreeLayout o) {
    include(o.minX, o.minY);
    include(o.maxX, o.maxY);
  }

  double getRootWidth() {
    return boxes.get(root)[2];
  }

  double getRootHeight() {
    return boxes.get(root)[3];
  }

  Point getConnector() {
    return connector;
  }

  Routing.Style getStyle() {
    return style;
  }

  void setStyle(Routing.Style style) {
    this.style = style;
  }

  // ---- bounds
  public double getMinX() { return minX; }
  public double getMaxX() { return maxX; }
  public double getMinY() { return minY; }
  public double getMaxY() { return maxY; }
  public double getCenterX() { return (minX + maxX) / 2; }
  public double getCenterY() { return (minY + maxY) / 2; }
  public double getHeight() { return maxY - minY; }
  /** The center of the root node. */
  public double getAnchorX() { return boxes.get(root)[0]; }
  public double getAnchorY() { return boxes.get(root)[1]; }

  /** A side of the bounds: 0 top, 1 right, 2 bottom, 3 left. */
  public Interval getBorder(int side) {
    switch (side) {
      case 0: return new Interval(minX, maxX, minY);
      case 1: return new Interval(minY, maxY, maxX);
      case 2: return new Interval(minX, maxX, maxY);
      default: return new Interval(minY, maxY, minX);
    }
  }

  // ---- moving
  public void moveHorizontally(double dx) {
    move(dx, 0);
  }

  public void moveVertically(double dy) {
    move(0, dy);
  }

  private void move(double dx, double dy) {
    for (double[] b : boxes.values()) {
      b[0] += dx;
      b[1] += dy;
    }
    // Lines are moved by shifting their current points; reroute recomputes them from the boxes
    // instead.
    for (List<Point> path : paths.values()) shift(path, dx, dy);
    for (Routing.Line line : lines) shift(line.getPoints(), dx, dy);
    for (Interval bar : bars) {
      // Bars are horizontal: span in x, value in y.
      bar.set(bar.getMin() + dx, bar.getMax() + dx, bar.getValue() + dy);
    }
    if (connector != null) {
      connector.x += dx;
      connector.y += dy;
    }
    minX += dx;
    maxX += dx;
    minY += dy;
    maxY += dy;
  }

  private static void shift(List<Point> pts, double dx, double dy) {
    for (Point p : pts) {
      p.x += dx;
      p.y += dy;
    }
  }

  /**
   * Moves what hangs below the root along the rows by dx, the root staying where it is: each path
   * from the root keeps its start and runs along the root's row to where it started before.
   */
  void moveBelowRoot(double dx) {
    // The root box is saved before the move and put back afterwards, so only the content below the
    // root moves.
    double[] r = boxes.get(root).clone();
    move(dx, 0);
    boxes.put(root, r);
    // Bounds are only widened, so they cover both the old root and the moved content.
    include(r[0] - r[2] / 2, r[1] - r[3] / 2);
    include(r[0] + r[2] / 2, r[1] + r[3] / 2);
    for (Map.Entry<Edge, List<Point>> en : paths.entrySet()) {
      List<Point> path = en.getValue();
      // E.g. root at x 0 and dx 30: path (0,0),(0,40) is moved to (30,0),(30,40), then becomes
      // (0,0),(30,0),(30,40). If the second point is on the root's row, only the start moves back.
      if (en.getKey().source() == root && path.size() > 1) {
        Point p = path.get(0);
        if (path.get(1).y != p.y) path.add(1, new Point(p.x, p.y));
        p.x -= dx;
      }
    }
    for (Routing.Line line : lines) {
      List<Point> path = line.getPoints();
      if (line.getEdge().source() == root && path.size() > 1) {
        Point p = path.get(0);
        if (path.get(1).y != p.y) path.add(1, new Point(p.x, p.y));
        p.x -= dx;
      }
    }
  }

  /**
   * How far the nodes below the root must move back along the rows to lie gap before every node
   * of other below its root; 0 where they do or either has none.
   */
  double overlapBefore(SubtreeLayout other, double gap) {
    double max = -Double.MAX_VALUE, min = Double.MAX_VALUE;
    for (Map.Entry<Node, double[]> en : boxes.entrySet()) {
      // The root is left out on both sides, and only right edges here and left edges of other are
      // compared.
      if (en.getKey() != root) max = Math.max(max, en.getValue()[0] + en.getValue()[2] / 2);
    }
    for (Map.Entry<Node, double[]> en : other.boxes.entrySet()) {
      if (en.getKey() != other.root) min = Math.min(min, en.getValue()[0] - en.getValue()[2] / 2);
    }
    // E.g. right edge 100, gap 10, left edge 105 give 5; if either layout has no node below its
    // root, the result is clamped to 0.
    return Math.max(0, max + gap - min);
  }

  /** Moves back along the rows by d. */
  public void setPosition(double d) {
    moveHorizontally(-d);
  }

  // ---- placing against intervals
  /** Puts the top gap below the line. */
  public void placeAgainst(Interval line, double gap) {
    // E.g. line at 50, gap 10, top at 20: moves down by 40.
    moveVertically(line.getValue() + gap - minY);
  }

  /** Puts the bottom gap above the line. */
  public void placeAround(Interval line, double gap) {
    moveVertically(line.getValue() - gap - maxY);
  }

  /** Puts the left side gap after the line. */
  public void placeAfter(Interval line, double gap) {
    moveHorizontally(line.getValue() + gap - minX);
  }

  /** Puts the right side gap before the line. */
  public void placeBefore(Interval line, double gap) {
    moveHorizontally(line.getValue() - gap - maxX);
  }

  /** Sets the layout on the line: its bottom on it. */
  public void alignTop(Interval line) {
    moveVertically(line.getValue() - maxY);
  }

  /** Hangs the layout from the line: its top on it. */
  public void alignBottom(Interval line) {
    moveVertically(line.getValue() - minY);
  }

  /**
   * Pushes the line past the right side; the line then spans the rows of the layout too, so that
   * whatever is placed after the line in those rows clears the layout.
   */
  public void extendAfter(Interval line) {
    // Only this method widens the line's span; the other extend methods keep it.
    line.set(Math.min(line.getMin(), minY), Math.max(line.getMax(), maxY),
        Math.max(line.getValue(), maxX));
  }

  /** Pushes the line before the left side. */
  public void extendBefore(Interval line) {
    line.set(line.getMin(), line.getMax(), Math.min(line.getValue(), minX));
  }

  /** Pushes the line below the bottom. */
  public void extendBehind(Interval line) {
    line.set(line.getMin(), line.getMax(), Math.max(line.getValue(), maxY));
  }

  /** Widens the bounds to the horizontal segment. */
  public void setExtent(Interval extent) {
    // Bounds only grow; a smaller extent changes nothing.
    include(extent.getMin(), extent.getValue());
    include(extent.getMax(), extent.getValue());
  }

  /** The point where the edge from the parent joins this layout. */
  public void setConnector(Point p) {
    // Copied, so later changes to p do not move the connector.
    connector = new Point(p.x, p.y);
  }

  // ---- contents
  /** Takes over the nodes, paths, routes and bars of other as they lie now. */
  public void add(SubtreeLayout other) {
    // Adding itself would otherwise append to bars while iterating them.
    if (other == this) {
      return;
    }
    for (Map.Entry<Node, double[]> en : other.boxes.entrySet()) {
      boxes.put(en.getKey(), en.getValue().clone());
    }
    for (Map.Entry<Edge, List<Point>> en : other.paths.entrySet()) {
      paths.put(en.getKey(), copy(en.getValue()));
    }
    // Lines are shared, not copied as nodes and paths are, so moving either layout shifts the same
    // points.
    lines.addAll(other.lines);
    for (Interval bar : other.bars) {
      bars.add(new Interval(bar.getMin(), bar.getMax(), bar.getValue()));
    }
    include(other);
  }

  /** Adds routes ({@link Routing.Line}s). */
  public void addAll(List routes) {
    for (Object o : routes) {
      Routing.Line line = (Routing.Line) o;
      lines.add(line);
      // Bounds take the points as they are now, so the line must be routed before it is added.
      for (Point p : line.getPoints()) include(p.x, p.y);
    }
  }

  /** A horizontal bar that joins routes. */
  public void addBar(Interval bar) {
    bars.add(new Interval(bar.getMin(), bar.getMax(), bar.getValue()));
    include(bar.getMin(), bar.getValue());
    include(bar.getMax(), bar.getValue());
  }

  /** Hands the layout to its owner as placed, to be part of the owner's result. */
  public void commit() {
    owner.commit(this);
  }

  /** Writes node centers and edge paths, as they lie now, into the graph. */
  public void flush() {
    for (Map.Entry<Node, double[]> en : boxes.entrySet()) {
      double[] b = en.getValue();
      graph.setPosition(en.getKey(), b[0], b[1]);
    }
    for (Map.Entry<Edge, List<Point>> en : paths.entrySet()) writePath(en.getKey(), en.getValue());
    for (Routing.Line line : lines) writePath(line.getEdge(), line.getPoints());
  }

  private void writePath(Edge e, List<Point> pts) {
    // Paths whose end nodes are not both in this layout, or with fewer than two points, are not
    // written.
    if (pts.size() < 2 || !boxes.containsKey(e.source()) || !boxes.containsKey(e.target())) {
      return;
    }
    List<Point> l = pts;
    double[] s = boxes.get(e.source());
    double[] t = boxes.get(e.target());
    Point a = l.get(0), z = l.get(l.size() - 1);
    // End points are written relative to their node centers; bends stay absolute.
    graph.setSourcePoint(e, new Point(a.x - s[0], a.y - s[1]));
    graph.setTargetPoint(e, new Point(z.x - t[0], z.y - t[1]));
    ItemList bends = new ItemList();
    for (int i = 1; i < l.size() - 1; i++) bends.add(new Point(l.get(i).x, l.get(i).y));
    graph.setPoints(e, bends);
  }

  /** A snapshot of the layout. */
  public TreeLayouter.Outline toOutline() {
    // The copy has no owner, so commit would fail on it; toLayout gives a copy with an owner.
    return new TreeLayouter.Outline(new SubtreeLayout(null, this));
  }
}
