package app.edit.edge;

import java.awt.Graphics2D;

/**
 * Paints a view graph in two passes: {@link #paint} and then {@link #paintReversed}.
 */
public interface Drawable {
  /**
   * The first pass; the view then calls paintReversed with the same transformed Graphics.
   */
  void paint(Graphics2D g, Graph graph);

  void paintReversed(Graphics2D g, Graph graph);
}
