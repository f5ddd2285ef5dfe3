package app.edit.edge;

import graph.base.ItemList;
import graph.base.Node;
import layout.edge.NodeLayout;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Position, size, look and hit test of one node of a view graph: a rectangle (upper left corner,
 * width, height) with fill, border, labels and eight resize handles. The other names of a member
 * are synonyms that the callers use.
 */
public class NodeRealizer implements NodeLayout {
  /** Handle codes of {@link #getResizeHandle}: 0 NW, 1 N, 2 NE, 3 SW, 4 S, 5 SE, 6 W, 7 E, 8 none. */
  public static final byte HANDLE_NONE = 8;
  /** Hit codes of {@link #getHitType}. */
  public static final byte HIT_NONE = 0;
  public static final byte HIT_SHAPE = 1;
  public static final byte HIT_HANDLE = 2;

  /**
   * A new realizer is 30 x 30 at the origin.
   */
  protected double x, y, width = 30, height = 30;
  private double rotation, scale = 1, opacity = 1, strokeWidth = 1;
  private Color strokeColor = Color.black, fillColor = new Color(0xCCCCFF), textColor = Color.black;
  private Color gradientStart, gradientEnd;
  private PatternStroke lineStyle = PatternStroke.SOLID_1;
  private boolean visible = true, selectable = true, flipped, noFill, selected;
  private byte handleMode;
  /**
   * Indexed by handle code 0..7, matching the arrays of handleXs and handleYs. The ninth slot is
   * at HANDLE_NONE, and the handle loops never read it.
   */
  private final boolean[] handleStates = {true, true, true, true, true, true, true, true, true};
  private String name;
  private CroppingLabel paintLabel, outlineLabel, fillLabel;
  private final List<CroppingLabel> labels = new ArrayList<>();
  private final List<PortInfo> ports = new ArrayList<>();
  private Node node;

  public NodeRealizer() {
  }

  /** A copy of the geometry and look of r (not its node, labels are copied). */
  public NodeRealizer(NodeRealizer r) {
    x = r.x;
    y = r.y;
    width = r.width;
    height = r.height;
    rotation = r.rotation;
    scale = r.scale;
    opacity = r.opacity;
    strokeWidth = r.strokeWidth;
    strokeColor = r.strokeColor;
    fillColor = r.fillColor;
    textColor = r.textColor;
    gradientStart = r.gradientStart;
    gradientEnd = r.gradientEnd;
    lineStyle = r.lineStyle;
    visible = r.visible;
    selectable = r.selectable;
    flipped = r.flipped;
    noFill = r.noFill;
    handleMode = r.handleMode;
    name = r.name;
    // Each label is rebuilt and then tied to this realizer by addLabel, so the copy shares no
    // label objects with r. Ports, handle states, selection and the node are not copied.
    for (CroppingLabel l : r.labels) {
      CroppingLabel c = new CroppingLabel(l.getText(), l.getModelType());
      c.copyFrom(l);
      c.setValue(l.getValue());
      addLabel(c);
    }
  }

  /** A copy of this realizer of the same kind. */
  public NodeRealizer copy() { return duplicate(this); }
  /**
   * Every copy name ends up in copy(NodeRealizer) by way of duplicate. A subclass must not make
   * copy(NodeRealizer) and duplicate call each other, or copying never ends.
   */
  public NodeRealizer createCopy() { return copy(); }

  /** A copy of r of this realizer's kind; subclasses override it. */
  public NodeRealizer copy(NodeRealizer r) { return new NodeRealizer(r); }
  /** A copy of r of this realizer's kind; subclasses override this name or {@link #copy(NodeRealizer)}. */
  public NodeRealizer duplicate(NodeRealizer r) { return copy(r); }

