package B.G.E;

import layout.geom.Point;

/** Puts the labels of an edge beside its longest segment. */
public class D extends A_2 {

  @Override
  protected int segment(Point[] path) {
    int best = 0;
    // Only a strictly longer segment wins, so a tie keeps the earlier segment.
    for (int i = 1; i + 1 < path.length; i++)
      if (path[i].distance(path[i + 1]) > path[best].distance(path[best + 1])) best = i;
    return best;
  }
}
