/*
 * Runs MixedOrthogonalLayouter, in both default and mixed mode, on small hand-placed graphs and on
 * random graphs. Each test checks the drawing afterwards: nodes keep their sizes, lie at distinct
 * non-overlapping places, and every edge is a polyline of horizontal and vertical segments that
 * starts and ends on its own nodes. Port groups are supplied as edge maps under the
 * GroupDescriptor keys. One test checks that grouped edges leaving one side of a node share a
 * port, and another compares run times for 20 and 40 nodes. The static helpers build the graphs
 * and hold the shared assertions.
 */
package layout.orthogonal.mixed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graph.base.Edge;
import graph.base.Node;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import layout.edge.GraphMapper;
import layout.geom.Point;
import org.junit.jupiter.api.Test;

class MixedOrthogonalLayouterTest {

  /** A diamond drawn top-down: a over b and c, both over d. */
  private static GraphMapper diamond() {
    GraphMapper g = new GraphMapper();
    // The centers lie 100 apart, with a at the top and d at the bottom; every node is 30 by 30.
    double[][] at = {{100, 0}, {0, 100}, {200, 100}, {100, 200}};
    Node[] nodes = new Node[4];
    for (int i = 0; i < 4; i++) {
      nodes[i] = g.createNode();
      g.setSize(nodes[i], 30, 30);
      g.setCenter(nodes[i], at[i][0], at[i][1]);
    }
    g.createEdge(nodes[0], nodes[1]);
    g.createEdge(nodes[0], nodes[2]);
    g.createEdge(nodes[1], nodes[3]);
    g.createEdge(nodes[2], nodes[3]);
    return g;
  }

  @Test
  void routesEveryEdgeOrthogonallyAndRestoresTheGraph() {
    GraphMapper g = diamond();
    // Default mode is used, so setMixedMode is never called here.
    new MixedOrthogonalLayouter().doLayout(g);

    assertEquals(4, g.edgeCount());
    assertDistinctPlaces(g);
    for (Edge e : g.getEdgeArray()) assertOrthogonal(g, e);
    // The layouter must not leave a provider registered under ARC_COST_KEY once the run is over.
    assertEquals(null, g.getDataProvider(layout.edge.routing.options.Graph2D.ARC_COST_KEY));
  }

  @Test
  void mixedModeRoutesBendMinimalAndRestoresTheGraph() {
    GraphMapper g = diamond();
    MixedOrthogonalLayouter layouter = new MixedOrthogonalLayouter();
    layouter.setMixedMode(true);
    layouter.doLayout(g);

    assertEquals(4, g.edgeCount());
    assertDistinctPlaces(g);
    int bends = 0;
    for (Edge e : g.getEdgeArray()) {
      assertOrthogonal(g, e);
      bends += g.getPoints(e).size();
    }
    // a 4-cycle is a rectangle: four corners at its nodes, no bend
    assertEquals(0, bends);
  }

  @Test
  void mixedModeLaysOutANodeOfFiveEdges() {
    GraphMapper g = new GraphMapper();
    // A hub at the top with five neighbors in a row below it; a box has only four sides, so at
    // least two of the hub's edges have to share a side.
    double[][] at = {{0, 0}, {-200, 100}, {-100, 100}, {0, 100}, {100, 100}, {200, 100}};
    double[][] size = {{30, 30}, {30, 30}, {30, 30}, {30, 30}, {30, 30}, {30, 30}};
    Node[] n = nodes(g, at, size);
    for (int i = 1; i < n.length; i++) g.createEdge(n[0], n[i]);
    MixedOrthogonalLayouter layouter = new MixedOrthogonalLayouter();
    layouter.setMixedMode(true);
    layouter.doLayout(g);

    assertDrawnInSizes(g, n, size);
  }

