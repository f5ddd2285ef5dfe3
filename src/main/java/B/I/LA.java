package B.I;

import app.layering.LayerRegion;

import java.awt.geom.Rectangle2D;
import java.util.Map;

/** The result of a swimlane layout: the bounds of the drawing and of each lane. */
public class LA {
  private final Rectangle2D bounds;
  private final Map<LayerRegion, Rectangle2D> lanes;

  /**
   * Keeps the references it gets, so later changes to the map show here.
   */
  public LA(Rectangle2D bounds, Map<LayerRegion, Rectangle2D> lanes) {
    this.bounds = bounds;
    this.lanes = lanes;
  }
}
