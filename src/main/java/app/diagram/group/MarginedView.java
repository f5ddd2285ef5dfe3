package app.diagram.group;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;

/**
 * Node view with margin insets and bounds.
 */
public interface MarginedView {

  void setFlag(boolean flag);

  boolean isEnabled();

  /**
   * DelegatingView returns a rectangle with width and height -1 when it has no margined delegate.
   */
  Rectangle2D getBounds();

  void setMargin(Insets margin);

  Insets getMargin();

}
