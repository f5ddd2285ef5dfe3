/*
 * Runs LayoutEngine and the other orthogonal layouters, which are listed in ORTHOGONAL, on small
 * graphs. After each run it checks that every edge is orthogonal and ends on its nodes, and that
 * no two nodes overlap. Tests cover doubled edges, grid sizes, every LayoutEngine style and every
 * KandinskyLayouter routing style on a five-edge star, and separate components that must keep
 * their own shape and not overlap. The last two tests check that OrthogonalLayoutConfig passes its
 * grid, node spacing and edge distance settings through to the LayoutEngine it holds.
 */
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
    // The edges form the square 0-1-2-3, the diagonal 0-2, and node 4 hanging off node 1.
    int[][] ends = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {0, 2}, {1, 4}};
    for (int[] e : ends) g.createEdge(v[e[0]], v[e[1]]);
    return g;
  }

  private static void assertOrthogonalWithoutOverlaps(Graph g) {
    for (Edge e : g.getEdgeArray()) {
      Point[] p = (Point[]) g.getPolyline(e).toArray(new Point[0]);
      for (int k = 1; k < p.length; k++) {
        assertTrue(p[k].x == p[k - 1].x || p[k].y == p[k - 1].y, "edge " + e);
      }
      // Pairs each end node with the matching end of the polyline: the source with the first point
      // and the target with the last.
      for (Object[] end : new Object[][] {{e.source(), p[0]}, {e.target(), p[p.length - 1]}}) {
        Node v = (Node) end[0];
        Point q = (Point) end[1];
        assertTrue(Math.abs(q.x - g.getCenterX(v)) <= g.getWidth(v) / 2
            && Math.abs(q.y - g.getCenterY(v)) <= g.getHeight(v) / 2, e + " ends off its node");
      }
    }
    Node[] nodes = g.getNodeArray();
    for (Node a : nodes) {
      for (Node b : nodes) {
        if (a == b) continue;
        // Boxes are disjoint if their centers are separated in x by half the sum of the widths, or
        // in y by half the sum of the heights; each unordered pair is checked twice.
        assertTrue(Math.abs(g.getCenterX(a) - g.getCenterX(b)) >= (g.getWidth(a) + g.getWidth(b)) / 2
            || Math.abs(g.getCenterY(a) - g.getCenterY(b)) >= (g.getHeight(a) + g.getHeight(b)) / 2, a + " overlaps " + b);
      }
    }
  }

  /** The orthogonal layouters over the layout engine's pipeline. */
  private static final java.util.List<java.util.function.Consumer<GraphMapper>> ORTHOGONAL = java.util.List.of(
      g -> new LayoutEngine().doLayout(g),
      g -> new graph.layout.orthogonal.KandinskyLayouter().doLayout(g),
      g -> new layout.orthogonal.mixed.MixedOrthogonalLayouter().doLayout(g),
      g -> {
        // The same layouter again, with mixed mode switched on.
        layout.orthogonal.mixed.MixedOrthogonalLayouter mixed = new layout.orthogonal.mixed.MixedOrthogonalLayouter();
        mixed.setMixedMode(true);
        mixed.doLayout(g);
      },
      g -> {
        // DirectedEdgeLayout with ColorPreviewModel set explicitly.
        DirectedEdgeLayout directed = new DirectedEdgeLayout();
        directed.setModel(new layout.edge.ColorPreviewModel());
        directed.doLayout(g);
      });

  /** Nodes of the given width, height and center; edges between the given node indices. */
  private static GraphMapper graph(double[][] nodes, int[][] edges) {
    GraphMapper g = new GraphMapper();
    Node[] v = new Node[nodes.length];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], nodes[i][0], nodes[i][1]);
      // Each node row holds width, height, center x and center y, in that order.
      g.setCenter(v[i], nodes[i][2], nodes[i][3]);
    }
    for (int[] e : edges) g.createEdge(v[e[0]], v[e[1]]);
    return g;
  }

  @Test
  void orthogonalLayoutersLayADoubledEdgeOut() {
    for (java.util.function.Consumer<GraphMapper> layouter : ORTHOGONAL) {
      // A square of four nodes with edge 0-1 given twice, so there are five edges, one pair of
      // them parallel.
      GraphMapper g = graph(new double[][] {{30, 30, 0, 0}, {30, 30, 120, 0}, {30, 30, 120, 100}, {30, 30, 0, 100}},
          new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {0, 1}});
      layouter.accept(g);
      // The counts must hold after the run, so the parallel edge is neither merged nor dropped.
      assertEquals(4, g.nodeCount());
      assertEquals(5, g.edgeCount());
      assertOrthogonalWithoutOverlaps(g);
      // the doubled edge 1-5 is crossed by 0-3
      g = graph(new double[][] {{54, 20, 306, 353}, {34, 34, 108, 303}, {32, 31, 336, 358}, {56, 29, 364, 28},
          {59, 35, 376, 389}, {30, 28, 494, 10}}, new int[][] {{0, 1}, {0, 2}, {0, 3}, {1, 4}, {1, 5}, {3, 5}, {4, 0}, {1, 5}});
      layouter.accept(g);
      assertEquals(8, g.edgeCount());
      assertOrthogonalWithoutOverlaps(g);
    }
  }

  @Test
  void doLayoutPutsNoTwoNodesOnOnePoint() {
    // At 60 the grid is wider than every node in this graph (they are 33 to 53 wide), so distinct
    // nodes may not snap to one point.
    for (int grid : new int[] {25, 60}) {
      GraphMapper g = graph(new double[][] {{33, 20, 93, 90}, {46, 36, 397, 288}, {51, 34, 523, 299},
          {51, 28, 495, 80}, {46, 33, 373, 38}, {53, 29, 195, 108}},
          new int[][] {{0, 1}, {1, 2}, {2, 3}, {0, 4}, {3, 5}, {2, 0}});
      LayoutEngine engine = new LayoutEngine();
      engine.setGridSize(grid);
      engine.doLayout(g);
      assertOrthogonalWithoutOverlaps(g);
    }
  }

  @Test
  void doLayoutDrawsASmallGraphOrthogonally() {
    GraphMapper g = smallGraph();
    LayoutEngine engine = new LayoutEngine();
    // A grid of 10 is finer than every node size of smallGraph.
    engine.setGridSize(10);
    engine.doLayout(g);
    assertOrthogonalWithoutOverlaps(g);
    // the spacing provider of the simple styles is gone again
    assertNull(g.getDataProvider(LayoutConfig.PROVIDER_KEY));
  }

  @Test
  void everyStyleLaysOutANodeOfFiveEdges() {
    java.util.List<java.util.function.Consumer<GraphMapper>> styles = new java.util.ArrayList<>();
    // Seven LayoutEngine style values (0 to 6) and five KandinskyLayouter routing styles (0 to 4)
    // give twelve layouters.
    for (int style = 0; style <= 6; style++) {
      // The loop variable cannot be captured by the lambda, so each value is copied into a fresh
      // effectively final local.
      int s = style;
      styles.add(g -> {
        LayoutEngine engine = new LayoutEngine();
        engine.setLayoutStyle(s);
        engine.doLayout(g);
      });
    }
    for (short style = 0; style <= 4; style++) {
      short s = style;
      styles.add(g -> {
        graph.layout.orthogonal.KandinskyLayouter kandinsky = new graph.layout.orthogonal.KandinskyLayouter();
        kandinsky.setRoutingStyle(s);
        kandinsky.doLayout(g);
      });
    }
    for (java.util.function.Consumer<GraphMapper> layouter : styles) {
      double[][] star = new double[6][];
      star[0] = new double[] {30, 30, 0, 0};
      for (int i = 0; i < 5; i++) {
        // Five neighbors spread 72 degrees apart on a circle of radius 100 around the hub at the
        // origin.
        star[i + 1] = new double[] {30, 30, 100 * Math.cos(2 * Math.PI * i / 5), 100 * Math.sin(2 * Math.PI * i / 5)};
      }
      GraphMapper g = graph(star, new int[][] {{0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5}});
      layouter.accept(g);

      assertEquals(6, g.nodeCount());
      assertEquals(5, g.edgeCount());
      assertOrthogonalWithoutOverlaps(g);
      // All six nodes must keep their 30 by 30 size.
      for (Node v : g.getNodeArray()) assertTrue(g.getWidth(v) == 30 && g.getHeight(v) == 30);
    }
  }

  @Test
  void orthogonalLayoutersLayComponentsOutAsAloneAndApart() {
    for (java.util.function.Consumer<GraphMapper> layouter : ORTHOGONAL) {
      GraphMapper g = new GraphMapper();
      // A single triangle is laid out on its own first, and two offsets are recorded: from node 0
      // to node 1 in x, and from node 0 to node 2 in y.
      Node[] alone = triangle(g, 0);
      layouter.accept(g);
      double[] shape = {g.getCenterX(alone[1]) - g.getCenterX(alone[0]), g.getCenterY(alone[2]) - g.getCenterY(alone[0])};

      g = new GraphMapper();
      // and a lone node
      Node[][] parts = {triangle(g, 0), triangle(g, 300), {g.createNode(), g.createNode()}, {g.createNode()}};
      for (int i = 0; i < 3; i++) {
        // Steps 0 and 1 place the two-node component and step 2 places the lone node: 40 by 30
        // boxes centered at (700, 0), (800, 60) and (900, 120).
        Node v = i < 2 ? parts[2][i] : parts[3][0];
        g.setSize(v, 40, 30);
        g.setCenter(v, 700 + 100 * i, 60 * i);
      }
      g.createEdge(parts[2][0], parts[2][1]);
      layouter.accept(g);

      assertEquals(9, g.nodeCount());
      assertEquals(7, g.edgeCount());
      assertOrthogonalWithoutOverlaps(g);
      for (Node[] v : parts) {
        if (v.length == 3) {
          // Each triangle must keep, within 1e-6, the offsets it had when laid out alone, so
          // adding other components does not change its shape.
          assertEquals(shape[0], g.getCenterX(v[1]) - g.getCenterX(v[0]), 1e-6);
          assertEquals(shape[1], g.getCenterY(v[2]) - g.getCenterY(v[0]), 1e-6);
        }
        for (Node[] w : parts) {
          // Compares every pair of components, including each with itself; only distinct
          // components must have disjoint bounds.
          java.awt.geom.Rectangle2D r = bounds(g, v), q = bounds(g, w);
          assertTrue(v == w || !r.intersects(q), "components overlap");
        }
      }
    }
  }

  /** A triangle of 30 by 30 nodes, drawn dx further right than at (0,0), (100,50), (200,0). */
  private static Node[] triangle(GraphMapper g, double dx) {
    Node[] v = new Node[3];
    for (int i = 0; i < 3; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
      g.setCenter(v[i], dx + 100 * i, i == 1 ? 50 : 0);
    }
    for (int i = 0; i < 3; i++) g.createEdge(v[i], v[(i + 1) % 3]);
    return v;
  }

  /** The bounds of the nodes and of the polylines of the edges from them. */
  private static java.awt.geom.Rectangle2D bounds(Graph g, Node[] nodes) {
    // Starts as an empty rectangle at the first node's corner and grows with each box and point
    // added.
    java.awt.geom.Rectangle2D r = new java.awt.geom.Rectangle2D.Double(g.getX(nodes[0]), g.getY(nodes[0]), 0, 0);
    for (Node v : nodes) {
      r.add(new java.awt.geom.Rectangle2D.Double(g.getX(v), g.getY(v), g.getWidth(v), g.getHeight(v)));
      // Only out-edges are walked, so each edge is counted once, from its source.
      for (graph.base.EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        for (Object p : g.getPolyline(ec.edge()).toArray()) r.add(((Point) p).x, ((Point) p).y);
      }
    }
    return r;
  }

  @Test
  void orthogonalLayoutConfigRunsTheRadialStyleWithItsGridSettings() {
    OrthogonalLayoutConfig module = new OrthogonalLayoutConfig();
    module.setGridSize(30);
    // Per the asserts, a grid size of 30 yields node spacing 60 and grid spacing 30.
    LayoutModule.Spacing spacing = module.getNodeOption().getSpacing();
    assertEquals(60, spacing.getNodeSpacing());
    assertEquals(30, spacing.getGridSpacing());
    // The module's layouter is expected to be a LayoutEngine, set to STYLE_FOUR and using the
    // module's grid size.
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
    // The spacing is changed after the engine was obtained from the module, and the check below
    // expects the engine's layout to honor it.
    module.getNodeOption().getSpacing().setNodeSpacing(400);
    GraphMapper g = smallGraph();
    engine.doLayout(g);
    for (Node a : g.getNodeArray()) {
      for (Node b : g.getNodeArray()) {
        // Nodes are 30 by 20, so centers must be at least 15 + 15 + 400 = 430 apart in x or 10 +
        // 10 + 400 = 420 apart in y.
        assertTrue(a == b || Math.abs(g.getCenterX(a) - g.getCenterX(b)) >= 30 + 400
            || Math.abs(g.getCenterY(a) - g.getCenterY(b)) >= 20 + 400, a + " near " + b);
      }
    }
    // edges are placed on lines at least the edge distance apart
    module.setEdgeDistance(600);
    g = smallGraph();
    engine.doLayout(g);
    // The sorted, distinct x values of all node centers and edge bends; each must lie at least 600
    // from the next one.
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
