package layout.edge;

import layout.geom.Point2;

/**
 * The layout of an edge label: its size, the parameter of its label model that places it, and
 * the path model and flags it was created with.
 */
public interface EdgePort {
  Point2 getSize();
  Object getModelParameter();
  void setModelParameter(Object parameter);
  ChangeSource getPath();
  byte getFlags();

  // the labelers' names: the path model is the label model, the parameter its key
  default app.layout.ChangeSource getModel() { return (app.layout.ChangeSource) getPath(); }
  /**
   * The labelers' key is the model parameter itself, so setting one sets the other.
   */
  default Object getKey() { return getModelParameter(); }
  String getLabelText();
  void setLabelText(Object text);
}
