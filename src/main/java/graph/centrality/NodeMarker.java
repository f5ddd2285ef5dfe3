/*
 * Labels each node with the number of its connected component, edges taken as undirected, by one
 * breadth-first search from each node not yet reached. Components are numbered from 0 in the
 * graph's node order.
 */
package graph.centrality;

import graph.base.Edge;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks nodes.
 */
public final class NodeMarker {
  private NodeMarker() {
  }

  /** Marks each node with the number (an Integer) of its connected component. */
  public static void mark(Graph g, Embedding marks) {
    boolean[] seen = new boolean[g.nodeCount()];
    int comp = 0;
    for (Node s : g.getNodeArray()) {
      if (seen[s.index()]) continue;
      List<Node> queue = new ArrayList<>();
      queue.add(s);
      seen[s.index()] = true;
      // The list also serves as the queue: k walks along it while new nodes are appended behind.
      for (int k = 0; k < queue.size(); k++) {
        Node v = queue.get(k);
        marks.set(v, Integer.valueOf(comp));
        for (Edge e : v.edgeArray()) {
          Node w = e.opposite(v);
          if (!seen[w.index()]) {
            seen[w.index()] = true;
            queue.add(w);
          }
        }
      }
      comp++;
    }
  }
}
