package graph.layout.hierarchy;

import app.layout.orthogonal.GraphMap;
import app.layout.orthogonal.Face;
import graph.base.*;
import org.junit.jupiter.api.Test;

class ScratchP3Test {
  void run(boolean directed, boolean hlOnly) throws Exception {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    Edge ab = g.createEdge(a, b);
    g.createEdge(a, c); g.createEdge(a, d); g.createEdge(b, c); g.createEdge(d, c);
    Edge ab2 = g.createEdge(a, b);
    GraphMap map = new GraphMap(g);
    map.setOuterFace(map.faceOf(ab));
    ResidualGraph orientation = new ResidualGraph(map);
    if (directed) for (Edge e : g.getEdgeArray()) {
      if (!map.isReversed(e)) {
        orientation.setDirection(e, 1);
        orientation.setDirection(map.getReverse(e), 2);
      }
    }
    if (hlOnly) {
      ParallelEdgeMerger m = new ParallelEdgeMerger(g, orientation.directionCost(), g.createEdgeMap());
      m.mergeParallelEdges();
      HierarchicalLayout hl = new HierarchicalLayout();
      hl.setOrientation(orientation); hl.setEdgeMarks(g.createEdgeMap()); hl.prepare(map);
      System.err.println("HL source " + hl.getSource() + " sink " + hl.getSink());
      dump(g, map, orientation, directed);
      return;
    }
    PlanarEmbedder embedder = new PlanarEmbedder();
    java.lang.reflect.Field f = PlanarEmbedder.class.getDeclaredField("checksEnabled");
    f.setAccessible(true); f.set(embedder, true);
    embedder.setPlanarGraph(map);
    embedder.onEdgeRouted(orientation);
    embedder.setInnerLabels(g.createEdgeMap());
    embedder.setOuterLabels(g.createEdgeMap());
    embedder.setSlackLabels(g.createEdgeMap());
    embedder.setOuterFaceLabels(g.createEdgeMap());
    embedder.setFaceLabels(g.createEdgeMap());
    embedder.setSpanningEdges(g.createNodeMap());
    try { embedder.embed(); } catch (RuntimeException ex) { ex.printStackTrace(System.err); }
    dump(g, map, orientation, directed);
  }
  void dump(Graph g, GraphMap map, ResidualGraph orientation, boolean directed) {
    System.err.println("DIRECTED=" + directed + " ");
    for (Node v : g.getNodeArray()) { StringBuilder s = new StringBuilder("rot " + v + ":");
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) s.append(" " + e + "/" + orientation.getDirection(e));
      System.err.println(s + " FO=" + orientation.getFirstOutgoing(v) + " FI=" + orientation.getFirstIncoming(v)); }
    for (app.layout.orthogonal.ComponentCursor fc = map.faces(); fc.hasNext(); fc.next()) System.err.println("  " + fc.current());
    System.err.println("OUTER " + map.getOuterFace());
  }
  @Test void directed() throws Exception { run(true, false); }
  @Test void undirected() throws Exception { run(false, false); }
  @Test void hldirected() throws Exception { run(true, true); }
  @Test void hlundirected() throws Exception { run(false, true); }
}
