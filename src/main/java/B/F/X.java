package B.F;

import graph.base.Edge;
import graph.base.Graph;
import graph.base.Node;

import java.util.HashSet;
import java.util.Set;

/**
 * Depth-first search pass. {@link #C(Graph)} visits all nodes along their out-edges; for every
 * edge it calls {@link #A(Edge, Node, boolean)} with the node the edge leads to: with true for
 * an edge that reaches a node not seen before (tree edge), with false for an edge that leads
 * back to a node still on the search path (back edge; it closes a cycle). Other edges are not
 * reported.
 */
public abstract class X {
  private final Set<Node> seen = new HashSet<>();
  private final Set<Node> onPath = new HashSet<>();

  protected abstract void A(Edge e, Node n, boolean source);

  public void C(Graph g) {
    // Cleared first so one instance can run C more than once.
    seen.clear();
    onPath.clear();
    for (Node v : g.getNodeArray()) {
      if (!seen.contains(v)) visit(v);
    }
  }

  private void visit(Node v) {
    seen.add(v);
    onPath.add(v);
    for (Edge e : v.edgeArray()) {
      // edgeArray also lists in-edges; only edges leaving v count, so each is reported once.
      if (e.source() != v) continue;
      Node w = e.target();
      if (!seen.contains(w)) {
        // Reported before the descent, so A sees a tree edge before its subtree.
        A(e, w, true);
        visit(w);
      } else if (onPath.contains(w)) {
        // A self-loop lands here, since v is both seen and on the path.
        A(e, w, false);
      }
    }
    // Leaving the path after the subtree keeps forward and cross edges out of the reports.
    onPath.remove(v);
  }
}
