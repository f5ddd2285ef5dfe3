package B.G;

import layout.geom.Point;

/** Puts the labels of an edge beside the middle segment of its path. */
public class v extends B.G.E.A_2 {

  @Override
  protected int segment(Point[] path) {
    // Five points (three bends) pick segment 1; two points (no bends) pick segment 0.
    return (path.length - 2) / 2;
  }
}
