/*
 * Tests the sketch-driven layouter on swimlane graphs first laid out by the upward module. Nodes
 * are then added to those graphs and listed as new in the node admin. Each case records the old
 * positions, runs the layouter and checks the result. The new node must land in its lane's
 * rectangle and between its neighbours. The old nodes must keep their exact places under layout,
 * or at least their pairwise order under doLayout. Boxes must not overlap, edges must stay
 * axis-parallel, and the admin's new-node list must end up empty. The helper upward builds and
 * lays out the starting graph in a chosen orientation, and assertOrderKept compares orders axis by
 * axis.
 */
package layout.backend.bpmn.sketch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.edit.edge.Diagram;
import app.edit.edge.Graph;
import graph.base.Node;
import java.util.HashMap;
import layout.backend.NodeAdmin;
import layout.backend.UpwardModule;
import layout.edge.LayoutResult;
import org.junit.jupiter.api.Test;

class SketchDrivenLayouterTest {

  /**
   * These fields are shared by sketch and laneRows; JUnit creates a fresh test instance for each
   * test method, so each test starts from an empty graph.
   */
  private final Graph g = new Graph();
  private final NodeAdmin admin = new NodeAdmin(g);
  private final Node[] n = new Node[5];
  /**
   * Holds the top-left positions of n right after the upward layout; sketch fills it in.
   */
  private final double[][] before = new double[n.length][];
  private Node added;

