package app.edit.edge;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Something painted with a graph or on a view, in world coordinates, within its bounds.
 */
public interface Layer {
  void paint(Graphics2D g);

  /**
   * The area the layer paints into, in world coordinates.
   */
  Rectangle getBounds();
}
