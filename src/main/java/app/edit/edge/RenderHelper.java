package app.edit.edge;

import java.awt.Graphics2D;

/**
 * Creates the context of an edge painter; the overlay comes from the renderer's rendering hint.
 */
public final class RenderHelper {
  private RenderHelper() {
  }

  public static RenderContext contextFor(EdgeLayout edge, Graphics2D g) {
    // The overlay is whatever the renderer's hint gives, and it may be null.
    return new RenderContext(edge, g, Renderer.hintFor(edge, g));
  }
}
