package app.edit.edge;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * Clips the path of an edge shape at its end nodes (through {@link PathRouter}) for the shapes
 * that build their path in their hit-test hook.
 */
public final class HitTester {
  private HitTester() {
  }

  /**
   * Hands straight through to PathRouter.routeOpen and returns the router's result byte as it is.
   */
  public static byte calculate(EdgeLayout shape, GeneralPath path, Point2D src, Point2D tgt) {
    return PathRouter.routeOpen(shape, path, src, tgt);
  }

  /**
   * The same pass-through, to PathRouter.routeFlattened.
   */
  public static byte calculateInto(EdgeLayout shape, GeneralPath in, GeneralPath out, Point2D src, Point2D tgt) {
    return PathRouter.routeFlattened(shape, in, out, src, tgt);
  }
}