  @Test
  void edgesOfOnePortGroupOnOneSideLeaveFromOnePort() {
    // a fan: five edges of one source group leave a, so at least two leave on one side
    GraphMapper g = new GraphMapper();
    Node a = g.createNode();
    g.setSize(a, 30, 30);
    // Labels all five fan edges with the same value "g1", which makes them one source group once
    // the map is registered.
    graph.base.EdgeMap groups = g.createEdgeMap();
    List<Edge> group = new ArrayList<>();
    Node prev = null;
    for (int i = 0; i < 5; i++) {
      Node w = g.createNode();
      g.setSize(w, 30, 30);
      g.setCenter(w, -200 + 100 * i, 100);
      Edge e = g.createEdge(a, w);
      groups.set(e, "g1");
      group.add(e);
      // Joining consecutive fan neighbors into a path adds edges that belong to no group.
      if (prev != null) g.createEdge(prev, w);
      prev = w;
    }
    g.addDataProvider(GroupDescriptor.SOURCE_GROUP_KEY, groups);
    new MixedOrthogonalLayouter().doLayout(g);

    assertDistinctPlaces(g);
    for (Edge e : g.getEdgeArray()) assertOrthogonal(g, e);
    // the group edges that leave a on one side of its border leave from one port
    Map<String, Set<Point>> ports = new HashMap<>();
    for (Edge e : group) {
      Point p = g.getSourcePointAbs(e);
      // A port whose x lies half the node width from the center sits on the east or west border
      // and is keyed by its x; any other port is keyed by its y. For example, with a 30 wide node
      // centered at 0, a port at x = 15 falls under "east or west 15.0", so the two opposite sides
      // get separate keys.
      String side = Math.abs(p.x - g.getCenterX(a)) == g.getWidth(a) / 2 ? "east or west " + p.x : "north or south " + p.y;
      ports.computeIfAbsent(side, k -> new HashSet<>()).add(p);
    }
    // Each key must have collected exactly one distinct point, meaning the group's edges on that
    // side share a single port.
    for (Set<Point> side : ports.values()) assertEquals(1, side.size(), ports.toString());
  }

  @Test
  void laysOutASmallGraphInItsNodeSizesWithAndWithoutPortGroups() {
    double[][] at = {{165, 0}, {0, 90}, {110, 90}, {220, 90}, {330, 90}, {55, 180}, {275, 260}};
    double[][] size = {{50, 30}, {40, 20}, {60, 40}, {30, 30}, {45, 25}, {50, 35}, {40, 30}};
    // Nine edges over seven nodes whose widths and heights all differ, so the check on sizes can
    // tell nodes apart.
    int[][] edges = {{0, 1}, {0, 2}, {0, 3}, {0, 4}, {1, 5}, {2, 5}, {3, 6}, {4, 6}, {5, 6}};
    // Each pass builds a new graph, so the grouped run starts from the same input as the ungrouped
    // one.
    for (boolean grouped : new boolean[] {false, true}) {
      GraphMapper g = new GraphMapper();
      Node[] n = nodes(g, at, size);
      graph.base.EdgeMap sources = g.createEdgeMap(), targets = g.createEdgeMap();
      for (int[] e : edges) {
        Edge edge = g.createEdge(n[e[0]], n[e[1]]);
        // Each edge is grouped by the index of its end node, so the edges 0-1 through 0-4 all get
        // source group "s0", and 3-6 and 4-6 share target group "t6".
        sources.set(edge, "s" + e[0]);
        targets.set(edge, "t" + e[1]);
      }
      // Both maps are filled in every pass, but they are registered only in the grouped pass, so
      // the first pass runs without port groups.
      if (grouped) {
        g.addDataProvider(GroupDescriptor.SOURCE_GROUP_KEY, sources);
        g.addDataProvider(GroupDescriptor.TARGET_GROUP_KEY, targets);
      }
      new MixedOrthogonalLayouter().doLayout(g);
      assertDrawnInSizes(g, n, size);
    }
  }

