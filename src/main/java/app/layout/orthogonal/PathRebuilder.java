package app.layout.orthogonal;

import graph.base.Edge;
import graph.base.EdgeSet;
import graph.base.Graph;
import graph.base.Node;

/**
 * Splits edges of a planar map where routed edges cross them.
 */
public class PathRebuilder {
  private final GraphMap map;

  public PathRebuilder(GraphMap map) {
    this.map = map;
  }

  /**
   * Splits dart e (and its reverse) by n new crossing nodes. Returns the pieces of e in order
   * from its source to its target; the reverse pieces take the place of e's reverse.
   */
  public EdgeSet splitEdge(Edge e, int n) {
    Graph g = map.getGraph();
    // If e is the reversed dart, the split works on its forward dart f, and the path is turned
    // round at the end.
    boolean turned = map.isReversed(e);
    Edge f = turned ? map.getReverse(e) : e;
    Edge r = map.getReverse(f);
    // Holds f's source, the n crossings, then f's target; n = 2 gives four nodes and three pieces.
    Node[] nodes = new Node[n + 2];
    nodes[0] = f.source();
    nodes[n + 1] = f.target();
    for (int i = 1; i <= n; i++) {
      nodes[i] = g.createNode();
      map.addCrossing(nodes[i]);
    }
    Edge[] pieces = new Edge[n + 1];
    for (int i = 0; i <= n; i++) {
      // The first piece goes right after f in the rotation at f's source, so it holds f's place
      // there once f is removed.
      pieces[i] = g.createEdge(nodes[i], i == 0 ? f : null, nodes[i + 1], null, Graph.AFTER, Graph.AFTER);
      Edge back = map.registerEdge(pieces[i]);
      // The last reverse piece goes after r at f's target, so it holds r's place in that rotation.
      if (i == n) g.moveOutEdge(back, r, Graph.AFTER);
    }
    g.removeEdge(r);
    g.removeEdge(f);
    map.update();
    map.fireSplit(f, pieces);
    EdgeSet path = new EdgeSet();
    for (int i = 0; i <= n; i++) {
      // For a reversed e, the reverse pieces are put in front one by one, so the path still runs
      // from e's source to e's target.
      if (turned) path.addFirst(map.getReverse(pieces[i])); else path.add(pieces[i]);
    }
    return path;
  }

  /**
   * Gives a new, hidden segment its reverse dart, hidden as well, so that the map can show both
   * when it puts the segment into a face ({@link GraphMap#setEdgePath}). The first two
   * arguments are not read.
   */
  public void registerEdge(Object from, Object to, Edge segment) {
    Edge r = map.registerEdge(segment);
    map.getGraph().hideEdge(r);
  }
}
