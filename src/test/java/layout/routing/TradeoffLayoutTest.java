/*
 * Checks that the tradeoff value of TradeoffLayout decides which phases run. It lays out a fresh
 * two-node graph at three settings and reads back the node gap and the bend count. It also checks
 * that routing alone leaves the nodes of two separate components exactly where they were set.
 */
package layout.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graph.base.Edge;
import graph.base.Node;
import layout.edge.GraphMapper;
import org.junit.jupiter.api.Test;

class TradeoffLayoutTest {

  /**
   * A new graph on every call, so each setting starts from unmoved nodes: the centres lie 10 apart
   * in x and 25 in y, joined by one edge with no bends.
   */
  private static GraphMapper overlapping() {
    GraphMapper g = new GraphMapper();
    Node a = g.createNode(), b = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(b, 10, 25);
    g.createEdge(a, b);
    return g;
  }

  @Test
  void theTradeoffDecidesWhichPhasesRun() {
    // at 1.0 the nodes are moved apart and the edge is routed with one bend
    GraphMapper g = overlapping();
    // No setTradeoff call here, so this case runs at the tradeoff a new TradeoffLayout starts
    // with.
    TradeoffLayout layout = new TradeoffLayout();
    layout.doLayout(g);
    Node a = g.firstNode(), b = g.lastNode();
    Edge e = g.firstEdge();
    // Moved apart means the centres differ by at least 30 on one axis or the other; the test
    // leaves open which axis the layout uses.
    assertTrue(Math.abs(g.getCenterX(a) - g.getCenterX(b)) >= 30
        || Math.abs(g.getCenterY(a) - g.getCenterY(b)) >= 30);
    assertEquals(1, g.getEdgeLayout(e).pointCount());

    // at 0.3 only the edge is routed: the nodes stay where they were
    g = overlapping();
    layout.setTradeoff(0.3);
    layout.doLayout(g);
    // Only the y gap is compared, within 1e-9, against the 25 that overlapping() set.
    assertEquals(25, g.getCenterY(g.lastNode()) - g.getCenterY(g.firstNode()), 1e-9);
    assertEquals(1, g.getEdgeLayout(g.firstEdge()).pointCount());

    // below 0.2 nothing changes
    g = overlapping();
    layout.setTradeoff(0.1);
    layout.doLayout(g);
    assertEquals(25, g.getCenterY(g.lastNode()) - g.getCenterY(g.firstNode()), 1e-9);
    assertEquals(0, g.getEdgeLayout(g.firstEdge()).pointCount());
  }

  @Test
  void routingAloneKeepsTheNodesOfEveryComponent() {
    GraphMapper g = new GraphMapper();
    // An edge is made only when i is odd, giving the pairs 0-1 and 2-3: two components far apart
    // in x.
    double[][] at = {{0, 0}, {100, 80}, {300, 0}, {400, 90}};
    Node[] w = new Node[4];
    for (int i = 0; i < 4; i++) {
      w[i] = g.createNode();
      g.setSize(w[i], 30, 20);
      g.setCenter(w[i], at[i][0], at[i][1]);
      if (i % 2 == 1) g.createEdge(w[i - 1], w[i]);
    }
    TradeoffLayout layout = new TradeoffLayout();
    layout.setTradeoff(0.3);
    layout.doLayout(g);
    for (int i = 0; i < 4; i++) {
      assertEquals(at[i][0], g.getCenterX(w[i]), 1e-9, "node " + i);
      assertEquals(at[i][1], g.getCenterY(w[i]), 1e-9, "node " + i);
    }
  }
}
