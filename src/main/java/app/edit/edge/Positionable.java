package app.edit.edge;

import layout.geom.Point;

/**
 * A label that the user moves: its box, its upper left corner in world coordinates, its model
 * type, and the model parameter (target) that places it.
 */
public interface Positionable {
  double getX();
  double getY();
  double getWidth();
  double getHeight();
  Point getOrigin();
  /**
   * (x, y) is the new upper left corner, in world coordinates.
   */
  void setLocation(double x, double y);
  void setModelType(byte type);
  void setTarget(Object target);
}
