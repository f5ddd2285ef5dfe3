package app.edit.edge;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * The painter of edge layouts.
 */
public final class EdgeRendering {
  /**
   * Never instantiated; the class only holds the painter type and the shared default painter.
   */
  private EdgeRendering() {
  }

  /** Paints one edge: its layout, its bends, its path; selected tells whether it is selected. */
  public interface Painter {
    void paint(EdgeLayout edge, SwatchModel bends, GeneralPath path, Graphics2D g, boolean selected);
  }

  /** The painter of new edge layouts. */
  public static final Painter DEFAULT_PAINTER = new EdgePainter();
}
