package app.layout.orthogonal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.layering.LayerRegion;
import app.layering.NodeColors;
import graph.base.Edge;
import graph.base.Node;
import graph.base.NodeList;
import graph.util.ArrayFactory;
import layout.edge.Graph;
import org.junit.jupiter.api.Test;
import planar.staugment.EdgeLabels;

class OrthogonalLayouterTest {

  @Test
  void runBuildsTheGridAndTurnsBackEdgesThatCleanupRestores() {
    // a triangle a, b, c in three layers of one lane; c -> b runs against the layering
    Graph g = new layout.edge.GraphMapper();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Edge ab = g.createEdge(a, b), cb = g.createEdge(c, b);
    g.createEdge(a, c);
    g.addDataProvider("UML.NODE.TYPE", ArrayFactory.createEdgeMap());
    GraphMap map = new GraphMap(g);

    EdgeLabels kinds = new EdgeLabels(map);
    // Only ab gets kind 1; cb and ac keep the default.
    kinds.setLabel(ab, 1);
    NodeColors lanes = new NodeColors();
    Node[] layer = {a, b, c};
    // One lane column with a in row 0, b in row 1 and c in row 2, so c -> b points up.
    for (int y = 0; y < 3; y++) {
      NodeList nl = new NodeList();
      nl.add(layer[y]);
      lanes.addNode(new LayerRegion(0, y, 1, 1, nl));
    }

    OrthogonalLayouter ol = run(map, kinds, lanes);

    layout.geom.Point[][] grid = ol.getPointGrid();
    // one helper node at each of the 2 x 4 corners of the three regions; the lane has a width
    assertEquals(2, grid.length);
    assertNotNull(grid[0][0]);
    assertNotNull(grid[1][3]);
    assertTrue(grid[0][0].x != grid[1][0].x);
    assertEquals(8, ol.getCreatedNodes().size());
    // cb is turned in the graph, so b is its source until cleanup().
    assertTrue(ol.getReversedEdges().contains(cb));
    assertSame(b, cb.source());
    assertEquals(1, ol.getReversedEdges().size());

    // cleanup() turns cb back and leaves ab as it was.
    ol.cleanup();
    assertSame(c, cb.source());
    assertSame(a, ab.source());
  }

  @Test
  void laysOutPlanarMapsInLanesAndCleanupGivesTheGraphBack() {
    // in two lanes of three rows a c e in lane 0, b d f in lane 1; every edge a flow edge: all
    // seven edges, five of them whose long edge b -> d passes beside d -> c, and a tree whose
    // edges b -> c and d -> a cross on the row line between them; in three lanes of two rows b
    // with five edges; in two lanes of two rows a star
    int[][] shapes = {{2, 3}, {2, 3}, {2, 3}, {3, 2}, {2, 2}};
    int[][][] edgeSets = {{{0, 2}, {2, 4}, {1, 3}, {3, 5}, {4, 0}, {3, 2}, {5, 4}},
        {{0, 2}, {1, 3}, {3, 5}, {4, 0}, {3, 2}}, {{0, 1}, {1, 2}, {5, 2}, {3, 0}, {4, 2}},
        {{1, 5}, {1, 4}, {3, 1}, {2, 1}, {1, 0}}, {{0, 1}, {0, 2}, {0, 3}}};
    for (int c = 0; c < edgeSets.length; c++) {
      int[][] ends = edgeSets[c];
      // Node i goes to column i % cols and row i / cols; with 2 columns, node 3 sits in column 1,
      // row 1.
      int cols = shapes[c][0], n = cols * shapes[c][1];
      Graph g = new layout.edge.GraphMapper();
      Node[] v = new Node[n];
      for (int i = 0; i < n; i++) v[i] = g.createNode();
      Edge[] edges = new Edge[ends.length];
      for (int i = 0; i < ends.length; i++) edges[i] = g.createEdge(v[ends[i][0]], v[ends[i][1]]);
      g.addDataProvider("UML.NODE.TYPE", ArrayFactory.createEdgeMap());
      GraphMap map = new GraphMap(g);
      EdgeLabels kinds = new EdgeLabels(map);
      for (Edge e : edges) kinds.setLabel(e, 1);
      NodeColors lanes = new NodeColors();
      for (int i = 0; i < n; i++) {
        NodeList nl = new NodeList();
        nl.add(v[i]);
        lanes.addNode(new LayerRegion(i % cols, i / cols, 1, 1, nl));
      }

      OrthogonalLayouter ol = run(map, kinds, lanes);

      for (int i = 0; i < n; i++) {
        for (int j = 0; j < i; j++) {
          // No two node boxes overlap: every pair is apart in x or in y by half their summed size.
          assertTrue(Math.abs(g.getCenterX(v[i]) - g.getCenterX(v[j])) >= (g.getWidth(v[i]) + g.getWidth(v[j])) / 2
              || Math.abs(g.getCenterY(v[i]) - g.getCenterY(v[j])) >= (g.getHeight(v[i]) + g.getHeight(v[j])) / 2);
        }
      }
      // straight, increasing rows and columns; each node inside its lane's cell
      layout.geom.Point[][] grid = ol.getPointGrid();
      // The grid has cols + 1 column lines and rows + 1 row lines.
      for (int x = 0; x <= cols; x++) {
        for (int y = 0; y <= shapes[c][1]; y++) {
          assertEquals(grid[x][0].x, grid[x][y].x, "column " + x);
          assertEquals(grid[0][y].y, grid[x][y].y, "row " + y);
          assertTrue(x == 0 || grid[x - 1][y].x < grid[x][y].x, "column " + x);
          assertTrue(y == 0 || grid[x][y - 1].y < grid[x][y].y, "row " + y);
        }
      }
      for (int i = 0; i < n; i++) {
        // Node i's cell lies between grid points (i % cols, i / cols) and the next point down and
        // right.
        layout.geom.Point lo = grid[i % cols][i / cols], hi = grid[i % cols + 1][i / cols + 1];
        assertTrue(lo.x <= g.getX(v[i]) && g.getX(v[i]) + g.getWidth(v[i]) <= hi.x
            && lo.y <= g.getY(v[i]) && g.getY(v[i]) + g.getHeight(v[i]) <= hi.y, "node " + i);
      }
      for (Edge e : edges) {
        Object[] path = g.getPolyline(e).toArray();
        for (int k = 1; k < path.length; k++) {
          layout.geom.Point p = (layout.geom.Point) path[k - 1], q = (layout.geom.Point) path[k];
          // Each polyline segment is horizontal or vertical.
          assertTrue(p.x == q.x || p.y == q.y, "slanted segment of " + e);
        }
      }

      // cleanup() removes the helper nodes and undoes reversals, restoring the counts and the
      // original edge ends.
      ol.cleanup();
      assertEquals(n, g.nodeCount());
      assertEquals(ends.length, g.edgeCount());
      for (int i = 0; i < ends.length; i++) {
        assertSame(v[ends[i][0]], edges[i].source());
        assertSame(v[ends[i][1]], edges[i].target());
      }
    }
  }

  /** Runs an orthogonal layouter on the map with the given kinds and lanes. */
  private static OrthogonalLayouter run(GraphMap map, EdgeLabels kinds, NodeColors lanes) {
    OrthogonalLayouter ol = new OrthogonalLayouter();
    ol.setContext(map);
    ol.setEdgeTypes(kinds);
    ol.setEdgeWeights(map.getGraph().createEdgeMap());
    ol.setLayerAssignment(lanes);
    ol.setDrawer(new B.G.F.B.C());
    ol.run();
    return ol;
  }
}
