package B.G.E;

import B.G.C_2;
import B.G.z;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.ItemList;
import layout.edge.Graph;
import layout.geom.Point;

/**
 * Places the labels of the edges of a laid-out graph: each label goes beside the segment that
 * {@link #segment} picks, at the distance its model gives, the next label one distance further.
 * The places are kept as z[] per edge under {@link z#L}.
 */
public abstract class A_2 {

  private C_2 model = new C_2();

  public void A(C_2 model) {
    this.model = model;
  }

  /** The index of the path segment the labels of e go to (path = source, bends, target). */
  protected abstract int segment(Point[] path);

  public void label(Graph graph) {
    EdgeMap places = graph.createEdgeMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int count = graph.getEdgePorts(e).length;
      // One place per entry of getEdgePorts; an edge with none gets no entry in the map at all.
      if (count == 0) continue;
      ItemList bends = graph.getPoints(e);
      // The path holds the bends plus both ends, so it has at least two points, and segment must
      // return 0 to length - 2.
      Point[] path = new Point[bends.size() + 2];
      path[0] = graph.getSourcePointAbs(e);
      for (int i = 0; i < bends.size(); i++) path[i + 1] = (Point) bends.get(i);
      path[path.length - 1] = graph.getTargetPointAbs(e);
      int s = segment(path);
      Point p = path[s], q = path[s + 1];
      // Coincident ends give length 0; the floor keeps the division finite, and the normal becomes
      // (0, 0), so all labels land on the midpoint.
      double len = Math.max(1e-9, p.distance(q));
      // the normal of the segment, to its left
      double nx = -(q.y - p.y) / len, ny = (q.x - p.x) / len;
      z[] labels = new z[count];
      for (int i = 0; i < count; i++) {
        // With distance 10 and three labels, they sit 10, 20 and 30 from the middle.
        double d = model.A() * (i + 1);
        labels[i] = new z((p.x + q.x) / 2 + nx * d, (p.y + q.y) / 2 + ny * d);
      }
      places.set(e, labels);
    }
    // The map is registered once, after every edge has its places.
    graph.addDataProvider(z.L, places);
  }
}
