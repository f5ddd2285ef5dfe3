package app.edit.edge;

import geom.NodeBounds;
import graph.base.Edge;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import javax.swing.Icon;
import layout.edge.SegmentCalculator;
import layout.geom.Point;
import layout.geom.Point2;

/**
 * A label of an edge layout: its text (and icon) in a box centred on a point of the edge's
 * path, by default its middle. Model type 0 keeps the box on the path, 1 puts it beside the
 * path (above it by the offset). Labelers see it as an {@link layout.edge.EdgePort}: once they
 * set a model parameter, the label stands where the model's place puts it, until it is moved.
 */
public class EdgeLabel implements Positionable, layout.edge.EdgePort {
  public static final byte ON_PATH = 0;
  public static final byte BESIDE_PATH = 1;

  private EdgeLayout owner;
  private String text;
  private Icon icon;
  private boolean visible = true;
  private byte modelType = ON_PATH;
  private byte placement;
  private double ratio = 0.5, offset = 4;
  private Font font = Label.DEFAULT_FONT;
  private Color color = Color.black;
  private SegmentCalculator router = new SegmentCalculator(5);
  private Object parameter;

  public EdgeLabel(String text) {
    // Null becomes "", so text is never null; getSize and paint rely on that.
    this.text = text == null ? "" : text;
  }

  /**
   * The copy has no owner until addLabel, and gets a fresh router instead of l's.
   */
  public EdgeLabel(EdgeLabel l) {
    text = l.text;
    icon = l.icon;
    visible = l.visible;
    modelType = l.modelType;
    placement = l.placement;
    ratio = l.ratio;
    offset = l.offset;
    font = l.font;
    color = l.color;
    // The model parameter is shared with l, not copied.
    parameter = l.parameter;
  }

  void setOwner(EdgeLayout el) { owner = el; }
  public EdgeLayout getOwner() { return owner; }
  public Edge getEdge() { return owner == null ? null : owner.getEdge(); }

  public String getText() { return text; }
  public void setText(String t) { text = t == null ? "" : t; }
  public Icon getIcon() { return icon; }
  public void setIcon(Icon i) { icon = i; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean v) { visible = v; }
  /** Model bits and preferred placement bits (UpwardModule's label models). */
  public void B(byte model) { setModelType(model); }
  public void J(byte placement) { this.placement = placement; }
  public byte L() { return placement; }
  public byte getModelType() { return modelType; }
  public void setModelType(byte t) { modelType = t; }

  /** Where along the path (0 source end, 1 target end) the label stands. */
  public double getRatio() { return ratio; }
  public void setRatio(double r) {
    ratio = r;
    // A new ratio drops the model parameter, so getBounds places the label by ratio again.
    parameter = null;
  }

  /** The model of the places along the edge. */
  public SegmentCalculator getRouter() { return router; }
  public void setRouter(SegmentCalculator r) { router = r; }

  /** Moves the label to the place named by target (a fraction of the path). */
  public void setTarget(Object target) { setRatio(((Number) target).doubleValue()); }

  public double getX() { return getBounds().x; }
  public double getY() { return getBounds().y; }
  public double getWidth() { return getBounds().width; }
  public double getHeight() { return getBounds().height; }
  public Point getOrigin() { return new Point(getX(), getY()); }

  /** Moves the label to the place of the path nearest to the box's new upper left corner. */
  public void setLocation(double x, double y) {
    NodeBounds b = getBounds();
    parameter = null;
    double cx = x + b.width / 2, cy = y + b.height / 2, best = Double.MAX_VALUE, bestRatio = ratio;
    // Tries 101 places, one at each 1% of the path's length. The label lands on the nearest of
    // these, and strict < keeps the smallest ratio on ties.
    for (int i = 0; i <= 100; i++) {
      ratio = i / 100.0;
      Point2D p = anchor();
      double d = p.distanceSq(cx, cy);
      if (d < best) {
        best = d;
        bestRatio = ratio;
      }
    }
    ratio = bestRatio;
  }

