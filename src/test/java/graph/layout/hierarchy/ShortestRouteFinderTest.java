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
}