  @Test
  void laysOutAGraphWhoseDrawingHasCrossings() {
    // the straight edges 0-1 and 2-3 cross, so do 0-4 and 3-5: the drawn rotations are no plane
    // map; then a drawing on a grid whose edges run through nodes and along each other
    double[][][] at = {{{258, 77}, {177, 16}, {228, 19}, {270, 126}, {282, 161}, {314, 67}, {68, 90}},
        {{0, 100}, {300, 100}, {100, 100}, {300, 200}, {300, 0}, {200, 100}, {200, 0}, {100, 0}}};
    double[][][] size = {{{36, 22}, {38, 40}, {36, 34}, {59, 25}, {41, 31}, {32, 23}, {37, 31}},
        {{53, 31}, {52, 40}, {49, 33}, {35, 20}, {34, 39}, {40, 24}, {57, 36}, {43, 38}}};
    int[][][] edges = {{{0, 1}, {0, 2}, {0, 3}, {0, 4}, {3, 5}, {4, 6}, {2, 3}, {1, 2}},
        {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {0, 5}, {1, 6}, {3, 7}}};
    // Runs the two drawings in turn: the seven-node one whose straight edges cross, and the
    // eight-node grid one.
    for (int k = 0; k < at.length; k++) {
      GraphMapper g = new GraphMapper();
      Node[] n = nodes(g, at[k], size[k]);
      for (int[] e : edges[k]) g.createEdge(n[e[0]], n[e[1]]);
      new MixedOrthogonalLayouter().doLayout(g);

      // The layout must neither add nor remove nodes or edges; this rules out leaving behind any
      // helper elements the run may have used.
      assertEquals(at[k].length, g.nodeCount());
      assertEquals(edges[k].length, g.edgeCount());
      assertDrawnInSizes(g, n, size[k]);
    }
  }

  @Test
  void laysOutASelfLoop() {
    GraphMapper g = new GraphMapper();
    double[][] at = {{130, 221}, {531, 331}, {354, 290}, {28, 108}, {483, 175}};
    double[][] size = {{34, 36}, {42, 38}, {53, 20}, {32, 37}, {42, 29}};
    Node[] n = nodes(g, at, size);
    // The last pair {0, 0} is a self-loop at node 0.
    int[][] edges = {{0, 1}, {0, 2}, {2, 3}, {2, 4}, {2, 1}, {0, 0}};
    for (int[] e : edges) g.createEdge(n[e[0]], n[e[1]]);
    new MixedOrthogonalLayouter().doLayout(g);

    assertEquals(5, g.nodeCount());
    assertEquals(6, g.edgeCount());
    assertDrawnInSizes(g, n, size);
  }

  @Test
  void timeGrowsModeratelyWithTheSize() {
    // The fixed seed makes the random graphs, and therefore the timed work, the same on every run.
    java.util.Random random = new java.util.Random(7);
    randomGraph(random, 20); // warms up
    long[] time = new long[2];
    // Four rounds, each timing one 20-node graph (added to time[0]) and one 40-node graph (added
    // to time[1]); only the time spent in doLayout is measured.
    for (int k = 0; k < 4; k++) {
      for (int s = 0; s < 2; s++) {
        GraphMapper g = randomGraph(random, 20 * (s + 1));
        long start = System.nanoTime();
        new MixedOrthogonalLayouter().doLayout(g);
        time[s] += System.nanoTime() - start;
      }
    }
    // Doubling the node count may cost at most a factor of ten; quadratic growth, for example,
    // would give a factor of about four.
    assertTrue(time[1] < 10 * time[0], "20 nodes: " + time[0] / 1000000 + " ms, 40 nodes: " + time[1] / 1000000 + " ms");
  }

