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
    kinds.setLabel(ab, 1);
    NodeColors lanes = new NodeColors();
    Node[] layer = {a, b, c};
    for (int y = 0; y < 3; y++) {
      NodeList nl = new NodeList();
      nl.add(layer[y]);
      lanes.addNode(new LayerRegion(0, y, 1, 1, nl));
    }

    OrthogonalLayouter ol = new OrthogonalLayouter();
    ol.setContext(map);
    ol.setEdgeTypes(kinds);
    ol.setEdgeWeights(g.createEdgeMap());
    ol.setLayerAssignment(lanes);
    ol.setDrawer(new B.G.F.B.C());
    ol.run();

    layout.geom.Point[][] grid = ol.getPointGrid();
    // one helper node at each of the 2 x 4 corners of the three regions; the lane has a width
    assertEquals(2, grid.length);
    assertNotNull(grid[0][0]);
    assertNotNull(grid[1][3]);
    assertTrue(grid[0][0].x != grid[1][0].x);
    assertEquals(8, ol.getCreatedNodes().size());
    assertTrue(ol.getReversedEdges().contains(cb));
    assertSame(b, cb.source());
    assertEquals(1, ol.getReversedEdges().size());

    ol.cleanup();
    assertSame(c, cb.source());
    assertSame(a, ab.source());
  }
}
