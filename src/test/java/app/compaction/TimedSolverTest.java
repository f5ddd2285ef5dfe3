package app.compaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graphkit.layout.ortho.shape.ShapeGraph;
import graphkit.layout.ortho.shape.Side;
import layout.geom.Point;
import org.junit.jupiter.api.Test;

class TimedSolverTest {

  /** A cycle drawn through the given grid points (y down); returns its shape. */
  private static ShapeGraph polygon(Graph g, int[][] p) {
    Node[] v = new Node[p.length];
    for (int i = 0; i < p.length; i++) v[i] = g.createNode();
    Edge[] e = new Edge[p.length];
    // The modulo closes the cycle from the last point back to the first.
    for (int i = 0; i < p.length; i++) e[i] = g.createEdge(v[i], v[(i + 1) % p.length]);
    ShapeGraph shape = new ShapeGraph(g);
    for (int i = 0; i < p.length; i++) {
      int[] a = p[i], b = p[(i + 1) % p.length];
      // Input y grows downward, so a larger y means SOUTH; two equal points would fall through to
      // NORTH.
      shape.setSide(e[i], b[0] > a[0] ? Side.EAST : b[0] < a[0] ? Side.WEST
          : b[1] > a[1] ? Side.SOUTH : Side.NORTH);
    }
    shape.embedBySides();
    return shape;
  }

  /** Edges keep their directions with integer lengths; no node lies on an edge or another node. */
  private static int check(ShapeGraph shape, Embedding pos) {
    int length = 0;
    for (EdgeCursor ec = shape.getGraph().edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Point s = (Point) pos.get(e.source()), t = (Point) pos.get(e.target());
      // Integral coordinates are checked through the sum x + y.
      assertEquals(Math.rint(s.x + s.y), s.x + s.y);
      Side side = shape.getSide(e);
      // compaction coordinates grow to the east and to the north
      assertTrue(side == Side.EAST ? t.x > s.x && t.y == s.y : side == Side.WEST ? t.x < s.x && t.y == s.y
          : side == Side.NORTH ? t.y > s.y && t.x == s.x : t.y < s.y && t.x == s.x, "edge " + e);
      length += (int) (Math.abs(t.x - s.x) + Math.abs(t.y - s.y));
      // For an axis-parallel edge the bounding box is the segment itself, so a node touching it
      // counts as on it.
      for (Node v : shape.getGraph().getNodeArray()) {
        if (v == e.source() || v == e.target()) continue;
        Point p = (Point) pos.get(v);
        boolean on = Math.min(s.x, t.x) <= p.x && p.x <= Math.max(s.x, t.x)
            && Math.min(s.y, t.y) <= p.y && p.y <= Math.max(s.y, t.y);
        assertFalse(on, v + " on " + e);
      }
    }
    // Half the total length is returned; for the box, 4 means a total of 8.
    return length / 2;
  }

  /**
   * A null refinement runs the extension alone.
   */
  private static int solve(int[][] p, Compactor refinement, Compactor extension, int level) {
    Graph g = new Graph();
    ShapeGraph shape = polygon(g, p);
    TimedSolver solver = new TimedSolver();
    solver.setModel(shape);
    solver.setRefinement(refinement);
    solver.setExtension(extension);
    solver.setRefineLevel(level);
    Embedding pos = g.createNodeMap();
    solver.solve(pos);
    return check(shape, pos);
  }

  @Test
  void compactsByFlowSimplexAndRectangles() {
    // a stretched rectangle shrinks to the unit square
    int[][] box = {{0, 0}, {0, 5}, {9, 5}, {9, 0}};
    assertEquals(4, solve(box, null, new FlowCompaction(), TimedSolver.MODE_NONE));
    assertEquals(4, solve(box, null, new SimplexCompaction(), TimedSolver.MODE_NONE));
    // the notch of a U needs the separations of the rectangular refinement; refining the outer
    // face too keeps the ends of the arms one unit apart
    int[][] u = {{0, 0}, {0, 4}, {7, 4}, {7, 0}, {5, 0}, {5, 2}, {2, 2}, {2, 0}};
    assertEquals(14, solve(u, new RectangleCompaction(), new FlowCompaction(), TimedSolver.MODE_NONE));
    // Simplex with MODE_BOTH gives 12 (total 24) against 14 for rectangles plus flow.
    assertEquals(12, solve(u, null, new SimplexCompaction(), TimedSolver.MODE_BOTH));
  }
}
