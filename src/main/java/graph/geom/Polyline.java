/*
 * Holds a fixed array of plane points. The list constructor and points() each work on their own
 * array, so no caller ever shares the stored one.
 */
package graph.geom;

import java.util.List;

/**
 * A sequence of points.
 */
public class Polyline {
  private final Vec2[] points;

  public Polyline(List<?> points) {
    // Every element must be a Vec2, or toArray throws ArrayStoreException.
    this.points = points.toArray(new Vec2[points.size()]);
  }

  private Polyline(Vec2[] points) {
    this.points = points;
  }

  public Vec2[] points() {
    return points.clone();
  }

  /** The same points, last first. */
  public Polyline reversed() {
    Vec2[] r = new Vec2[points.length];
    for (int i = 0; i < points.length; i++) r[i] = points[points.length - 1 - i];
    return new Polyline(r);
  }
}