  /**
   * A connected graph of n nodes of 30-60 by 20-40 at random places, a spanning tree and n/3
   * edges more, no node of more than four edges.
   */
  private static GraphMapper randomGraph(java.util.Random random, int n) {
    GraphMapper g = new GraphMapper();
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30 + random.nextInt(31), 20 + random.nextInt(21));
      g.setCenter(v[i], random.nextInt(600), random.nextInt(400));
      if (i > 0) {
        Node u;
        // Only earlier nodes of degree below four may be chosen; the loop always ends because
        // v[i-1] has degree at most one at this point.
        do u = v[random.nextInt(i)]; while (u.degree() >= 4);
        g.createEdge(u, v[i]);
      }
    }
    // The counter grows only when an edge is actually created; a pair is rejected if it is one
    // node twice, if either node already has four edges, or if an edge already joins the two nodes
    // in either direction.
    for (int added = 0; added < n / 3; ) {
      Node a = v[random.nextInt(n)], b = v[random.nextInt(n)];
      if (a == b || a.degree() >= 4 || b.degree() >= 4 || a.edgeTo(b) != null || b.edgeTo(a) != null) continue;
      g.createEdge(a, b);
      added++;
    }
    return g;
  }

  private static Node[] nodes(GraphMapper g, double[][] at, double[][] size) {
    // Entry i of at gives the center of node i, and entry i of size gives its width and height.
    Node[] n = new Node[at.length];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], size[i][0], size[i][1]);
      g.setCenter(n[i], at[i][0], at[i][1]);
    }
    return n;
  }

  /** The nodes keep their sizes and do not overlap; the edges run orthogonally between their nodes. */
  private static void assertDrawnInSizes(GraphMapper g, Node[] n, double[][] size) {
    for (int i = 0; i < n.length; i++) {
      assertEquals(size[i][0], g.getWidth(n[i]));
      assertEquals(size[i][1], g.getHeight(n[i]));
      for (int j = 0; j < i; j++) {
        // Two boxes are disjoint when their centers are at least half the sum of their widths
        // apart in x, or half the sum of their heights apart in y. For example, nodes 50 and 40
        // wide need 45 between their centers in x.
        assertTrue(Math.abs(g.getCenterX(n[i]) - g.getCenterX(n[j])) >= (size[i][0] + size[j][0]) / 2
            || Math.abs(g.getCenterY(n[i]) - g.getCenterY(n[j])) >= (size[i][1] + size[j][1]) / 2,
            "nodes " + i + " and " + j + " overlap");
      }
    }
    for (Edge e : g.getEdgeArray()) {
      assertOrthogonal(g, e);
      // The polyline includes both end points, so its first and last entries are where the edge
      // touches its source and target.
      Object[] path = g.getPolyline(e).toArray();
      assertOnNode(g, e.source(), (Point) path[0]);
      assertOnNode(g, e.target(), (Point) path[path.length - 1]);
    }
  }

  private static void assertOnNode(GraphMapper g, Node v, Point p) {
    // The point must lie inside the node's box, with the border counted as inside.
    assertTrue(Math.abs(p.x - g.getCenterX(v)) <= g.getWidth(v) / 2
        && Math.abs(p.y - g.getCenterY(v)) <= g.getHeight(v) / 2, p + " off its node");
  }

  private static void assertDistinctPlaces(GraphMapper g) {
    Set<String> places = new HashSet<>();
    // Centers are keyed as "x,y" strings, so two nodes at one point collapse into one key and the
    // set comes up short.
    for (Node n : g.getNodeArray()) places.add(g.getCenterX(n) + "," + g.getCenterY(n));
    assertEquals(g.nodeCount(), places.size());
  }

  private static void assertOrthogonal(GraphMapper g, Edge e) {
    Object[] path = g.getPolyline(e).toArray();
    // Each pair of consecutive points must share x or y, which makes every segment horizontal or
    // vertical.
    for (int i = 1; i < path.length; i++) {
      Point p = (Point) path[i - 1], q = (Point) path[i];
      assertTrue(p.x == q.x || p.y == q.y, "slanted segment of " + e);
    }
  }
}
