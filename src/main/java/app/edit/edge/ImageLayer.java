package app.edit.edge;

import java.awt.Graphics2D;

/**
 * A layer painted in two parts: a background and an overlay on top of it.
 */
public abstract class ImageLayer implements Layer {
  public abstract void paintBackground(Graphics2D g);

  public abstract void paintOverlay(Graphics2D g);

  public void paint(Graphics2D g) {
    // The order matters: the overlay is painted second so it lies over the background.
    paintBackground(g);
    paintOverlay(g);
  }
}
