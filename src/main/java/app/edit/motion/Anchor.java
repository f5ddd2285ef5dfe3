package app.edit.motion;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A point of a rectangle that an animation scales a thing about.
 */
public interface Anchor {
  /**
   * Returns the point of bounds that the thing is scaled about.
   */
  Point2D pointOf(Rectangle2D bounds);
}
