package layout.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graph.base.Edge;
import graph.base.Node;
import graph.layout.orthogonal.LayoutConfig;
import layout.edge.Graph;
import layout.edge.GraphMapper;
import layout.edge.LayoutModule;
import layout.geom.Point;
import org.junit.jupiter.api.Test;

class LayoutEngineTest {

  /** A square with a diagonal and a pendant node, drawn at the given places. */
  private static GraphMapper smallGraph() {
    GraphMapper g = new GraphMapper();
    double[][] at = {{0, 0}, {100, 0}, {100, 100}, {0, 100}, {200, 50}};
    Node[] v = new Node[at.length];
    for (int i = 0; i < at.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 20);
      g.setCenter(v[i], at[i][0], at[i][1]);
    }
    int[][] ends = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {0, 2}, {1, 4}};
    for (int[] e : ends) g.createEdge(v[e[0]], v[e[1]]);
    return g;
  }

  private static void assertOrthogonalWithoutOverlaps(Graph g) {
    for (Edge e : g.getEdgeArray()) {
      Point[] p = (Point[]) g.getPathPoints(e).toArray(new Point[0]);
      for (int k = 1; k < p.length; k++) {
        assertTrue(p[k].x == p[k - 1].x || p[k].y == p[k - 1].y, "edge " + e);
      }
    }
    Node[] nodes = g.getNodeArray();
    for (Node a : nodes) {
      for (Node b : nodes) {
        if (a == b) continue;
        assertTrue(Math.abs(g.getCenterX(a) - g.getCenterX(b)) >= 30
            || Math.abs(g.getCenterY(a) - g.getCenterY(b)) >= 20, a + " overlaps " + b);
      }
    }
  }

  @Test
  void doLayoutDrawsASmallGraphOrthogonally() {
    GraphMapper g = smallGraph();
    LayoutEngine engine = new LayoutEngine();
    engine.setGridSize(10);
    engine.doLayout(g);
    assertOrthogonalWithoutOverlaps(g);
    // the spacing provider of the simple styles is gone again
    assertNull(g.getDataProvider(LayoutConfig.PROVIDER_KEY));
  }

  @Test
  void everyStyleLaysOutANodeOfFiveEdges() {
    for (int style = 0; style <= 6; style++) {
      GraphMapper g = new GraphMapper();
      Node c = g.createNode();
      g.setSize(c, 30, 30);
      for (int i = 0; i < 5; i++) {
        Node v = g.createNode();
        g.setSize(v, 30, 30);
        g.setCenter(v, 100 * Math.cos(2 * Math.PI * i / 5), 100 * Math.sin(2 * Math.PI * i / 5));
        g.createEdge(c, v);
      }
      LayoutEngine engine = new LayoutEngine();
      engine.setLayoutStyle(style);
      engine.doLayout(g);

      assertEquals(6, g.nodeCount());
      assertEquals(5, g.edgeCount());
      assertOrthogonalWithoutOverlaps(g);
      for (Edge e : g.getEdgeArray()) {
        Object[] p = g.getPolyline(e).toArray();
        for (Object[] end : new Object[][] {{e.source(), p[0]}, {e.target(), p[p.length - 1]}}) {
          Node v = (Node) end[0];
          Point q = (Point) end[1];
          assertTrue(g.getWidth(v) == 30 && g.getHeight(v) == 30 && Math.abs(q.x - g.getCenterX(v)) <= 15
              && Math.abs(q.y - g.getCenterY(v)) <= 15, "style " + style + ": " + e + " ends off its node");
        }
      }
    }
  }

  @Test
  void orthogonalLayoutConfigRunsTheRadialStyleWithItsGridSettings() {
    OrthogonalLayoutConfig module = new OrthogonalLayoutConfig();
    module.setGridSize(30);
    LayoutModule.Spacing spacing = module.getNodeOption().getSpacing();
    assertEquals(60, spacing.getNodeSpacing());
    assertEquals(30, spacing.getGridSpacing());
    LayoutEngine engine = (LayoutEngine) module.getLayouter();
    assertEquals(LayoutEngine.STYLE_FOUR, engine.getLayoutStyle());
    assertEquals(30, engine.getGridSize());

    GraphMapper g = smallGraph();
    engine.doLayout(g);
    assertOrthogonalWithoutOverlaps(g);
  }

  @Test
  void orthogonalLayoutConfigPlacesNodesAndEdgesWithItsSpacingAndEdgeDistance() {
    OrthogonalLayoutConfig module = new OrthogonalLayoutConfig();
    LayoutEngine engine = (LayoutEngine) module.getLayouter();
    module.getNodeOption().getSpacing().setNodeSpacing(400);
    GraphMapper g = smallGraph();
    engine.doLayout(g);
    for (Node a : g.getNodeArray()) {
      for (Node b : g.getNodeArray()) {
        assertTrue(a == b || Math.abs(g.getCenterX(a) - g.getCenterX(b)) >= 30 + 400
            || Math.abs(g.getCenterY(a) - g.getCenterY(b)) >= 20 + 400, a + " near " + b);
      }
    }
    // edges are placed on lines at least the edge distance apart
    module.setEdgeDistance(600);
    g = smallGraph();
    engine.doLayout(g);
    java.util.TreeSet<Double> xs = new java.util.TreeSet<>();
    for (Node v : g.getNodeArray()) xs.add(g.getCenterX(v));
    for (Edge e : g.getEdgeArray()) {
      for (Object p : g.getPoints(e).toArray()) xs.add(((Point) p).x);
    }
    for (Double x : xs) {
      Double next = xs.higher(x);
      assertTrue(next == null || next - x >= 600, x + " and " + next);
    }
  }
}
