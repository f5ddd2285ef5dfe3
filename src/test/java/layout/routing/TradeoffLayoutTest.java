package layout.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graph.base.Edge;
import graph.base.Node;
import layout.edge.GraphMapper;
import org.junit.jupiter.api.Test;

class TradeoffLayoutTest {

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
    TradeoffLayout layout = new TradeoffLayout();
    layout.doLayout(g);
    Node a = g.firstNode(), b = g.lastNode();
    Edge e = g.firstEdge();
    assertTrue(Math.abs(g.getCenterX(a) - g.getCenterX(b)) >= 30
        || Math.abs(g.getCenterY(a) - g.getCenterY(b)) >= 30);
    assertEquals(1, g.getEdgeLayout(e).pointCount());

    // at 0.3 only the edge is routed: the nodes stay where they were
    g = overlapping();
    layout.setTradeoff(0.3);
    layout.doLayout(g);
    assertEquals(25, g.getCenterY(g.lastNode()) - g.getCenterY(g.firstNode()), 1e-9);
    assertEquals(1, g.getEdgeLayout(g.firstEdge()).pointCount());

    // below 0.2 nothing changes
    g = overlapping();
    layout.setTradeoff(0.1);
    layout.doLayout(g);
    assertEquals(25, g.getCenterY(g.lastNode()) - g.getCenterY(g.firstNode()), 1e-9);
    assertEquals(0, g.getEdgeLayout(g.firstEdge()).pointCount());
  }
}
