/*
 * Runs the Kandinsky layouter on two small graphs and checks the drawing it writes back into the
 * mapper. Every path segment must be horizontal or vertical, and node centers must end far enough
 * apart that equal-sized boxes cannot overlap. The layout result must also report the expected
 * bend count. The first graph is a house of nodes at given centers, where at least one bend is
 * expected. The second is a star of four edges around one center, laid out with explicit edge and
 * routing styles, where none is expected.
 */
package graph.layout.orthogonal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graph.base.Edge;
import graph.base.ItemList;
import graph.base.Node;
import layout.edge.GraphMapper;
import layout.geom.Point;
import org.junit.jupiter.api.Test;

class KandinskyLayouterTest {

  @Test
  void drawsEdgesOrthogonallyWithoutNodeOverlaps() {
    GraphMapper g = new GraphMapper();
    // a house: square, roof, and a diagonal that crosses an inner edge
    double[][] at = {{0, 100}, {100, 100}, {100, 200}, {0, 200}, {50, 0}, {30, 170}};
    Node[] v = new Node[at.length];
    for (int i = 0; i < at.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 20);
      g.setCenter(v[i], at[i][0], at[i][1]);
    }
    // Edge 0 to 2 is the square's diagonal, and edges 1 to 5 and 5 to 3 pass through node 5, which
    // sits inside the square.
    int[][] ends = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {0, 4}, {4, 1}, {0, 2}, {1, 5}, {5, 3}};
    for (int[] e : ends) g.createEdge(v[e[0]], v[e[1]]);

    KandinskyLayouter layouter = new KandinskyLayouter();
    layouter.doLayout(g);

    for (Edge e : g.getEdgeArray()) {
      ItemList path = g.getPathPoints(e);
      Point[] p = path.toArray(new Point[0]);
      // Each pair of consecutive path points must share x or y; a path of one or no points has no
      // segment and passes trivially.
      for (int k = 1; k < p.length; k++) {
        assertTrue(p[k].x == p[k - 1].x || p[k].y == p[k - 1].y, "edge " + e + " " + path);
      }
    }
    for (Node a : v) {
      for (Node b : v) {
        if (a == b) continue;
        // The thresholds are the node width 30 and height 20 set above: boxes of one size are
        // disjoint exactly when their centers differ by a full width or a full height.
        boolean apart = Math.abs(g.getCenterX(a) - g.getCenterX(b)) >= 30
            || Math.abs(g.getCenterY(a) - g.getCenterY(b)) >= 20;
        assertTrue(apart, a + " overlaps " + b);
      }
    }
    assertTrue(layouter.getLayoutResult().getBendCount() >= 1);
  }

  @Test
  void backwardCompactionKeepsEdgesOrthogonal() {
    GraphMapper g = new GraphMapper();
    Node c = g.createNode();
    g.setCenter(c, 0, 0);
    double[][] at = {{100, 0}, {0, 100}, {-100, 0}, {0, -100}};
    for (int i = 0; i < 4; i++) {
      Node v = g.createNode();
      g.setCenter(v, at[i][0], at[i][1]);
      g.createEdge(c, v);
    }
    KandinskyLayouter layouter = new KandinskyLayouter();
    layouter.setEdgeStyle((short) 1);
    layouter.setRoutingStyle((short) 4);
    layouter.doLayout(g);
    for (Edge e : g.getEdgeArray()) {
      Point[] p = g.getPathPoints(e).toArray(new Point[0]);
      for (int k = 1; k < p.length; k++) assertTrue(p[k].x == p[k - 1].x || p[k].y == p[k - 1].y);
    }
    // The four leaves sit on the two axes through the center, so every edge can run straight and
    // zero bends are expected.
    assertTrue(layouter.getLayoutResult().getBendCount() == 0);
  }
}
