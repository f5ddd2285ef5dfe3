/*
 * Holds a label's size, model parameter and text in mutable fields; the size starts as 0 x 0, and
 * the parameter and text start as null.
 */
package layout.edge;

import layout.geom.Point2;

/**
 * Size and model parameter of a label, held in fields.
 */
public class EdgeLayoutBase {
  private Point2 size = new Point2(0, 0);
  private Object modelParameter;

  public EdgeLayoutBase() {
  }

  public Point2 getSize() { return size; }
  public void setSize(Point2 size) { this.size = size; }
  public Object getModelParameter() { return modelParameter; }
  public void setModelParameter(Object parameter) { modelParameter = parameter; }

  private Object labelText;
  /**
   * The text may be any object; it is turned into a string only when read, and null stays null.
   */
  public String getLabelText() { return labelText == null ? null : labelText.toString(); }
  public void setLabelText(Object text) { labelText = text; }
}
