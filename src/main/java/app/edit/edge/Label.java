package app.edit.edge;

import geom.NodeBounds;
import layout.geom.Point2;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A text label: its text, its box (location relative to its owner and size) and how the box is
 * sized and placed, looked up in the label's style by key ({@link Sizer}, {@link ShapeKey},
 * {@link ContentKey}, {@link PlacementKey}). The box is laid out lazily after {@link #refresh()}.
 * Subclasses keep the label model and its parameter ({@link #getValue()}).
 */
public abstract class Label implements Positionable {
  static final FontRenderContext FRC = new FontRenderContext(new AffineTransform(), true, true);
  static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 12);

  /** Alignment of the text in the box. */
  public static final byte ALIGN_CENTER = 0;
  public static final byte ALIGN_LEFT = 1;
  public static final byte ALIGN_RIGHT = 2;

  protected double x, y, width, height;
  /** The size the text needs. */
  protected double minWidth, minHeight;
  /** 0 the text's size; 1 at least the owner's width, 2 its height, 3 both. */
  protected byte sizeMode;
  protected byte modelType;
  protected byte position;
  protected boolean dirty = true;
  protected boolean customSize;
  private String text = "";
  private byte alignment = ALIGN_CENTER;
  private Font font = DEFAULT_FONT;
  private Color textColor = Color.black;
  private boolean visible = true;
  private LabelStyle style;
  private byte placement;
  private Color backgroundColor;
  private javax.swing.Icon icon;

  protected Label() {
  }

  // ---- text and look
  public String getText() { return text; }

  public void setText(String t) {
    text = t == null ? "" : t;
    refresh();
  }

  public void setAlignment(byte a) { alignment = a; }
  public void setTextColor(Color c) { textColor = c; }
  public boolean isVisible() { return visible; }
  public byte getModelType() { return modelType; }
  /** The height of the box (the room it takes above or below its owner). */
  public double getExtent() { return getHeight(); }
  /** The width of the box (the room it takes beside its owner). */
  public double getSpan() { return getWidth(); }
  /** How the label lies at its owner: 1 inside (the owner keeps room for it), else outside. */
  public byte getPlacement() { return placement; }
  public void setModelKind(byte kind) { placement = kind; }
  /** An icon painted at the upper left corner of the box, before the text. */
  public javax.swing.Icon getIcon() { return icon; }
  public void setIcon(javax.swing.Icon i) { icon = i; refresh(); }
  public void setBackgroundColor(Color c) { backgroundColor = c; }

  // ---- model
  public abstract Object getValue();
  public abstract void setValue(Object value);
  public Object getModelParameter() { return getValue(); }
  public void setModelParameter(Object p) { setValue(p); }
  public void setTarget(Object target) { setValue(target); }

  // ---- owner
  /** The graph node of the label's owner, or null. */
  public abstract graph.base.Node getGraphNode();
  public graph.base.Node getOwner() { return getGraphNode(); }

  // ---- box
  public double getX() { if (dirty) updateLayout(); return x; }
  public double getY() { if (dirty) updateLayout(); return y; }
  public double getWidth() { if (dirty) updateLayout(); return width; }
  public double getHeight() { if (dirty) updateLayout(); return height; }
  public double getLabelWidth() { return getWidth(); }
  public double getLabelHeight() { return getHeight(); }
  public Point2 getSize() { return new Point2(getWidth(), getHeight()); }

  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public void setSize(double w, double h) {
    width = w;
    height = h;
  }

  /** The box in the owner's coordinates; subclasses that know their owner give world coordinates. */
  public NodeBounds getBounds() {
    return new NodeBounds(getX(), getY(), getWidth(), getHeight());
  }

  public boolean contains(double px, double py) {
    if (dirty) updateLayout();
    return getStyle().sizer().contains(this, px, py);
  }

  public boolean isDirty() { return dirty; }
  public void invalidate() { dirty = true; }

  /** Marks the box for a new layout. */
  public void refresh() { invalidate(); }

  /** Sizes the box by the style's sizer and places it by the style's placement. */
  public void updateLayout() {
    dirty = false;
    LabelStyle s = getStyle();
    s.sizer().resize(this, FRC);
    dirty = false;
    s.placement().place(this);
  }

  // ---- styles
  LabelStyle getDefaultStyle() { return new LabelStyle(new HashMap(), new HashMap(), null); }

  public LabelStyle getStyle() { return style != null ? style : getDefaultStyle(); }

  public void setStyle(LabelStyle s) {
    style = s;
    refresh();
  }

  public void copyFrom(Label l) {
    text = l.text;
    x = l.x;
    y = l.y;
    width = l.width;
    height = l.height;
    sizeMode = l.sizeMode;
    alignment = l.alignment;
    font = l.font;
    textColor = l.textColor;
    visible = l.visible;
    style = l.style;
    customSize = l.customSize;
    refresh();
  }

  // ---- painting
  public void paint(Graphics2D g) {
    if (!visible || (text.length() == 0 && icon == null)) return;
    NodeBounds b = getBounds();
    if (backgroundColor != null) {
      g.setColor(backgroundColor);
      g.fill(new Rectangle2D.Double(b.x, b.y, b.width, b.height));
    }
    if (icon != null) icon.paintIcon(null, g, (int) b.x, (int) b.y);
    g.setFont(font);
    g.setColor(textColor);
    Rectangle2D t = font.getStringBounds(text, g.getFontRenderContext());
    double tx = b.x;
    if (alignment == ALIGN_CENTER) tx += (b.width - t.getWidth()) / 2;
    else if (alignment == ALIGN_RIGHT) tx += b.width - t.getWidth();
    g.drawString(text, (float) tx, (float) (b.y + (b.height - t.getHeight()) / 2 - t.getY()));
  }

  // ---- streams
  public void writeState(ObjectOutputStream out) throws IOException {
    out.writeObject(text);
    out.writeDouble(x);
    out.writeDouble(y);
    out.writeByte(sizeMode);
    out.writeByte(modelType);
    Object v = getValue();
    out.writeInt(v instanceof Integer ? (Integer) v : 0);
    out.writeByte(alignment);
    out.writeObject(textColor);
    out.writeBoolean(visible);
  }

  public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
    text = (String) in.readObject();
    x = in.readDouble();
    y = in.readDouble();
    sizeMode = in.readByte();
    setModelType(in.readByte());
    int v = in.readInt();
    if (v != 0) setValue(Integer.valueOf(v));
    alignment = in.readByte();
    textColor = (Color) in.readObject();
    visible = in.readBoolean();
    refresh();
  }

  public String toString() { return text; }

  // ---- the parts of a style
  /** Sizes a label's box and tells whether a point lies in it. */
  public interface Sizer {
    void resize(Label label, FontRenderContext frc);
    boolean contains(Label label, double x, double y);
  }

  /** Style keys of the shape sizer and the content sizer. */
  public interface ShapeKey {
  }

  public interface ContentKey {
  }

  /** Style key of the placement. */
  public interface PlacementKey {
  }

  /** The plain sizers. */
  public static final class Sizers {
    private Sizers() {
    }

    /** Sizes the box to the text plus a margin of 2 on each side, keeping the box as minimum size. */
    public static final Sizer DEFAULT_SIZER = new Sizer() {
      public void resize(Label label, FontRenderContext frc) {
        Rectangle2D t = label.font.getStringBounds(label.text, frc);
        label.minWidth = t.getWidth() + 4;
        label.minHeight = t.getHeight() + 4;
        label.setSize(label.minWidth, label.minHeight);
      }

      public boolean contains(Label label, double x, double y) {
        return label.getBounds().hitTest(x, y);
      }
    };
  }

  /**
   * Sizes the box to the text; the size mode is left to the sizer that calls it, which fits the
   * box to the owner's size (FitSizer of CroppingLabel).
   */
  public static class PreferredSizer implements Sizer {
    public static final PreferredSizer HELPER = new PreferredSizer();

    public void resize(Label label, FontRenderContext frc) {
      resize(label, frc, label.sizeMode);
    }

    /** Measures the text into the label's minimum size; the mode is left to the caller. */
    public void resize(Label label, FontRenderContext frc, int mode) {
      Sizers.DEFAULT_SIZER.resize(label, frc);
    }

    public boolean contains(Label label, double x, double y) {
      return label.getBounds().hitTest(x, y);
    }
  }

  /** Places a label: labels with a model are put where the model says. */
  public static class LabelPlacement {
    private final byte mode;

    public LabelPlacement(byte mode) {
      this.mode = mode;
    }

    public byte getMode() { return mode; }

    public void place(Label label) {
      if (label instanceof CroppingLabel && ((CroppingLabel) label).getNode() != null) {
        ((CroppingLabel) label).updateOffset();
      }
    }
  }

  /** The parts of a label's look by key: shape and content properties and a name. */
  public static class LabelStyle {
    private final Map shapeProps, contentProps;
    private final Object name;

    public LabelStyle(Map shapeProps, Map contentProps, Object name) {
      this.shapeProps = shapeProps;
      this.contentProps = contentProps;
      this.name = name;
    }

    public Object get(Object key) {
      Object v = shapeProps.get(key);
      return v != null ? v : contentProps.get(key);
    }

    public Object getName() { return name; }

    Sizer sizer() {
      Object s = get(Sizer.class);
      return s instanceof Sizer ? (Sizer) s : Sizers.DEFAULT_SIZER;
    }

    LabelPlacement placement() {
      Object p = get(PlacementKey.class);
      return p instanceof LabelPlacement ? (LabelPlacement) p : new LabelPlacement((byte) 0);
    }
  }

  /** Named styles: each registered map overrides the default properties. */
  public static class LabelRegistry {
    private final Map defaults;
    private final Map<String, LabelStyle> styles = new HashMap<>();

    public LabelRegistry(Map defaults) {
      this.defaults = defaults;
    }

    public void register(String name, Map props) {
      Map m = new HashMap(defaults);
      m.putAll(props);
      styles.put(name, new LabelStyle(m, m, name));
    }

    /** Gives the label the style registered under name (unknown names leave it as it is). */
    public void applyStyle(Label label, String name) {
      LabelStyle s = styles.get(name);
      if (s != null) label.setStyle(s);
    }
  }
}
