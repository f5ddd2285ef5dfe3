/*
 * A node realizer that draws its bounds as one of three outlines, chosen by a byte code, and
 * carries a layer byte alongside. getShape builds a new outline from the current position and
 * size, and the hit test, the fill and the border all use it. The copy constructor takes both
 * bytes only from another BaseShape. The stream methods add both bytes after the inherited state.
 */
package app.edit.edge;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.Shape;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A node realizer drawn as a geometric shape (rectangle, rounded rectangle, ellipse), on a
 * layer (the stacking order of shapes).
 */
public class BaseShape extends NodeRealizer {
  public static final byte RECTANGLE = 0;
  public static final byte ROUND_RECT = 1;
  public static final byte ELLIPSE = 2;

  /**
   * Any value other than ELLIPSE or ROUND_RECT draws as a rectangle, since getShape falls through
   * to its default case.
   */
  private byte shapeType = RECTANGLE;
  private byte layer;

  public BaseShape() {
  }

  public BaseShape(NodeRealizer r) {
    super(r);
    if (r instanceof BaseShape) {
      shapeType = ((BaseShape) r).shapeType;
      layer = ((BaseShape) r).layer;
    }
  }

  public NodeRealizer copy(NodeRealizer r) { return new BaseShape(r); }

  public byte getShapeType() { return shapeType; }

  public void setShapeType(byte t) {
    shapeType = t;
    fireChanged();
  }

  public byte getLayer() { return layer; }
  /**
   * Unlike setShapeType, setting the layer fires no change.
   */
  public void setLayer(byte l) { layer = l; }

  /** The outline of the shape in world coordinates. */
  public Shape getShape() {
    switch (shapeType) {
      case ELLIPSE: return new Ellipse2D.Double(getX(), getY(), getWidth(), getHeight());
      // The corner arcs are 8 world units wide and high.
      case ROUND_RECT: return new RoundRectangle2D.Double(getX(), getY(), getWidth(), getHeight(), 8, 8);
      default: return new Rectangle2D.Double(getX(), getY(), getWidth(), getHeight());
    }
  }

  public boolean contains(double px, double py) { return getShape().contains(px, py); }

  public void paintFill(Graphics2D g) {
    if (isNoFill() || getFillColor() == null) return;
    g.setPaint(getFillColor());
    g.fill(getShape());
  }

  public void paintBorder(Graphics2D g) {
    if (getStrokeColor() == null) return;
    g.setColor(getStrokeColor());
    // A non-solid line style uses the realizer's line stroke; a null or solid style gets a plain
    // stroke of the stroke width.
    g.setStroke(getLineStyle() != null && getLineStyle() != PatternStroke.SOLID_1 ? getLineStroke() : new BasicStroke((float) getStrokeWidth()));
    g.draw(getShape());
  }

  public void writeState(ObjectOutputStream out) throws IOException {
    super.writeState(out);
    out.writeByte(shapeType);
    out.writeByte(layer);
  }

  public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
    super.readState(in);
    // Reads in the order writeState writes: the inherited state, then the shape type, then the
    // layer.
    shapeType = in.readByte();
    layer = in.readByte();
  }
}