  /**
   * The realizer that paints child over this one: a shape group of both, with child's frame and
   * labels (a group takes child in).
   */
  public NodeRealizer withChild(NodeRealizer child) {
    // When this is already a group, child is appended to it and this group is returned; otherwise
    // a new group is built from child and gets this, then child.
    ShapeGroup g = this instanceof ShapeGroup ? (ShapeGroup) this : new ShapeGroup(child);
    if (g != this) g.addChild(this);
    g.addChild(child);
    return g;
  }

  // ---- graph
  public Node getNode() { return node; }
  public void setNode(Node v) { node = v; }
  void applyTransform(Node v) { setNode(v); }
  public Object getKey() { return node; }

  /** The realizer at the other end of the first edge of this node, or null. */
  /** The stand-in of this realizer for a node of another graph: a copy. */
  public NodeRealizer getOpposite() { return copy(); }

  /**
   * Handle points on the border of the bounds: each side is cut into parts of about step length
   * and gets a point in the middle of each part.
   */
  public graph.base.ItemList outline(double step) {
    graph.base.ItemList l = new graph.base.ItemList();
    double x = getX(), y = getY(), w = getWidth(), h = getHeight();
    // At least one point per side, even for a zero or negative step. A width of 100 with step 30
    // makes round(3.33) = 3 parts, with points at x + 16.7, x + 50 and x + 83.3.
    int nw = Math.max(1, (int) Math.round(w / step)), nh = Math.max(1, (int) Math.round(h / step));
    // The sides come in turn: top left to right, right side downwards, bottom right to left, left
    // side upwards.
    for (int i = 0; i < nw; i++) l.add(new layout.geom.Point(x + (i + 0.5) * w / nw, y));
    for (int i = 0; i < nh; i++) l.add(new layout.geom.Point(x + w, y + (i + 0.5) * h / nh));
    for (int i = nw - 1; i >= 0; i--) l.add(new layout.geom.Point(x + (i + 0.5) * w / nw, y + h));
    for (int i = nh - 1; i >= 0; i--) l.add(new layout.geom.Point(x, y + (i + 0.5) * h / nh));
    return l;
  }

  // ---- geometry
  public double getX() { return x; }
  public double getY() { return y; }
  public double getWidth() { return width; }
  public double getHeight() { return height; }
  public double getCenterX() { return getX() + getWidth() / 2; }
  public double getCenterY() { return getY() + getHeight() / 2; }

  /** Puts the upper left corner at (x, y). */
  public void setLocation(double x, double y) { setPosition(x, y); }

  public void setPosition(double x, double y) {
    this.x = x;
    this.y = y;
    // Every geometry setter goes through here, so the graph hears of each move.
    changed();
  }

  /**
   * Uses the current size, so set the size before centring.
   */
  public void setCenter(double cx, double cy) { setPosition(cx - getWidth() / 2, cy - getHeight() / 2); }
  public void moveBy(double dx, double dy) { setPosition(getX() + dx, getY() + dy); }

  public void setSize(double w, double h) {
    width = w;
    height = h;
    changed();
  }

  public void setWidth(double w) { setSize(w, getHeight()); }
  public void setHeight(double h) { setSize(getWidth(), h); }

  /**
   * x and y are set directly so that the whole frame change sends only one notification, from
   * setSize.
   */
  public void setFrame(double x, double y, double w, double h) {
    this.x = x;
    this.y = y;
    setSize(w, h);
  }
  public void setBounds(double x, double y, double w, double h) { setFrame(x, y, w, h); }
  public void setFrame(Rectangle2D r) { setFrame(r.getX(), r.getY(), r.getWidth(), r.getHeight()); }
  public void setFrameBounds(Rectangle2D r) { setFrame(r); }

  /** Sets the frame as dragged by a resize handle (the handle only matters to subclasses). */
  public void setFrameWithHandle(Rectangle2D r, byte handle) { setFrame(r); }

  public Rectangle2D.Double getFrame() { return new Rectangle2D.Double(getX(), getY(), getWidth(), getHeight()); }

  public double getRotation() { return rotation; }
  public void setRotation(double r) { rotation = r; changed(); }
  public double getScale() { return scale; }
  public void setScale(double s) { scale = s; changed(); }

