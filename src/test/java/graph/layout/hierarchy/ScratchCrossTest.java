package graph.layout.hierarchy;

import static org.junit.jupiter.api.Assertions.*;

import app.layout.orthogonal.GraphMap;
import graph.base.Edge;
import graph.base.EdgeSet;
import graph.base.Graph;
import graph.base.Node;
import org.junit.jupiter.api.Test;

class ScratchCrossTest {
  static void rotate(Graph g, Node v, Node... cw) {
    for (Node n : cw) {
      Edge d = v.getEdgeTo(n);
      g.moveOutEdge(d, null, Graph.AFTER);
    }
  }

  @Test
  void cross() {
    Graph g = new Graph();
    Node s = g.createNode(), x = g.createNode(), u = g.createNode(), y = g.createNode();
    Node z = g.createNode(), w = g.createNode(), t = g.createNode();
    Edge sx = g.createEdge(s, x);
    g.createEdge(s, u); g.createEdge(s, y); g.createEdge(u, z);
    Edge xz = g.createEdge(x, z);
    g.createEdge(y, z); g.createEdge(x, w);
    Edge wt = g.createEdge(w, t);
    g.createEdge(z, t); g.createEdge(y, t);
    Edge uw = g.createEdge(u, w);
    GraphMap map = new GraphMap(g);
    ResidualGraph orientation = new ResidualGraph(map);
    for (Edge e : g.getEdgeArray()) {
      if (!map.isReversed(e)) {
        orientation.setDirection(e, 1);
        orientation.setDirection(map.getReverse(e), 2);
      }
    }
    g.hideEdge(uw);
    g.hideEdge(map.getReverse(uw));
    rotate(g, s, x, u, y);
    rotate(g, x, w, z, s);
    rotate(g, y, s, z, t);
    rotate(g, z, t, y, u, x);
    rotate(g, t, y, z, w);
    map.update();
    System.err.println("FACES " + map.faceCount() + " planar " + map.isPlanar());
    map.setOuterFace(map.faceOf(sx));
    orientation.setFirstOutgoing(s, sx);
    orientation.setFirstIncoming(t, map.getReverse(wt));

    EdgeSet crossed = new ShortestRouteFinder(map, orientation, s, t).route(uw, new EdgeSet(), new EdgeSet());
    System.err.println("CROSSED " + crossed + " nodes " + g.nodeCount() + " edges " + g.edgeCount());
    System.err.println("FACES " + map.faceCount() + " planar " + map.isPlanar());
  }
}
