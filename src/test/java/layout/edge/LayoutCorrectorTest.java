/*
 * Checks that the layout corrector drops bend points that lie on a straight run of an edge's path,
 * along with repeats, and keeps real turns, including one that doubles back.
 */
package layout.edge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import graph.base.Edge;
import graph.base.ItemList;
import graph.base.Node;
import layout.geom.Point;
import org.junit.jupiter.api.Test;

class LayoutCorrectorTest {

  @Test
  void dropsBendsThatDoNotTurnThePath() {
    GraphMapper g = new GraphMapper();
    Node a = g.createNode(), b = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(b, 100, 100);
    Edge e = g.createEdge(a, b);
    ItemList bends = new ItemList();
    // on the way, a corner, a repeated corner, on the way again; a turn back stays
    for (double[] p : new double[][] {{50, 0}, {100, 0}, {100, 0}, {100, 150}, {100, 120}}) {
      bends.add(new Point(p[0], p[1]));
    }
    g.setPoints(e, bends);
    new LayoutCorrector().apply(g);
    assertArrayEquals(new Point[] {new Point(100, 0), new Point(100, 150)},
        g.getPoints(e).toArray(new Point[0]));
  }
}