  /** Adds the frame of the node and of its labels to bounds. */
  public void computeBounds(Rectangle2D bounds) {
    Rectangle2D.Double f = getFrame();
    // An empty rectangle is replaced instead of joined, so a fresh rectangle at the origin does
    // not stretch the bounds to (0, 0).
    if (bounds.isEmpty()) bounds.setRect(f); else bounds.add(f);
    for (CroppingLabel l : labels) {
      geom.NodeBounds b = l.getBounds();
      bounds.add(new Rectangle2D.Double(b.x, b.y, b.width, b.height));
    }
  }

  /** Adds the frame of the node and of its labels to r (an empty r becomes them). */
  public void unionBounds(Rectangle2D r) { computeBounds(r); }

  public boolean contains(double px, double py) {
    // All four edges count as inside.
    return px >= getX() && px <= getX() + getWidth() && py >= getY() && py <= getY() + getHeight();
  }
  public boolean containsPoint(double px, double py) { return contains(px, py); }

  /** Whether the rectangle (x, y, w, h) overlaps the frame. */
  public boolean overlaps(double ax, double ay, double aw, double ah) {
    return getFrame().intersects(ax, ay, aw, ah);
  }

  public boolean intersects(double ax, double ay, double aw, double ah) { return overlaps(ax, ay, aw, ah); }

  /**
   * Whether the segment from (sx, sy) inside the node to (tx, ty) crosses the border; result gets
   * the crossing point, found by bisection.
   */
  public boolean intersects(double sx, double sy, double tx, double ty, Point2D result) {
    boolean in = contains(sx, sy);
    // Both ends inside or both outside gives false, even if the segment passes through the node.
    if (in == contains(tx, ty)) return false;
    double ix = sx, iy = sy, ox = tx, oy = ty;
    // Swapped so that (ix, iy) is always the end inside the node.
    if (!in) {
      ix = tx; iy = ty; ox = sx; oy = sy;
    }
    // Each step halves the bracket: 40 steps shrink a segment of length 1000 to about 1e-9.
    for (int i = 0; i < 40; i++) {
      double mx = (ix + ox) / 2, my = (iy + oy) / 2;
      if (contains(mx, my)) {
        ix = mx; iy = my;
      } else {
        ox = mx; oy = my;
      }
    }
    if (result != null) result.setLocation((ix + ox) / 2, (iy + oy) / 2);
    return true;
  }

  /** Whether the segment (x1, y1)-(x2, y2) meets the frame; i gets the start point where it does. */
  public boolean contains(double x1, double y1, double x2, double y2, Point2D i) {
    boolean hit = getFrame().intersectsLine(new Line2D.Double(x1, y1, x2, y2));
    if (hit && i != null) i.setLocation(x1, y1);
    return hit;
  }

  public boolean hitTest(double px, double py) { return isVisible() && contains(px, py); }
  public boolean hitTest(double ax, double ay, double aw, double ah) { return isVisible() && overlaps(ax, ay, aw, ah); }

  /** The resize handle at (px, py) of a selected node: 1..8 clockwise from the upper left corner, else 0. */
  public byte getResizeHandle(double px, double py) {
    // Returns the handle code 0..7 of the first handle within 3 of the point on both axes, so
    // overlapping handles of a small node go to the lower code. An unselected node, or a miss,
    // gives HANDLE_NONE (8).
    if (!isSelected()) return HANDLE_NONE;
    double[] hx = handleXs(), hy = handleYs();
    for (int i = 0; i < 8; i++) {
      if (handleStates[i] && Math.abs(px - hx[i]) <= 3 && Math.abs(py - hy[i]) <= 3) return (byte) i;
    }
    return HANDLE_NONE;
  }
  public byte findHandle(double px, double py) { return getResizeHandle(px, py); }

  /** What (px, py) hits: a handle, the shape or nothing. */
  public byte getHitType(double px, double py) {
    // A handle hit takes precedence over a shape hit.
    if (getResizeHandle(px, py) != HANDLE_NONE) return HIT_HANDLE;
    return contains(px, py) ? HIT_SHAPE : HIT_NONE;
  }

