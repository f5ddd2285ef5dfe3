/*
 * Tests the radial tree layout in three cases: children fan out inside the configured spans
 * without overlapping, the caller's edge directions are kept, and a graph with a cycle is refused.
 * All nodes are 30 by 20; overlap compares bounding boxes, and angle measures the direction
 * between node centres.
 */
package app.layout.radial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graph.base.Edge;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NotATreeException;
import layout.edge.Graph;
import layout.edge.GraphMapper;
import org.junit.jupiter.api.Test;

class RadialLayoutTest {
  static Node node(Graph g) {
    Node v = g.createNode();
    g.setSize(v, 30, 20);
    return v;
  }

  /**
   * Boxes overlap when their centres are closer than half the summed widths and, at the same time,
   * half the summed heights.
   */
  static boolean overlap(Graph g, Node a, Node b) {
    return Math.abs(g.getCenterX(a) - g.getCenterX(b)) < (g.getWidth(a) + g.getWidth(b)) / 2
        && Math.abs(g.getCenterY(a) - g.getCenterY(b)) < (g.getHeight(a) + g.getHeight(b)) / 2;
  }

  @Test
  void fansChildrenInsideTheSpansWithoutOverlaps() {
    Graph g = new GraphMapper();
    Node r = node(g);
    Node[] kids = new Node[4];
    for (int i = 0; i < kids.length; i++) {
      kids[i] = node(g);
      g.createEdge(r, kids[i]);
      for (int k = 0; k < 3; k++) g.createEdge(kids[i], node(g));
    }
    RadialLayout layout = new RadialLayout();
    // r is created first, so this strategy is expected to pick it as the centre of the fan.
    layout.setRootStrategy(RadialLayout.ROOT_STRATEGY_FIRST);
    layout.setRootSpan(180);
    layout.setChildSpan(90);
    layout.doLayout(g);

    Node[] all = g.getNodeArray();
    for (int i = 0; i < all.length; i++) {
      for (int j = i + 1; j < all.length; j++) {
        assertFalse(overlap(g, all[i], all[j]), all[i] + " overlaps " + all[j]);
      }
    }
    // the root's children lie in the 180 degree fan round 0 degrees, the grandchildren in the
    // 90 degree fan round the direction away from the root
    for (NodeCursor nc = r.children(); nc.ok(); nc.next()) {
      Node c = nc.node();
      double out = angle(g, r, c);
      // A 180 degree span round 0 degrees reaches 90 degrees either way, with 1e-6 of slack for
      // rounding.
      assertTrue(Math.abs(out) <= 90 + 1e-6, "child at " + out);
      double sum = 0;
      for (NodeCursor gc = c.children(); gc.ok(); gc.next()) {
        // IEEEremainder folds the difference into -180 to 180, so a grandchild at 350 beside an
        // outward direction of 10 counts as -20, not 340.
        double d = Math.IEEEremainder(angle(g, c, gc.node()) - out, 360);
        assertTrue(Math.abs(d) <= 45 + 1e-6, "grandchild at " + d);
        sum += d;
      }
      // the room left in the span is shared out among the children alone: the fan is centred
      assertEquals(0, sum, 1e-6);
    }
  }

  /**
   * Degrees from the centre of from to the centre of to, measured by atan2 from the positive x
   * axis.
   */
  static double angle(Graph g, Node from, Node to) {
    return Math.toDegrees(Math.atan2(g.getCenterY(to) - g.getCenterY(from), g.getCenterX(to) - g.getCenterX(from)));
  }

  @Test
  void leavesTheCallersEdgesPointingAsTheyWere() {
    Graph g = new GraphMapper();
    Node r = node(g);
    for (int i = 0; i < 4; i++) {
      Node b = node(g);
      // half of the root's edges and all leaf edges below them point towards the root
      if (i % 2 == 0) g.createEdge(b, r); else g.createEdge(r, b);
      // Each leaf edge points towards its branch node.
      g.createEdge(node(g), b);
    }
    Edge[] edges = g.getEdgeArray();
    Node[][] ends = new Node[edges.length][];
    // Both ends are copied before the layout, so any reversal the layout leaves in place shows up
    // as a changed end.
    for (int i = 0; i < edges.length; i++) ends[i] = new Node[] {edges[i].source(), edges[i].target()};
    new RadialLayout().doLayout(g);
    for (int i = 0; i < edges.length; i++) {
      assertSame(ends[i][0], edges[i].source());
      assertSame(ends[i][1], edges[i].target());
    }
  }

  @Test
  void rejectsACycle() {
    Graph g = new GraphMapper();
    Node a = node(g), b = node(g), c = node(g);
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, a);
    assertFalse(new RadialLayout().isApplicable(g));
    // Both entry points must refuse the cycle: isApplicable answers false and layout throws.
    assertThrows(NotATreeException.class, () -> new RadialLayout().layout(g));
  }
}