  /**
   * Three lanes laid out by the upward module, the flow n[0] -> ... -> n[4] in lanes 1, 1, 2, 3, 3;
   * then the user adds a node of lane 2, far outside it, linked n[0] -> new -> n[3].
   */
  private SketchDrivenLayouter sketch() {
    String[] lanes = {"1", "1", "2", "3", "3"};
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 60, 40);
      admin.setSwimlane(n[i], lanes[i]);
    }
    for (int i = 1; i < n.length; i++) g.createEdge(n[i - 1], n[i]);
    UpwardModule module = new UpwardModule();
    module.setNodeAdmin(admin);
    module.start(g);
    // Border nodes exist only once the module has run, so they are handed to the admin after
    // start.
    admin.setBorderNodes(module.getBorderNodes());
    // The snapshot is taken before the new node exists, so it covers only the nodes the module
    // laid out.
    for (int i = 0; i < n.length; i++) before[i] = new double[] {g.getX(n[i]), g.getY(n[i])};

    added = g.createNode();
    g.setSize(added, 60, 40);
    // The node is placed far away so that only the layouter can bring it into lane 2.
    g.setLocation(added, -5000, -5000);
    admin.setSwimlane(added, "2");
    g.createEdge(n[0], added);
    g.createEdge(added, n[3]);
    // Listing the node as new marks it for the layouter; the tests expect this list to be empty
    // afterwards.
    admin.getNewNodes().add(added);
    return new SketchDrivenLayouter(admin, new Diagram(g));
  }

  /** The smallest and largest center y of the corner nodes of a lane. */
  private double[] laneRows(String lane) {
    // The code starts from -Double.MAX_VALUE rather than Double.MIN_VALUE, because MIN_VALUE is
    // the smallest positive double and would spoil the max for negative y.
    double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
    // The lane must have an entry in the rectangle map; a missing key yields null, and the
    // enhanced for loop would then throw.
    for (Node c : admin.getSwimlaneRectangles().get(lane)) {
      min = Math.min(min, g.getCenterY(c));
      max = Math.max(max, g.getCenterY(c));
    }
    return new double[] {min, max};
  }

  @Test
  void aNewNodeGoesIntoItsSwimlaneAndTheSketchStays() {
    LayoutResult result = sketch().layout(g);

    HashMap<String, Node[]> rects = admin.getSwimlaneRectangles();
    double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
    for (Node c : rects.get("2")) {
      minX = Math.min(minX, g.getCenterX(c));
      maxX = Math.max(maxX, g.getCenterX(c));
    }
    // Lane 2's horizontal span is taken from its corner centers; the new node counts as inside
    // only when strictly between them.
    assertTrue(g.getCenterX(added) > minX && g.getCenterX(added) < maxX, "in lane 2");
    for (int i = 0; i < n.length; i++) {
      // layout must leave every old node exactly where the upward module put it, to within 1e-9.
      assertEquals(before[i][0], g.getX(n[i]), 1e-9);
      assertEquals(before[i][1], g.getY(n[i]), 1e-9);
    }
    assertTrue(result.getNodeLayout(added) != null);
    // The layouter is expected to clear the list of new nodes once it has run.
    assertEquals(0, admin.getNewNodes().size());
  }

  @Test
  void doLayoutKeepsTheOldNodesInPlaceRelativeToEachOther() {
    sketch().doLayout(g);

    for (int i = 0; i < n.length; i++) {
      for (int j = 0; j < n.length; j++) {
        // doLayout may move old nodes, so only the sign of each pairwise difference is compared;
        // when i equals j both signs are zero.
        assertEquals(Math.signum(before[j][0] - before[i][0]), Math.signum(g.getX(n[j]) - g.getX(n[i])), i + " left/right of " + j);
        assertEquals(Math.signum(before[j][1] - before[i][1]), Math.signum(g.getY(n[j]) - g.getY(n[i])), i + " above/below " + j);
      }
    }
    double y = g.getCenterY(added);
    for (String lane : new String[] {"1", "2", "3"}) {
      double[] rows = laneRows(lane);
      // The expected boolean is true only for lane 2, so the new node's center y must fall within
      // lane 2's rows and outside every other lane's.
      assertEquals(lane.equals("2"), y >= rows[0] && y <= rows[1], "in lane 2, not in lane " + lane);
    }
    assertTrue(g.getCenterX(n[0]) < g.getCenterX(added) && g.getCenterX(added) < g.getCenterX(n[3]), "between its neighbours");
    assertEquals(0, admin.getNewNodes().size());
  }

  @Test
  void anEdgeThatSkipsTheMiddleNodesKeepsTheSketchInBothOrientations() {
    // Local g, admin and t shadow the fields, so each orientation builds its graph afresh.
    for (String orientation : new String[] {"Right", "Down"}) {
      Graph g = new Graph();
      NodeAdmin admin = new NodeAdmin(g);
      Node[] t = new Node[5];
      // Edge 0 to 4 skips the middle nodes; nodes 0 and 4 share lane 0, while nodes 1 to 3 sit in
      // lanes 1, 1 and 2.
      double[][] at = upward(g, admin, t, new String[] {"0", "1", "1", "2", "0"},
          new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {0, 4}}, orientation);
      Node added = g.createNode();
      g.setSize(added, 90, 50);
      g.setLocation(added, 9000, -9000);
      admin.setSwimlane(added, "2");
      g.createEdge(t[1], added);
      g.createEdge(added, t[3]);
      admin.getNewNodes().add(added);

      new SketchDrivenLayouter(admin, new Diagram(g)).doLayout(g);

      assertOrderKept(g, t, at, orientation);
      // Only the Down run checks lane 2 in x and the order T1, new node, T3 in y; the Right run
      // relies on the kept order alone.
      if (orientation.equals("Down")) {
        double x = g.getCenterX(added), y = g.getCenterY(added), minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        for (Node c : admin.getSwimlaneRectangles().get("2")) {
          minX = Math.min(minX, g.getCenterX(c));
          maxX = Math.max(maxX, g.getCenterX(c));
        }
        assertTrue(minX < x && x < maxX, "in lane 2");
        assertTrue(g.getCenterY(t[1]) < y && y < g.getCenterY(t[3]), "between T1 and T3");
        // Both the new node and every t are 90 by 50, so these distances are exactly the
        // non-overlap thresholds.
        for (Node v : t) assertTrue(Math.abs(g.getCenterX(v) - x) >= 90 || Math.abs(g.getCenterY(v) - y) >= 50, "overlaps " + v);
      }
    }
  }

  @Test
  void aNodeOfFiveEdgesKeepsTheSketch() {
    Graph g = new Graph();
    NodeAdmin admin = new NodeAdmin(g);
    Node[] t = new Node[6];
    // Node 2 sits in lane 1 and has five edges: two come in from lane 0 and three go out to lane
    // 2.
    double[][] at = upward(g, admin, t, new String[] {"0", "0", "1", "2", "2", "2"},
        new int[][] {{0, 2}, {1, 2}, {2, 3}, {2, 4}, {2, 5}}, "Right");

    // No node is listed as new here, so the run must keep the sketch of a graph with one
    // high-degree node.
    new SketchDrivenLayouter(admin, new Diagram(g)).doLayout(g);

    assertOrderKept(g, t, at, "Right");
    for (int i = 0; i < t.length; i++) {
      for (int j = i + 1; j < t.length; j++) {
        assertTrue(Math.abs(g.getCenterX(t[j]) - g.getCenterX(t[i])) >= 90
            || Math.abs(g.getCenterY(t[j]) - g.getCenterY(t[i])) >= 50, i + " overlaps " + j);
      }
    }
    for (graph.base.Edge e : g.getEdgeArray()) {
      Object[] p = g.getPolyline(e).toArray();
      for (int k = 1; k < p.length; k++) {
        layout.geom.Point a = (layout.geom.Point) p[k - 1], b = (layout.geom.Point) p[k];
        assertTrue(a.x == b.x || a.y == b.y, "slanted " + e);
      }
    }
  }

  /**
   * Nodes t of 90 by 50 in the given lanes, joined by the edges, laid out by the upward module in
   * the orientation, its border nodes hidden; returns the centers of t.
   */
  private static double[][] upward(Graph g, NodeAdmin admin, Node[] t, String[] lanes, int[][] edges,
      String orientation) {
    for (int i = 0; i < t.length; i++) {
      t[i] = g.createNode();
      g.setSize(t[i], 90, 50);
      admin.setSwimlane(t[i], lanes[i]);
    }
    for (int[] e : edges) g.createEdge(t[e[0]], t[e[1]]);
    UpwardModule module = new UpwardModule();
    module.setNodeAdmin(admin);
    // The orientation is set as an option string before start, so it governs the layout that
    // follows.
    module.getOptionHandler().set("Layout Orientation", orientation);
    module.start(g);
    admin.setBorderNodes(module.getBorderNodes());
    admin.setBorderNodesVisible(false);
    double[][] at = new double[t.length][];
    // Centers are recorded here, not top-left corners as in sketch, because assertOrderKept
    // compares centers.
    for (int i = 0; i < t.length; i++) at[i] = new double[] {g.getCenterX(t[i]), g.getCenterY(t[i])};
    return at;
  }

  /** Every two nodes of t keep the order of their centers at, where they had one, left/right and above/below. */
  private static void assertOrderKept(Graph g, Node[] t, double[][] at, String orientation) {
    for (int i = 0; i < t.length; i++) {
      for (int j = i + 1; j < t.length; j++) {
        double[] now = {g.getCenterX(t[j]) - g.getCenterX(t[i]), g.getCenterY(t[j]) - g.getCenterY(t[i])};
        for (int k = 0; k < 2; k++) {
          // A pair that shared a coordinate before may end in any order on that axis. Otherwise
          // the signs must match, so a pair that differed but now coincides also fails, since
          // signum of zero is zero.
          double was = at[j][k] - at[i][k];
          assertTrue(was == 0 || Math.signum(was) == Math.signum(now[k]), orientation + ": order of " + i + " and " + j);
        }
      }
    }
  }
}