  private double[] handleXs() {
    double l = getX(), c = getCenterX(), r = getX() + getWidth();
    return new double[] {l, c, r, l, c, r, l, r};
  }

  private double[] handleYs() {
    double t = getY(), c = getCenterY(), b = getY() + getHeight();
    return new double[] {t, t, t, b, b, b, c, c};
  }

  /** The corner points of the frame, one ring per level. */
  public ItemList pointsAt(double explorationLevel) {
    ItemList l = new ItemList();
    l.add(new Point2D.Double(getX(), getY()));
    l.add(new Point2D.Double(getX() + getWidth(), getY()));
    l.add(new Point2D.Double(getX() + getWidth(), getY() + getHeight()));
    l.add(new Point2D.Double(getX(), getY() + getHeight()));
    return l;
  }

  // ---- look
  public boolean isSelected() {
    // Inside a Graph the graph's mark is what counts; the field is only used for a node outside
    // one.
    if (node != null && node.getGraph() instanceof Graph) return ((Graph) node.getGraph()).isNodeMarked(node);
    return selected;
  }

  public void setSelected(boolean s) {
    // With a graph, the field is left as it is, so it does not follow the graph's mark.
    if (node != null && node.getGraph() instanceof Graph) ((Graph) node.getGraph()).setNodeMarked(node, s);
    else selected = s;
  }

  public boolean isVisible() { return visible; }
  public void setVisible(boolean v) { visible = v; changed(); }
  public boolean isNoFill() { return noFill; }
  /**
   * Unlike most look setters, this does not call changed, so the graph is not told.
   */
  public void setNoFill(boolean b) { noFill = b; }
  public Color getFillColor() { return fillColor; }
  public void setFillColor(Color c) { fillColor = c; changed(); }
  public Color getGradientStart() { return gradientStart; }
  public Color getGradientEnd() { return gradientEnd; }
  public void setGradient(Color start, Color end) { gradientStart = start; gradientEnd = end; changed(); }
  public Color getStrokeColor() { return strokeColor; }
  public Color getColor() { return getStrokeColor(); }
  public void setStrokeColor(Color c) { strokeColor = c; changed(); }
  public Color getTextColor() { return textColor; }
  public void setTextColor(Color c) { textColor = c; changed(); }
  public PatternStroke getLineStyle() { return lineStyle; }
  public void setLineStyle(PatternStroke ps) { lineStyle = ps; changed(); }
  public Stroke getLineStroke() { return lineStyle; }
  public double getOpacity() { return opacity; }
  public void setOpacity(double o) { opacity = o; changed(); }
  public double getStrokeWidth() { return strokeWidth; }
  public double getBorderWidth() { return getStrokeWidth(); }
  public void setStrokeWidth(double w) { strokeWidth = w; changed(); }
  public boolean isSelectable() { return selectable; }
  public void setSelectable(boolean s) { selectable = s; }
  public boolean isFlipped() { return flipped; }
  public void setFlipped(boolean f) { flipped = f; changed(); }
  public byte getHandleMode() { return handleMode; }
  public void setHandleMode(byte m) { handleMode = m; }
  /** Switches resize handle 1..8 on or off (all are on at first). */
  public void setHandleState(byte handle, boolean state) { handleStates[handle] = state; }
  public String getName() { return name; }
  public String getName2() { return getName(); }
  public void setName(String n) { name = n; }
  public CroppingLabel getPaint() { return paintLabel; }
  public void setPaint(CroppingLabel l) { paintLabel = l; }
  public CroppingLabel getOutline() { return outlineLabel; }
  public void setOutline(CroppingLabel l) { outlineLabel = l; }
  public void setFill(CroppingLabel l) { fillLabel = l; }

