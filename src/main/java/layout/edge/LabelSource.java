package layout.edge;

import layout.geom.Point2;

/**
 * The layout of a label: its size and the parameter of its label model that places it.
 */
public interface LabelSource {
  Point2 getSize();
  Object getModelParameter();
  /**
   * The parameter's type belongs to the label model, hence Object.
   */
  void setModelParameter(Object parameter);
}
