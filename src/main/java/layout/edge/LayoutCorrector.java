package layout.edge;

import graph.base.Edge;
import graph.base.ItemList;
import layout.geom.Point;

/**
 * Cleans up the edge paths of a layout: drops the bends that do not turn the path (bends on
 * the straight line between their neighbours, and repeated points).
 */
public class LayoutCorrector {

  public void apply(Graph g) {
    for (Edge e : g.getEdgeArray()) {
      Point[] bends = (Point[]) g.getPoints(e).toArray(new Point[0]);
      ItemList kept = new ItemList();
      // prev is the last kept point, not the last bend, so a whole run of collinear bends is
      // dropped.
      Point prev = g.getSourcePointAbs(e);
      for (int k = 0; k < bends.length; k++) {
        Point next = k + 1 < bends.length ? bends[k + 1] : g.getTargetPointAbs(e);
        Point p = bends[k];
        // cross 0 means collinear. Example: prev (0,0), p (5,0), next (10,0) gives cross 0, dot
        // 25, so p is dropped. With next (2,0), dot is -15 and the path turns back, so p is kept.
        // A repeated point gives cross 0 and dot 0, so it is dropped.
        double cross = (p.x - prev.x) * (next.y - p.y) - (p.y - prev.y) * (next.x - p.x);
        double dot = (p.x - prev.x) * (next.x - p.x) + (p.y - prev.y) * (next.y - p.y);
        if (cross != 0 || dot < 0) {
          kept.add(p);
          prev = p;
        }
      }
      // The path is written only when a bend was dropped.
      if (kept.size() != bends.length) {
        g.setPoints(e, kept);
      }
    }
  }
}
