package app.edit.motion;

import java.awt.geom.Point2D;

/**
 * The way from one point to another: where a moving point is after the part t (0..1) of it.
 */
public interface Curve {
  /**
   * t is the part of the way already gone, from 0 to 1.
   */
  Point2D pointAt(Point2D from, Point2D to, double t);
}
