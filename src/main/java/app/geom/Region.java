package app.geom;

import geom.NodeBounds;

/**
 * The box a label model gives a label: upper left corner and size.
 */
public class Region extends NodeBounds {
  public Region(double x, double y, double width, double height) {
    // Adds nothing to NodeBounds; x and y are the upper left corner.
    super(x, y, width, height);
  }
}
