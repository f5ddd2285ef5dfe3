package graph.layout.hierarchy;

import app.layout.orthogonal.GraphMap;
import graph.base.Edge;
import graph.base.Graph;
import graph.base.Node;
import org.junit.jupiter.api.Test;

class ScratchHLTest {
  @Test void hl() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    Edge ab = g.createEdge(a, b);
    g.createEdge(a, c); g.createEdge(a, d); g.createEdge(b, c); g.createEdge(d, c);
    GraphMap map = new GraphMap(g);
    map.setOuterFace(map.faceOf(ab));
    ResidualGraph orientation = new ResidualGraph(map);
    HierarchicalLayout hl = new HierarchicalLayout();
    hl.setOrientation(orientation);
    hl.setEdgeMarks(g.createEdgeMap());
    hl.prepare(map);
    System.err.println("SRC " + hl.getSource() + " SINK " + hl.getSink() + " rev " + hl.getReversedEdges() + " up " + hl.getEdges());
    for (Edge e : g.getEdgeArray()) System.err.println("  " + e + " dir " + orientation.getDirection(e));
  }
}