  // ---- labels and ports
  public int labelCount() { return labels.size(); }
  public int getLabelCount() { return labelCount(); }
  public CroppingLabel getLabel(int i) { return labels.get(i); }
  /** The first label; a realizer without labels gets an empty one. */
  public CroppingLabel getLabel() {
    // A side effect: asking for the label of a realizer without labels adds one.
    if (labels.isEmpty()) addLabel(new CroppingLabel());
    return labels.get(0);
  }
  public CroppingLabel getHandle(int i) { return getLabel(i); }
  public int getHandleCount() { return labelCount(); }

  public void addLabel(CroppingLabel l) {
    labels.add(l);
    l.setNode(this);
  }

  /** The text of the first label, or "" without labels. */
  public String getLabelText() { return labels.isEmpty() ? "" : labels.get(0).getText(); }
  public String X() { return getLabelText(); }

  public void setLabelText(String text) {
    if (labels.isEmpty()) addLabel(new CroppingLabel());
    labels.get(0).setText(text);
  }

  /**
   * True whenever there is any label; each label checks its own visibility when it paints.
   */
  public boolean isLabelVisible() { return !labels.isEmpty(); }

  public int getPortCount() { return ports.size(); }
  public PortInfo getPort(int i) { return ports.get(i); }
  public void addPort(PortInfo p) { ports.add(p); }

  /** Widens its rectangle by every frame that it is told of. */
  public BoundsTracker getBoundsTracker() { return new BoundsTracker(); }

  /** Collects the union of the rectangles given to {@link #update}. */
  public static class BoundsTracker {
    public final Rectangle2D.Double bounds = new Rectangle2D.Double();
    private boolean empty = true;

    public void update(double x, double y, double w, double h) {
      // The first rectangle replaces the initial empty one, so the origin is not part of the
      // union.
      if (empty) bounds.setRect(x, y, w, h); else bounds.add(new Rectangle2D.Double(x, y, w, h));
      empty = false;
    }
  }

  // ---- painting
  /** Paints the node (shape and labels), its selection handles and its port labels. */
  public void paint(Graphics2D g) {
    // Painted bottom to top: node, selection handles, then port decorations over both.
    if (!isVisible()) return;
    paintBackground(g);
    paintOverlay(g);
    paintDecorations(g);
  }

  /** The node itself: shadow, fill, border and labels. */
  public void paintBackground(Graphics2D g) {
    if (!isVisible()) return;
    paintShape(g);
    if (isLabelVisible()) paintLabel(g);
  }

  /** What lies on top: the handles of a selected node. */
  public void paintOverlay(Graphics2D g) {
    if (isVisible() && isSelected()) paintSelection(g);
  }

  protected void paintShape(Graphics2D g) {
    paintFill(g);
    paintBorder(g);
  }

  /** A translucent grey copy of the frame, 3 to the right and below (painters draw it under selected nodes). */
  public void paintShadow(Graphics2D g) {
    g.setColor(new Color(0, 0, 0, 64));
    g.fill(new Rectangle2D.Double(getX() + 3, getY() + 3, getWidth(), getHeight()));
  }

  public void paintFill(Graphics2D g) {
    if (isNoFill()) return;
    Rectangle2D.Double f = getFrame();
    Paint p = fillColor;
    // A vertical gradient from the top to the bottom edge, used instead of the fill colour when
    // both ends are set.
    if (gradientStart != null && gradientEnd != null) {
      p = new GradientPaint((float) f.x, (float) f.y, gradientStart, (float) f.x, (float) (f.y + f.height), gradientEnd);
    }
    // With no fill colour and no gradient, nothing is filled.
    if (p == null) return;
    g.setPaint(p);
    g.fill(f);
  }

  public void paintBorder(Graphics2D g) {
    if (strokeColor == null) return;
    g.setColor(strokeColor);
    // A null or SOLID_1 style draws with a plain stroke of strokeWidth; any other pattern draws
    // with its own stroke and ignores strokeWidth.
    g.setStroke(lineStyle != null && lineStyle != PatternStroke.SOLID_1 ? lineStyle : new BasicStroke((float) strokeWidth));
    g.draw(getFrame());
  }

