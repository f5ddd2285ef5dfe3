package layout.backend;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.ItemIterator;
import layout.edge.Graph;
import layout.geom.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts the bends and the crossings of the edge paths of a drawing. A crossing is a point where
 * segments of two paths cross; crossings of paths that share an end node are also counted as
 * adjacent crossings, pairs of paths that cross more than once as multi crossings, and paths
 * that cross themselves as self crossings.
 */
public class StatisticsTool {
  private int bends, crossings, adjacent, multi, self;

  public StatisticsTool() {
  }

  public void collectStatistics(Graph graph) {
    // All counts restart on each call.
    bends = crossings = adjacent = multi = self = 0;
    List<Edge> edges = new ArrayList<>();
    List<Point[]> paths = new ArrayList<>();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      bends += graph.getEdgeLayout(e).pointCount();
      List<Point> pts = new ArrayList<>();
      for (ItemIterator it = graph.getPolyline(e).iterator(); it.hasNext(); it.next()) {
        pts.add((Point) it.current());
      }
      edges.add(e);
      paths.add(pts.toArray(new Point[0]));
    }
    for (int i = 0; i < paths.size(); i++) {
      // An edge counts once as a self crossing, however often it crosses itself.
      if (count(paths.get(i), paths.get(i), true) > 0) self++;
      for (int j = i + 1; j < paths.size(); j++) {
        int c = count(paths.get(i), paths.get(j), false);
        crossings += c;
        Edge e = edges.get(i), f = edges.get(j);
        if (e.source() == f.source() || e.source() == f.target()
            || e.target() == f.source() || e.target() == f.target()) {
          // Adds crossings, not pairs.
          adjacent += c;
        }
        // Counts pairs that cross at least twice, once each.
        if (c > 1) multi++;
      }
    }
  }

  /** Proper crossings between the segments of p and q; for one path, of non-neighbouring segments. */
  private static int count(Point[] p, Point[] q, boolean same) {
    int c = 0;
    for (int i = 0; i + 1 < p.length; i++) {
      // Within one path, segments i and i+1 share a point, so j starts at i+2. That also counts
      // each pair of segments only once.
      for (int j = same ? i + 2 : 0; j + 1 < q.length; j++) {
        if (crosses(p[i], p[i + 1], q[j], q[j + 1])) c++;
      }
    }
    return c;
  }

  private static boolean crosses(Point a, Point b, Point c, Point d) {
    double d1 = side(c, d, a), d2 = side(c, d, b), d3 = side(a, b, c), d4 = side(a, b, d);
    // The signs must be strictly opposite. Touching, an end lying on a segment, or a collinear
    // overlap is not a crossing.
    return d1 * d2 < 0 && d3 * d4 < 0;
  }

  private static double side(Point a, Point b, Point p) {
    // The sign gives the side of line ab that p lies on: positive on one side, negative on the
    // other, zero on the line. For example, a (0,0), b (1,0) and p (0,1) give 1.
    return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
  }

  public int getBends() { return bends; }
  public int getCrossingCount() { return crossings; }
  public int getAdjacentEdgeCrossings() { return adjacent; }
  public int getMultiCrossings() { return multi; }
  public int getSelfCrossings() { return self; }
}
