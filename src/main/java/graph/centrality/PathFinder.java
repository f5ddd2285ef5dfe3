package graph.centrality;

import graph.base.Edge;
import graph.base.EdgeSet;
import graph.base.Graph;
import graph.base.ListCell;
import graph.base.Node;
import graph.base.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Long paths in graphs, edges taken as undirected.
 */
public final class PathFinder {
  private PathFinder() {
  }

  /**
   * A longest shortest path of the component of the first node, found by two breadth-first
   * sweeps (exact on trees): its edges from one end to the other.
   */
  public static EdgeSet findDiameter(Graph g) {
    EdgeSet path = new EdgeSet();
    if (g.nodeCount() == 0) {
      return path;
    }
    // pred is indexed by node index, so indices are taken to run below nodeCount.
    Edge[] pred = new Edge[g.nodeCount()];
    // The first sweep finds an end a. The second sweep, from a, refills pred and finds the other
    // end b.
    Node a = farthest(g, g.firstNode(), pred);
    Node b = farthest(g, a, pred);
    // If a == b, for example when the first node has no edges, the path is empty.
    for (Node v = b; v != a; ) {
      Edge e = pred[v.index()];
      path.addFirst(e);
      v = e.opposite(v);
    }
    return path;
  }

  private static Node farthest(Graph g, Node s, Edge[] pred) {
    // pred is cleared so entries of the first sweep cannot join the walk back from b.
    java.util.Arrays.fill(pred, null);
    boolean[] seen = new boolean[g.nodeCount()];
    List<Node> queue = new ArrayList<>();
    queue.add(s);
    seen[s.index()] = true;
    for (int k = 0; k < queue.size(); k++) {
      Node v = queue.get(k);
      for (Edge e : v.edgeArray()) {
        Node w = e.opposite(v);
        if (!seen[w.index()]) {
          seen[w.index()] = true;
          pred[w.index()] = e;
          queue.add(w);
        }
      }
    }
    // The node dequeued last has the greatest hop distance from s.
    return queue.get(queue.size() - 1);
  }

  /** The nodes along a path given by its edges in order. */
  public static NodeList edgesToNodes(EdgeSet path) {
    NodeList nodes = new NodeList();
    ListCell c = path.firstCell();
    if (c == null) {
      return nodes;
    }
    Edge first = (Edge) c.item();
    // The path starts at the end of the first edge that the second edge does not touch. Example:
    // (b,a),(b,c) starts at a, giving a, b, c. A single edge starts at its source.
    Node v = first.source();
    if (c.next() != null) {
      Edge second = (Edge) c.next().item();
      if (v == second.source() || v == second.target()) v = first.target();
    }
    nodes.add(v);
    for (; c != null; c = c.next()) {
      v = ((Edge) c.item()).opposite(v);
      nodes.add(v);
    }
    return nodes;
  }
}