  /** The eight resize handles. */
  public void paintSelection(Graphics2D g) {
    for (byte h = 0; h < 8; h++) if (handleStates[h]) paintHandle(g, h);
  }

  public void paintHandle(Graphics2D g, byte handle) {
    double hx = handleXs()[handle], hy = handleYs()[handle];
    g.setColor(Color.black);
    // A 6 x 6 square centred on the handle point, matching the hit distance of 3 in
    // getResizeHandle.
    g.fill(new Rectangle2D.Double(hx - 3, hy - 3, 6, 6));
  }

  public void paintHandleOutline(Graphics2D g, byte handle) {
    double hx = handleXs()[handle], hy = handleYs()[handle];
    g.setColor(Color.black);
    g.draw(new Rectangle2D.Double(hx - 3, hy - 3, 6, 6));
  }

  public void paintLabel(Graphics2D g) {
    for (CroppingLabel l : labels) l.paint(g);
  }

  /** Ports that have labels. */
  public void paintDecorations(Graphics2D g) {
    for (PortInfo p : ports) p.paint(g);
  }

  /** An icon of the node scaled by factor: its corner points. */
  public ItemList createIcon(double factor) {
    ItemList l = new ItemList();
    l.add(new Rectangle2D.Double(0, 0, getWidth() * factor, getHeight() * factor));
    return l;
  }

  // ---- changes
  private void changed() {
    fireChanged();
  }

  /** Called after every change of geometry or look; tells the graph. */
  protected void fireChanged() {
    // Only a node of a Graph is reported; otherwise the change goes unnoticed.
    if (node != null && node.getGraph() instanceof Graph) ((Graph) node.getGraph()).nodeChanged(node);
  }

  /** Back to the default look and size. */
  public void reset() {
    // Resets only size, colours and line style; position, labels, ports and other settings stay.
    NodeRealizer d = new NodeRealizer();
    width = d.width;
    height = d.height;
    strokeColor = d.strokeColor;
    fillColor = d.fillColor;
    textColor = d.textColor;
    lineStyle = d.lineStyle;
    changed();
  }

  // ---- streams
  public void writeState(ObjectOutputStream out) throws IOException { writeData(out); }
  public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException { readData(in); }

  public void writeData(ObjectOutputStream out) throws IOException {
    // A format byte of 0 leads the data; readData rejects any other value. The field order must
    // match readData, and rotation, scale, opacity, stroke width and gradient are not written.
    out.writeByte(0);
    out.writeDouble(x);
    out.writeDouble(y);
    out.writeDouble(width);
    out.writeDouble(height);
    out.writeObject(fillColor);
    out.writeObject(strokeColor);
    out.writeObject(textColor);
    PatternStroke.writeStroke(out, lineStyle);
    out.writeBoolean(visible);
    out.writeObject(name);
    out.writeInt(labels.size());
    for (CroppingLabel l : labels) l.writeState(out);
  }

  public void readData(ObjectInputStream in) throws IOException, ClassNotFoundException {
    byte v = in.readByte();
    if (v != 0) throw new graph.io.FormatException((byte) 0, v);
    x = in.readDouble();
    y = in.readDouble();
    width = in.readDouble();
    height = in.readDouble();
    fillColor = (Color) in.readObject();
    strokeColor = (Color) in.readObject();
    textColor = (Color) in.readObject();
    lineStyle = PatternStroke.readStroke(in);
    visible = in.readBoolean();
    name = (String) in.readObject();
    // Labels read from the stream replace the existing ones rather than being added to them.
    labels.clear();
    for (int i = in.readInt(); i > 0; i--) {
      CroppingLabel l = new CroppingLabel();
      l.readState(in);
      addLabel(l);
    }
  }

  public String toString() {
    return "realizer [" + getX() + ", " + getY() + ", " + getWidth() + " x " + getHeight() + "]";
  }
}
