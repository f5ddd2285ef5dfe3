package app.edit.edge;

import graph.base.Edge;
import graph.base.ItemList;
import graph.base.ListCell;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Geometry and painting of one edge of a view graph: its two ports, its bends (a list of
 * {@link Node}s), its labels, and the path through them clipped at the end nodes. The path is
 * rebuilt lazily after {@link #invalidate()}.
 *
 * <p>Subclasses shape the path and bend editing through hooks. Each hook has several names that
 * the subclasses use; each name reaches the next one of its chain, and the last one of a chain
 * does the work: {@code buildPath -> drawStyle -> hitTest(Point2D, Point2D)}, {@code
 * addPointAt(x, y) -> findPointAt}, {@code addPointAt(x, y, ref, at) -> insertPoint(x, y, ref,
 * at)}, {@code insertPoint(node, ref, at) -> insertPointAt -> attachPoint}, {@code findSegment ->
 * findSegmentIndex}, {@code hitTest(x, y) -> isHit -> containsPoint}, {@code intersects ->
 * intersectsRect -> touches}, {@code expandBounds -> addToBounds}, {@code copy() -> createCopy ->
 * copy(EdgeLayout)}, {@code writeState -> writeData}, {@code readState -> readData}.</p>
 */
public class EdgeLayout {
  private static final Stroke DEFAULT_STROKE = new BasicStroke(1f);
  private static final Paint DEFAULT_OUTLINE = new Color(255, 200, 0);

  /** The bends. */
  protected final SwatchModel points = new SwatchModel();
  /** The path as painted (all three names hold the same path once it is built). */
  protected GeneralPath shapePath = new GeneralPath();
  /**
   * All three names alias one object, and setPath keeps them so. Assigning only one of them would
   * split the path.
   */
  protected GeneralPath path = shapePath;
  protected GeneralPath outline = shapePath;
  protected Rectangle2D cachedBounds;

  private EdgeView owner;
  private Port sourcePort = new Port(), targetPort = new Port();
  private final Point2D.Double sourcePoint = new Point2D.Double(), targetPoint = new Point2D.Double();
  private boolean dirty = true;
  private boolean visible = true, bendsVisible = true, curved, selected, highlighted;
  private boolean reversed;
  private Color color = Color.black;
  private Stroke stroke = DEFAULT_STROKE;
  private Arrow sourceArrow = Arrow.NONE, targetArrow = Arrow.STANDARD;
  private String name, tooltip;
  private final List<EdgeLabel> labels = new ArrayList<>();
  private final List<PortInfo> ports = new ArrayList<>();
  private EdgeRendering.Painter painter = EdgeRendering.DEFAULT_PAINTER;

  /** Arrow heads at the ends. */
  public enum Arrow { NONE, STANDARD, DIAMOND }

  public EdgeLayout() {
    sourcePort.setOwner(this);
    targetPort.setOwner(this);
  }

  /** A copy of el's look, ports, bends and labels, bound to no edge. */
  public EdgeLayout(EdgeLayout el) {
    // Ports are copied and rebound to this layout. Bends are new Nodes at the same positions, so
    // no bend is shared with el.
    sourcePort = el.sourcePort.copy();
    targetPort = el.targetPort.copy();
    sourcePort.setOwner(this);
    targetPort.setOwner(this);
    for (ListCell c = el.points.firstCell(); c != null; c = c.next()) {
      Node b = (Node) c.getItem();
      points.add(new Node(this, b.getX(), b.getY()));
    }
    visible = el.visible;
    bendsVisible = el.bendsVisible;
    curved = el.curved;
    reversed = el.reversed;
    color = el.color;
    stroke = el.stroke;
    sourceArrow = el.sourceArrow;
    targetArrow = el.targetArrow;
    name = el.name;
    tooltip = el.tooltip;
    painter = el.painter;
    // Copies each label and adopts it through addLabel. The port list, the selection and the
    // highlight are not copied.
    for (EdgeLabel l : el.labels) addLabel(new EdgeLabel(l));
  }

  // ---- copies
  public EdgeLayout copy() { return createCopy(this); }
  public EdgeLayout createCopy() { return copy(); }
  public EdgeLayout createCopy(EdgeLayout el) { return copy(el); }
  public EdgeLayout copy(EdgeLayout el) { return new EdgeLayout(el); }

  // ---- the edge
  void setOwner(EdgeView e) {
    owner = e;
    // The ends depend on the edge's nodes, so a new owner needs a new path.
    invalidate();
  }

  public Edge getEdge() { return owner; }
  public Graph getGraph() { return owner == null ? null : owner.getGraph(); }

  public Port getSourcePort() { return sourcePort; }
  public Port getTargetPort() { return targetPort; }
  public Port sourcePort() { return getSourcePort(); }
  public Port targetPort() { return getTargetPort(); }

  /**
   * Requires an owner in a graph.
   */
  public NodeRealizer getSourceRealizer() { return getGraph().getNodeRealizer(owner.source()); }
  public NodeRealizer getTargetRealizer() { return getGraph().getNodeRealizer(owner.target()); }
  public NodeRealizer getSourceNodeRealizer() { return getSourceRealizer(); }
  public NodeRealizer getTargetNodeRealizer() { return getTargetRealizer(); }
  public NodeRealizer sourceRealizer() { return getSourceRealizer(); }
  public NodeRealizer targetRealizer() { return getTargetRealizer(); }

  /** The stand-in of this layout for an edge of another graph: a copy. */
  public EdgeLayout getOpposite() { return copy(); }

  /** The realizer at the other end of the edge from r. */
  public NodeRealizer getOpposite(NodeRealizer r) {
    // For a realizer at neither end, this returns the source realizer.
    return r == getSourceRealizer() ? getTargetRealizer() : getSourceRealizer();
  }

  /** Where the path leaves the source node (after the path is built). */
  public Point2D getSourcePoint() {
    // Filled in by rebuild; without an owner or graph it keeps its last value, at first (0, 0).
    update();
    return sourcePoint;
  }

  public Point2D getTargetPoint() {
    update();
    return targetPoint;
  }

  // ---- bends
  public int pointCount() { return points.size(); }
  public int bendCount() { return pointCount(); }
  public int getBendCount() { return pointCount(); }
  public int getPointCount() { return pointCount(); }
  public int getMinBendCount() { return 0; }
  public Node getBend(int i) { return (Node) points.elementAt(i); }
  /** The position of bend i. */
  public graph.geom.Vec2 getPoint(int i) { return new graph.geom.Vec2(getBend(i).getX(), getBend(i).getY()); }

  public PortCursor bendCursor() { return points.cursor(); }
  public PortCursor pointCursor() { return bendCursor(); }
  public PortCursor bends() { return bendCursor(); }

  /** Appends a bend at (x, y). */
  public Node addPoint(double x, double y) {
    Node b = new Node(this, x, y);
    points.add(b);
    invalidate();
    return b;
  }
  public Node addBend(double x, double y) { return addPoint(x, y); }

  /** Adds a bend at (x, y) before (at = 0) or after (else) the bend ref. */
  public Node addBend(double x, double y, Node ref, int at) { return addPointAt(x, y, ref, at); }

  public Node addPointAt(double x, double y, Node ref, int at) { return insertPoint(x, y, ref, at); }

  public Node insertPoint(double x, double y, Node ref, int at) {
    Node b = new Node(this, x, y);
    insertPoint(b, ref, at);
    return b;
  }

  public void insertPoint(Node b, Node ref, int at) { insertPointAt(b, ref, at); }
  public void insertPointAt(Node b, Node ref, int at) { attachPoint(b, ref, at); }

  public void attachPoint(Node b, Node ref, int at) {
    // A value of 0 inserts before ref; any other value inserts after.
    if (at == 0) points.insertBefore(b, points.findCell(ref));
    else points.insertAfter(b, points.findCell(ref));
    invalidate();
  }

  /** Adds a bend on the path at (x, y), or returns null where the path is not near. */
  public Node addPointAt(double x, double y) { return findPointAt(x, y); }

  public Node findPointAt(double x, double y) {
    int seg = findSegment(x, y);
    // 0 means no segment lies within 5 units of (x, y).
    if (seg <= 0) return null;
    // Segment 1 runs from the source to bend 0, so the new bend goes before bend 0, or becomes the
    // only bend.
    if (seg == 1) return addPointAt(x, y, pointCount() == 0 ? null : getBend(0), 0);
    // Segment k ends at bend k-1 (0-based), so the new bend follows bend k-2. Segment 3 puts it
    // after bend 1, making it the new bend 2.
    return addPointAt(x, y, getBend(seg - 2), 1);
  }

  public Node removePoint(Node b) {
    points.remove(b);
    invalidate();
    return b;
  }
  public void removeBend(Node b) { removePoint(b); }

  public void clearBends() {
    points.clear();
    invalidate();
  }

  /** The first selected bend, or null. */
  public Node getSelectedBend() {
    for (ListCell c = points.firstCell(); c != null; c = c.next()) {
      if (((Node) c.getItem()).isSelected()) return (Node) c.getItem();
    }
    return null;
  }
  /** The bend being moved: the selected one, else the last one (null without bends). */
  public Node getMovingBend() {
    Node b = getSelectedBend();
    return b != null ? b : (Node) points.lastElement();
  }

  /** Moves the moving bend to (x, y). */
  public void moveActivePoint(double x, double y) {
    Node b = getMovingBend();
    if (b != null) b.setPosition(x, y);
  }

  /** Called after bend b moved from (oldX, oldY). */
  public void fireNodeMoved(Node b, double oldX, double oldY) {
    Graph g = getGraph();
    if (g != null) g.nodeChanged(b);
  }

  /** 1 for the segment from the source to the first bend, k for the one after bend k-1; 0 for none. */
  public int findSegment(double x, double y) { return findSegmentIndex(x, y); }

  public int findSegmentIndex(double x, double y) {
    update();
    double[] c = new double[6];
    int seg = 0;
    double lx = 0, ly = 0;
    Node next = pointCount() > 0 ? getBend(0) : null;
    int k = 1;
    // Flattened with flatness 1, so curves are tested as lines within 1 unit.
    for (PathIterator it = getPath().getPathIterator(null, 1.0); !it.isDone(); it.next()) {
      int t = it.currentSegment(c);
      // 25 is 5 squared, so this means within 5 units. The test runs before k advances, so a
      // segment ending at a bend still counts as the segment before that bend.
      if (t != PathIterator.SEG_MOVETO && Line2D.ptSegDistSq(lx, ly, c[0], c[1], x, y) < 25) {
        seg = k;
        break;
      }
      // k advances only where a path vertex matches the next bend within 1e-6. On a path that
      // misses the bend positions, k stays at 1.
      if (next != null && Math.abs(c[0] - next.getX()) < 1e-6 && Math.abs(c[1] - next.getY()) < 1e-6) {
        k++;
        next = k - 1 < pointCount() ? getBend(k - 1) : null;
      }
      lx = c[0];
      ly = c[1];
    }
    return seg;
  }

  // ---- labels and ports
  public int labelCount() { return labels.size(); }
  public int getLabelCount() { return labelCount(); }
  /** The text of the first label, or "" without labels. */
  public String getLabelText() { return labels.isEmpty() ? "" : labels.get(0).getText(); }
  public EdgeLabel getLabel(int i) { return labels.get(i); }

  public void addLabel(EdgeLabel l) {
    labels.add(l);
    l.setOwner(this);
  }

  public int getPortCount() { return ports.size(); }
  public PortInfo getPort(int i) { return ports.get(i); }
  public void addPort(PortInfo p) { ports.add(p); }

  // ---- look
  public boolean isSelected() {
    Graph g = getGraph();
    // Inside a graph the graph's edge marks hold the selection; the field counts only while there
    // is no graph.
    return g != null ? g.isEdgeMarked(owner) : selected;
  }

  public void setSelected(boolean s) {
    Graph g = getGraph();
    if (g != null) g.setEdgeMarked(owner, s); else selected = s;
  }

  public boolean isVisible() { return visible; }
  public void setVisible(boolean v) { visible = v; }
  public void setHidden(boolean h) { setVisible(!h); }
  /** A highlighted edge is painted as selected. */
  public void setHighlighted(boolean h) { highlighted = h; }
  public boolean isBendsVisible() { return bendsVisible; }
  public void setBendsVisible(boolean b) { bendsVisible = b; }
  public boolean isCurved() { return curved; }
  public void setCurved(boolean c) { curved = c; }
  public Color getColor() { return color; }
  public void setColor(Color c) { color = c; }
  public Paint getFillPaint() { return color; }
  public Stroke getHighlightStroke() { return stroke; }
  public Stroke getStroke() { return stroke; }
  public void setStroke(Stroke s) { stroke = s; }
  public Arrow r() { return targetArrow; }
  public Arrow getSourceArrow() { return sourceArrow; }
  public void B(Arrow a) { setTargetArrow(a); }
  public int ¤() { return labelCount(); }
  public void setSourceArrow(Arrow a) { sourceArrow = a; }
  public void setTargetArrow(Arrow a) { targetArrow = a; }
  /**
   * Only the shape is kept, not the arrow's name.
   */
  public void setSourceArrow(ArrowType a) { setSourceArrow(a.getShape()); }
  public void setTargetArrow(ArrowType a) { setTargetArrow(a.getShape()); }
  /** A reversed edge gets its source arrow at the target end and its target arrow at the source end. */
  public void setReversed(boolean r) { reversed = r; }
  public void setFill(Color c) { setColor(c); }
  public String getName() { return name; }
  public void setName(String n) { name = n; }
  public void setTooltip(String t) { tooltip = t; }

  public static Stroke defaultStroke() { return DEFAULT_STROKE; }
  public static Paint defaultOutlinePaint() { return DEFAULT_OUTLINE; }

  /** Sets the colour and stroke of the edge on g. */
  public void applyStyle(Graphics2D g) {
    g.setColor(color);
    g.setStroke(stroke);
  }

  // ---- the path
  /** Marks the path for rebuilding. */
  public void invalidate() {
    dirty = true;
    cachedBounds = null;
  }
  public void invalidatePath() { invalidate(); }

  public boolean isDirty() { return dirty; }
  public boolean needsRebuild() { return isDirty(); }

  /** Rebuilds the path where it is out of date. */
  public void update() {
    // Without an owner in a graph the path stays dirty and getPath returns the old one.
    if (dirty && owner != null && getGraph() != null) rebuild();
  }

  public void rebuild() {
    // Cleared before building, so hooks that call getPath or getSourcePoint while building do not
    // start another rebuild.
    dirty = false;
    buildPath(sourcePoint, targetPoint);
    // Drops any bounds computed from the half-built path.
    cachedBounds = null;
  }

  /** The path as painted. */
  public GeneralPath getPath() {
    update();
    return shapePath;
  }

  /** Keeps p as the path of this edge. */
  void setPath(GeneralPath p) {
    shapePath = path = outline = p;
  }

  /** Builds the path and puts its end points into src and tgt; returns which ends were clipped (1 source, 2 target). */
  protected byte buildPath(Point2D src, Point2D tgt) { return drawStyle(src, tgt); }
  protected byte drawStyle(Point2D src, Point2D tgt) { return hitTest(src, tgt); }
  protected byte hitTest(Point2D src, Point2D tgt) { return PathRouter.routeOpen(this, shapePath, src, tgt); }

  /** Adds the path to a region. */
  public void exportPath(Region r) { r.addPath(getPath().getPathIterator(null)); }
  public void addTo(Region r) { exportPath(r); }

  // ---- hit tests and bounds
  public boolean hitTest(double x, double y) { return isHit(x, y); }
  public boolean isHit(double x, double y) { return containsPoint(x, y); }

  /** Whether (x, y) lies within 5 of the path. */
  public boolean containsPoint(double x, double y) {
    if (!visible) return false;
    double[] c = new double[6];
    double lx = 0, ly = 0;
    for (PathIterator it = getPath().getPathIterator(null, 1.0); !it.isDone(); it.next()) {
      int t = it.currentSegment(c);
      if (t != PathIterator.SEG_MOVETO && Line2D.ptSegDistSq(lx, ly, c[0], c[1], x, y) < 25) return true;
      lx = c[0];
      ly = c[1];
    }
    return false;
  }

  public boolean intersects(Rectangle2D r) { return intersects(r, true); }

  /** Whether the path (and, with labels, a label) meets r. */
  public boolean intersects(Rectangle2D r, boolean labels) {
    if (intersectsRect(r)) return true;
    if (labels) {
      for (EdgeLabel l : this.labels) {
        geom.NodeBounds b = l.getBounds();
        if (r.intersects(b.x, b.y, b.width, b.height)) return true;
      }
    }
    return false;
  }

  public boolean intersectsRect(Rectangle2D r) { return touches(r); }

  public boolean touches(Rectangle2D r) {
    if (!visible) return false;
    double[] c = new double[6];
    double lx = 0, ly = 0;
    for (PathIterator it = getPath().getPathIterator(null, 1.0); !it.isDone(); it.next()) {
      int t = it.currentSegment(c);
      if (t == PathIterator.SEG_MOVETO ? r.contains(c[0], c[1]) : r.intersectsLine(lx, ly, c[0], c[1])) return true;
      lx = c[0];
      ly = c[1];
    }
    return false;
  }

  /** The bounds of the path, the bends and the labels. */
  public Rectangle2D getBounds() {
    // computeBounds goes through getPath, so a dirty path is rebuilt before it is measured.
    if (cachedBounds == null || isDirty()) cachedBounds = computeBounds(new Rectangle2D.Float());
    return cachedBounds;
  }

  Rectangle2D.Float computeBounds(Rectangle2D.Float r) {
    Rectangle2D b = getPath().getBounds2D();
    r.setRect(b);
    expandBounds(r);
    return r;
  }

  public void expandBounds(Rectangle2D r) { addToBounds(r); }

  public void addToBounds(Rectangle2D r) {
    Rectangle2D b = getPath().getBounds2D();
    // An empty r is replaced, not extended, because Rectangle2D.add would keep its origin inside
    // the bounds.
    if (r.isEmpty()) r.setRect(b); else r.add(b);
    for (ListCell c = points.firstCell(); c != null; c = c.next()) {
      Node n = (Node) c.getItem();
      // Bends are included even where the path does not pass through them.
      r.add(n.getX(), n.getY());
    }
    for (EdgeLabel l : labels) {
      geom.NodeBounds lb = l.getBounds();
      r.add(new Rectangle2D.Double(lb.x, lb.y, lb.width, lb.height));
    }
  }

  // ---- painting
  /** Paints the edge through its painter, then the bends of a selected edge and the labels. */
  public void paint(Graphics2D g) {
    if (!visible || getGraph() == null) return;
    // A highlighted edge paints as selected but gets no handles.
    painter.paint(this, points, getPath(), g, isSelected() || highlighted);
    if (isSelected()) paintHandles(g);
    for (EdgeLabel l : labels) l.paint(g);
  }

  /** The plain line of the edge. */
  public void paintBackground(Graphics2D g) {
    applyStyle(g);
    g.draw(getPath());
  }

  protected void paintOutline(Graphics2D g) {
    paintBackground(g);
  }

  /** Markers at the bends and handles at the ports. */
  protected void paintHandles(Graphics2D g) {
    if (bendsVisible) {
      for (ListCell c = points.firstCell(); c != null; c = c.next()) ((Node) c.getItem()).paint(g);
    }
    sourcePort.paintHandle(g, getSourceRealizer());
    targetPort.paintHandle(g, getTargetRealizer());
  }

  /** The arrow at the target. */
  protected void paintHead(Graphics2D g) {
    // Reversing swaps which arrow is drawn at each end; the end point and direction stay the same.
    paintArrow(g, reversed ? sourceArrow : targetArrow, lastDirection(), getTargetPoint());
  }

  /** The arrow at the source. */
  protected void paintTail(Graphics2D g) {
    paintArrow(g, reversed ? targetArrow : sourceArrow, firstDirection(), getSourcePoint());
  }

  public void paintArrows(Graphics2D g) {
    paintHead(g);
    paintTail(g);
  }

  /** The ends of the line: a dot where an end has no arrow and the edge is selected. */
  public void paintTerminal(Graphics2D g) {
    if (!isSelected()) return;
    g.setColor(color);
    Point2D s = getSourcePoint(), t = getTargetPoint();
    if (sourceArrow == Arrow.NONE) g.fill(new Rectangle2D.Double(s.getX() - 1.5, s.getY() - 1.5, 3, 3));
    if (targetArrow == Arrow.NONE) g.fill(new Rectangle2D.Double(t.getX() - 1.5, t.getY() - 1.5, 3, 3));
  }

  private void paintArrow(Graphics2D g, Arrow a, double angle, Point2D at) {
    // NaN comes from a path with fewer than two points, and such a path gets no arrow.
    if (a == Arrow.NONE || Double.isNaN(angle)) return;
    GeneralPath head = new GeneralPath();
    if (a == Arrow.STANDARD) {
      head.moveTo(0, 0);
      // The tip is at the origin pointing along +x, then rotated to the end's direction and moved
      // onto the end point. STANDARD is 10 long and DIAMOND 12, both 8 wide.
      head.lineTo(-10, -4);
      head.lineTo(-10, 4);
    } else {
      head.moveTo(0, 0);
      head.lineTo(-6, -4);
      head.lineTo(-12, 0);
      head.lineTo(-6, 4);
    }
    head.closePath();
    AffineTransform t = AffineTransform.getTranslateInstance(at.getX(), at.getY());
    t.rotate(angle);
    g.setColor(color);
    g.fill(t.createTransformedShape(head));
  }

  // direction (radians) into the target of the last path segment
  private double lastDirection() {
    double[] c = new double[6];
    double px = Double.NaN, py = 0, lx = Double.NaN, ly = 0;
    for (PathIterator it = getPath().getPathIterator(null, 1.0); !it.isDone(); it.next()) {
      it.currentSegment(c);
      px = lx;
      py = ly;
      lx = c[0];
      ly = c[1];
    }
    // px stays NaN until two points have been seen.
    return Double.isNaN(px) ? Double.NaN : Math.atan2(ly - py, lx - px);
  }

  // direction (radians) into the source of the first path segment
  private double firstDirection() {
    double[] c = new double[6];
    PathIterator it = getPath().getPathIterator(null, 1.0);
    if (it.isDone()) return Double.NaN;
    it.currentSegment(c);
    double x0 = c[0], y0 = c[1];
    it.next();
    if (it.isDone()) return Double.NaN;
    it.currentSegment(c);
    // Points from the second vertex towards the first, that is, into the source.
    return Math.atan2(y0 - c[1], x0 - c[0]);
  }

  // ---- streams
  public void writeState(ObjectOutputStream out) throws IOException { writeData(out); }
  public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException { readData(in); }

  /** Writes the ports, the bends and the look. */
  public void writeData(ObjectOutputStream out) throws IOException {
    // Format version 0; readData rejects any other version.
    out.writeByte(0);
    sourcePort.write(out);
    targetPort.write(out);
    out.writeInt(points.size());
    for (ListCell c = points.firstCell(); c != null; c = c.next()) {
      Node b = (Node) c.getItem();
      out.writeDouble(b.getX());
      out.writeDouble(b.getY());
    }
    // Field order must match readData exactly. Labels, stroke, name, reversed and bend visibility
    // are not written.
    out.writeObject(color);
    out.writeBoolean(visible);
    out.writeBoolean(curved);
    // Arrows are stored by ordinal, so reordering Arrow changes the meaning of stored data.
    out.writeByte(sourceArrow.ordinal());
    out.writeByte(targetArrow.ordinal());
  }

  public void readData(ObjectInputStream in) throws IOException, ClassNotFoundException {
    byte v = in.readByte();
    if (v != 0) throw new graph.io.FormatException((byte) 0, v);
    sourcePort.read(in);
    targetPort.read(in);
    // The old bends are dropped before the stored ones are read.
    points.clear();
    // Java evaluates arguments left to right, so x is read before y.
    for (int n = in.readInt(); n > 0; n--) points.add(new Node(this, in.readDouble(), in.readDouble()));
    color = (Color) in.readObject();
    visible = in.readBoolean();
    curved = in.readBoolean();
    // A byte outside Arrow's range throws ArrayIndexOutOfBoundsException.
    sourceArrow = Arrow.values()[in.readByte()];
    targetArrow = Arrow.values()[in.readByte()];
    invalidate();
  }

  public String toString() {
    return "edge layout " + points;
  }
}
