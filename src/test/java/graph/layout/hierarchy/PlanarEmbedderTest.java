package graph.layout.hierarchy;

import static org.junit.jupiter.api.Assertions.*;

import app.layout.orthogonal.GraphMap;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Graph;
import graph.base.Node;
import org.junit.jupiter.api.Test;

class PlanarEmbedderTest {

  /** The square a-b-c, a-d-c with the diagonal a-c and a second edge a-b, every edge directed upward. */
  @Test
  void embedKeepsOneSourceOneSinkAndEveryEdgeUpward() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    Edge ab = g.createEdge(a, b);
    g.createEdge(a, c); g.createEdge(a, d); g.createEdge(b, c); g.createEdge(d, c);
    Edge ab2 = g.createEdge(a, b);
    GraphMap map = new GraphMap(g);
    map.setOuterFace(map.faceOf(ab));
    ResidualGraph orientation = new ResidualGraph(map);
    for (Edge e : g.getEdgeArray()) {
      if (!map.isReversed(e)) {
        orientation.setDirection(e, 1);
        orientation.setDirection(map.getReverse(e), 2);
      }
    }
    PlanarEmbedder embedder = new PlanarEmbedder();
    assertThrows(RuntimeException.class, embedder::embed);
    embedder.setPlanarGraph(map);
    embedder.onEdgeRouted(orientation);
    embedder.setInnerLabels(g.createEdgeMap());
    embedder.setOuterLabels(g.createEdgeMap());
    embedder.setSlackLabels(g.createEdgeMap());
    embedder.setOuterFaceLabels(g.createEdgeMap());
    embedder.setFaceLabels(g.createEdgeMap());
    embedder.setSpanningEdges(g.createNodeMap());
    embedder.embed();

    // the parallel edge was merged, then routed back in as a new edge
    assertEquals(1, embedder.getPendingCount());
    assertFalse(g.contains(ab2));
    int toB = 0;
    for (Edge e = a.firstOutEdge(); e != null; e = e.nextOutEdge()) if (e.target() == b) toB++;
    assertEquals(2, toB);
    assertTrue(orientation.hasSingleSourceSink());
    for (Edge e = a.firstOutEdge(); e != null; e = e.nextOutEdge()) assertEquals(1, orientation.getDirection(e));
    for (Edge e = c.firstOutEdge(); e != null; e = e.nextOutEdge()) assertEquals(2, orientation.getDirection(e));
    for (Edge e : g.getEdgeArray()) {
      assertEquals(3 - orientation.getDirection(e), orientation.getDirection(map.getReverse(e)));
    }
    assertTrue(map.isPlanar());
    assertEquals(4, map.faceCount());
    embedder.finish();
    // the outer face still holds the global source c and sink a after the merged edge came back
    boolean hasA = false, hasC = false;
    for (EdgeCursor ec = map.getOuterFace().edges(); ec.ok(); ec.next()) {
      hasA |= ec.edge().source() == a;
      hasC |= ec.edge().source() == c;
    }
    assertTrue(hasA && hasC, map.getOuterFace().toString());
  }

  @Test
  void parallelEdgesAreMergedIntoOneGroup() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode();
    Edge e1 = g.createEdge(a, b), e2 = g.createEdge(a, b);
    GraphMap map = new GraphMap(g);
    EdgeMap dir = g.createEdgeMap();
    dir.setInt(e1, 1);
    dir.setInt(e2, 1);
    ParallelEdgeMerger merger = new ParallelEdgeMerger(g, dir, g.createEdgeMap());
    merger.mergeParallelEdges();
    assertEquals(2, g.edgeCount());
    assertTrue(g.contains(e1));
    assertFalse(g.contains(e2));
    assertEquals(2, merger.groupSize(e1));
    // the upward edge is routed again, its reverse dart is left out
    EdgeSet flowing = new EdgeSet(), flow = new EdgeSet();
    merger.partitionEdges(map, flowing, flow);
    assertTrue(flowing.isEmpty());
    assertEquals(1, flow.size());
    assertSame(e2, flow.firstEdge());
  }
}
