package app.edit.edge;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * A mark drawn at an edge end, such as an arrow head. It is painted in a frame whose origin is
 * the end point with the edge coming in from the negative x side.
 */
public interface Indicator {
  /** Length the mark takes along the edge. */
  double getLength();

  /** Gap between the mark and the end point. */
  double getOffset();

  /** Paints the mark with the given transform from the mark's frame to the device. */
  void paint(Graphics2D g, AffineTransform transform);
}
