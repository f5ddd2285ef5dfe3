/*
 * Tests ShortestRouteFinder, which puts an edge back into an oriented planar map along a route
 * that crosses the fewest edges, splitting a crossed edge with a new node. Both tests give every
 * dart direction 1 and its reverse direction 2. Before routing, they choose the outer face, the
 * first outgoing edge at the source and the first incoming edge at the sink.
 */
package graph.layout.hierarchy;

import static org.junit.jupiter.api.Assertions.*;

import app.layout.orthogonal.GraphMap;
import graph.base.Edge;
import graph.base.EdgeSet;
import graph.base.Graph;
import graph.base.Node;
import org.junit.jupiter.api.Test;

class ShortestRouteFinderTest {

  /** The square a-b-c, a-d-c with the diagonal a-c, all upward from a to c. */
  @Test
  void routeReinsertsTheEdgeWithoutCrossings() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    Edge ab = g.createEdge(a, b), ac = g.createEdge(a, c), ad = g.createEdge(a, d);
    Edge bc = g.createEdge(b, c), dc = g.createEdge(d, c);
    GraphMap map = new GraphMap(g);
    ResidualGraph orientation = new ResidualGraph(map);
    for (Edge e : new Edge[] {ab, ac, ad, bc, dc}) {
      orientation.setDirection(e, 1);
      orientation.setDirection(map.getReverse(e), 2);
    }
    assertTrue(map.isPlanar());
    // With 4 nodes and 5 edges, V − E + F = 2 gives 4 − 5 + 3 = 2, and the rerouted map must keep
    // these 3 faces.
    assertEquals(3, map.faceCount());
    map.setOuterFace(map.faceOf(ab));
    orientation.setFirstOutgoing(a, ab);
    orientation.setFirstIncoming(c, map.getReverse(bc));

    EdgeSet crossed = new ShortestRouteFinder(map, orientation, a, c).route(ac, new EdgeSet(), new EdgeSet());

    assertTrue(crossed.isEmpty());
    assertFalse(g.contains(ac));
    assertEquals(4, g.nodeCount());
    Edge rerouted = a.getEdgeTo(c);
    assertNotNull(rerouted);
    assertSame(a, map.getReverse(rerouted).target());
    assertEquals(1, orientation.getDirection(rerouted));
    assertEquals(2, orientation.getDirection(map.getReverse(rerouted)));
    assertTrue(map.isPlanar());
    assertEquals(3, map.faceCount());
  }

  /**
   * s below x, u, y; z above u inside the cycle s-x-z-y; w left of z above x; t on top. The
   * edge u-w, missing from the map as a merged edge is, can reach w only across x-z.
   */
  @Test
  void routeCrossesTheFewestEdgesThroughDummyNodes() {
    Graph g = new Graph();
    Node s = g.createNode(), x = g.createNode(), u = g.createNode(), y = g.createNode();
    Node z = g.createNode(), w = g.createNode(), t = g.createNode();
    Edge sx = g.createEdge(s, x), xz = g.createEdge(x, z), wt = g.createEdge(w, t);
    g.createEdge(s, u); g.createEdge(s, y); g.createEdge(u, z); g.createEdge(y, z);
    g.createEdge(x, w); g.createEdge(z, t); g.createEdge(y, t);
    Edge uw = g.createEdge(u, w);
    GraphMap map = new GraphMap(g);
    ResidualGraph orientation = new ResidualGraph(map);
    for (Edge e : g.getEdgeArray()) {
      orientation.setDirection(e, map.isReversed(e) ? 2 : 1);
    }
    // Hiding uw and its reverse leaves the map without the edge while keeping the Edge object to
    // pass to route.
    g.hideEdge(uw);
    g.hideEdge(map.getReverse(uw));
    // clockwise rotations
    Node[][] rotations = {{s, x, u, y}, {x, w, z, s}, {y, s, z, t}, {z, t, y, u, x}, {t, y, z, w}};
    for (Node[] r : rotations) {
      // Each listed edge is moved to the end of r[0]'s out-list in turn, leaving the rotation in
      // the listed order. map.update then rebuilds the faces from these rotations.
      for (int i = 1; i < r.length; i++) g.moveOutEdge(r[0].getEdgeTo(r[i]), null, Graph.AFTER);
    }
    map.update();
    map.setOuterFace(map.faceOf(sx));
    orientation.setFirstOutgoing(s, sx);
    orientation.setFirstIncoming(t, map.getReverse(wt));

    EdgeSet crossed = new ShortestRouteFinder(map, orientation, s, t).route(uw, new EdgeSet(), new EdgeSet());

    assertEquals(1, crossed.size());
    assertSame(map.getReverse(xz), crossed.firstEdge());
    assertFalse(g.contains(xz));
    assertEquals(8, g.nodeCount());
    // The new node was created last, so it sits at the end of the node array; its four out-darts
    // join it to u, w, x and z.
    Node c = g.getNodeArray()[7];
    assertEquals(4, c.outDegree());
    for (Edge e : new Edge[] {u.getEdgeTo(c), c.getEdgeTo(w), x.getEdgeTo(c), c.getEdgeTo(z)}) {
      assertEquals(1, orientation.getDirection(e));
      assertEquals(2, orientation.getDirection(map.getReverse(e)));
    }
    assertNull(u.getEdgeTo(w));
    assertTrue(orientation.hasSingleSourceSink());
    assertTrue(map.isPlanar());
    // After xz is split and uw is routed in, there are 8 nodes and 10 − 1 + 4 = 13 edges, so
    // Euler's formula gives 2 − 8 + 13 = 7 faces.
    assertEquals(7, map.faceCount());
  }
}
