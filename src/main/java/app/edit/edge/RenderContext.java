package app.edit.edge;

import java.awt.Graphics2D;

/**
 * The edge and the graphics that an edge painter paints with, and the overlay region that the
 * renderer collects for (null where there is none).
 */
public class RenderContext {
  public final EdgeLayout edge;
  public final Graphics2D graphics;
  /**
   * The overlay may be null, so painters check it before adding paths.
   */
  public final Region overlay;

  public RenderContext(EdgeLayout edge, Graphics2D graphics, Region overlay) {
    this.edge = edge;
    this.graphics = graphics;
    this.overlay = overlay;
  }
}
