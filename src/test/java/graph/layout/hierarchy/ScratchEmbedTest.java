package graph.layout.hierarchy;

import static org.junit.jupiter.api.Assertions.*;

import app.layout.orthogonal.GraphMap;
import graph.base.Edge;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Graph;
import graph.base.Node;
import org.junit.jupiter.api.Test;

class ScratchEmbedTest {
  void run(boolean directed, boolean twoParallel) {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    Edge ab = g.createEdge(a, b);
    g.createEdge(a, c); g.createEdge(a, d); g.createEdge(b, c); g.createEdge(d, c);
    Edge ab2 = g.createEdge(a, b);
    if (twoParallel) g.createEdge(d, c);
    GraphMap map = new GraphMap(g);
    map.setOuterFace(map.faceOf(ab));
    ResidualGraph orientation = new ResidualGraph(map);
    if (directed) for (Edge e : g.getEdgeArray()) {
      if (!map.isReversed(e)) {
        orientation.setDirection(e, 1);
        orientation.setDirection(map.getReverse(e), 2);
      }
    }
    PlanarEmbedder embedder = new PlanarEmbedder();
    embedder.setPlanarGraph(map);
    embedder.onEdgeRouted(orientation);
    embedder.setInnerLabels(g.createEdgeMap());
    embedder.setOuterLabels(g.createEdgeMap());
    embedder.setSlackLabels(g.createEdgeMap());
    embedder.setOuterFaceLabels(g.createEdgeMap());
    embedder.setFaceLabels(g.createEdgeMap());
    embedder.setSpanningEdges(g.createNodeMap());
    try { java.lang.reflect.Field f = PlanarEmbedder.class.getDeclaredField("checksEnabled"); f.setAccessible(true); f.set(embedder, false); } catch (Exception ex) { throw new RuntimeException(ex); }
    embedder.embed();
    System.err.println("RESULT directed=" + directed + " two=" + twoParallel + " pending " + embedder.getPendingCount()
      + " nodes " + g.nodeCount() + " darts " + g.edgeCount() + " single " + orientation.hasSingleSourceSink()
      + " planar " + map.isPlanar() + " faces " + map.faceCount());
    for (Edge e : g.getEdgeArray()) System.err.println("  " + e + " dir " + orientation.getDirection(e) + " rev " + map.getReverse(e));
    System.err.println("OUTER " + map.getOuterFace() + orientation.describe());
    embedder.finish();
    System.err.println("AFTER finish nodes " + g.nodeCount() + " darts " + g.edgeCount());
  }
  @Test void undirected() { run(false, false); }
  @Test void directedOne() { run(true, false); }
  @Test void directedTwo() { run(true, true); }
  @Test void undirectedTwo() { run(false, true); }
}
