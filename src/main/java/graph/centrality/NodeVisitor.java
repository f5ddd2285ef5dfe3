package graph.centrality;

import graph.base.Edge;
import graph.base.Graph;
import graph.base.Node;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * A depth-first walk that hands every node to {@link #visit} once, in the order reached. It
 * follows out-edges (forwards) and/or in-edges (backwards) in the order of the nodes' edge lists.
 */
public abstract class NodeVisitor {
  /**
   * By default only out-edges are followed.
   */
  private boolean forwards = true;
  private boolean backwards;

  /** Called once for every node; seq counts the visits from 0. */
  public abstract void visit(Node v, int seq);

  public void setForwards(boolean forwards) {
    this.forwards = forwards;
  }

  public void setBackwards(boolean backwards) {
    this.backwards = backwards;
  }

  /** Walks from start, then from every node not reached yet, in the graph's node order. */
  public void run(Graph g, Node start) {
    // Marks live in the static Traversal. A run started from inside visit begins another round,
    // and the outer walk's marks stop counting.
    Traversal.prepare();
    int seq = 0;
    List<Node> roots = new ArrayList<>();
    // With a null start the walk begins at the first node. Otherwise start comes up again in the
    // node array and is skipped there.
    if (start != null) roots.add(start);
    for (Node v : g.getNodeArray()) roots.add(v);
    // An explicit stack of iterators avoids recursion depth on long paths.
    Deque<Iterator<Node>> stack = new ArrayDeque<>();
    for (Node root : roots) {
      if (!Traversal.mark(root)) continue;
      visit(root, seq++);
      stack.push(next(root));
      while (!stack.isEmpty()) {
        Iterator<Node> it = stack.peek();
        if (!it.hasNext()) {
          stack.pop();
          continue;
        }
        Node w = it.next();
        // A node is visited when first reached (preorder). Neighbours listed twice, for example
        // through parallel edges, are skipped by mark.
        if (Traversal.mark(w)) {
          visit(w, seq++);
          stack.push(next(w));
        }
      }
    }
  }

  // the nodes reached from v along the followed edges
  private Iterator<Node> next(Node v) {
    List<Node> list = new ArrayList<>();
    // Out-neighbours come before in-neighbours.
    if (forwards) for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) list.add(e.target());
    if (backwards) for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) list.add(e.source());
    return list.iterator();
  }
}