  /** The box in world coordinates. */
  public NodeBounds getBounds() {
    Edge e = getEdge();
    if (parameter != null && e != null) {
      // The parameter path assumes the edge's graph is a layout.edge.Graph.
      layout.edge.Graph g = (layout.edge.Graph) e.getGraph();
      return getModel().placeLabel(text, g.getPort(e), g.getNodeData(e.source()), g.getNodeData(e.target()), parameter);
    }
    double w = getSize().getWidth(), h = getSize().getHeight();
    Point2D p = anchor();
    // BESIDE_PATH puts the box's bottom the offset above the anchor; ON_PATH centres it on the
    // anchor. With anchor y 100, height 16 and offset 4, the tops are 80 and 92 respectively.
    double y = modelType == BESIDE_PATH ? p.getY() - offset - h : p.getY() - h / 2;
    return new NodeBounds(p.getX() - w / 2, y, w, h);
  }

  /** The size of text and icon with their margin. */
  public Point2 getSize() {
    Rectangle2D t = font.getStringBounds(text, Label.FRC);
    // A 2-unit margin on each side; text and icon sit side by side, so their widths add and the
    // taller one sets the height.
    return new Point2(t.getWidth() + 4 + (icon != null ? icon.getIconWidth() : 0),
        Math.max(t.getHeight(), icon != null ? icon.getIconHeight() : 0) + 4);
  }

  // ---- the label as layouters see it: the model puts it beside the path, the offset away
  public app.layout.ChangeSource getPath() { return new app.layout.ChangeSource(getSize(), offset); }
  public byte getFlags() { return modelType; }
  public Object getModelParameter() { return parameter; }
  public void setModelParameter(Object p) { parameter = p; }
  public String getLabelText() { return text; }
  public void setLabelText(Object t) { setText(t == null ? null : t.toString()); }

  // the point at ratio of the path's length
  private Point2D anchor() {
    double len = 0;
    // Needs an owner: without one, owner.getPath() throws.
    java.util.List<double[]> pts = PathRouter.points(owner.getPath());
    for (int i = 1; i < pts.size(); i++) len += Point2D.distance(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1]);
    double want = len * ratio;
    for (int i = 1; i < pts.size(); i++) {
      double[] a = pts.get(i - 1), b = pts.get(i);
      double d = Point2D.distance(a[0], a[1], b[0], b[1]);
      // Zero-length segments are stepped over. For points (0,0), (10,0), (10,10) and ratio 0.75,
      // want is 15: 10 units go to the first segment and the remaining 5 give (10, 5).
      if (want <= d && d > 0) return new Point2D.Double(a[0] + (b[0] - a[0]) * want / d, a[1] + (b[1] - a[1]) * want / d);
      want -= d;
    }
    // A ratio past the end falls through to the last point; no points gives the origin.
    return pts.isEmpty() ? new Point2D.Double() : new Point2D.Double(pts.get(pts.size() - 1)[0], pts.get(pts.size() - 1)[1]);
  }

  public void paint(Graphics2D g) {
    // Empty text hides the label even when it has an icon.
    if (!visible || owner == null || text.length() == 0) return;
    NodeBounds b = getBounds();
    g.setFont(font);
    g.setColor(color);
    Rectangle2D t = font.getStringBounds(text, g.getFontRenderContext());
    // The text is right-aligned in the box with a 2-unit margin. String bounds have a negative y
    // (the ascent), so -t.getY() turns the box top into the baseline.
    g.drawString(text, (float) (b.x + b.width - t.getWidth() - 2), (float) (b.y + 2 - t.getY()));
    if (icon != null) icon.paintIcon(null, g, (int) (b.x + 2), (int) (b.y + (b.height - icon.getIconHeight()) / 2));
  }
}
