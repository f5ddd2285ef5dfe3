package app.layout.overlap;

import graph.base.Node;
import layout.edge.Graph;
import layout.edge.NodeLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * The overlaps among the nodes of a layout graph, as chains: from a node, {@link #nextOverlap}
 * leads to the smallest larger node that overlaps it, then on outwards, ending in null. A graph
 * that may hold overlapping nodes says so by data under {@link #KEY}.
 */
public class Observable {
  public static final Object KEY = "app.layout.overlap.Observable.KEY";

  /**
   * Holds only nodes that overlap some other node; isOverlapping looks only at the key.
   */
  private Map<Node, Boolean> overlapping = new HashMap<>();
  private Map<Node, Node> next = new HashMap<>();

  public Observable(Graph graph) {
    Node[] nodes = graph.getNodeArray();
    for (Node v : nodes) {
      NodeLayout a = graph.getNodeLayout(v);
      Node best = null;
      // Every pair is tested, so building takes time quadratic in the node count.
      for (Node w : nodes) {
        if (w == v) continue;
        NodeLayout b = graph.getNodeLayout(w);
        // Boxes are open, so boxes that only touch do not overlap. Example: x 0 with width 10 and
        // x 10 do not overlap.
        if (a.getX() < b.getX() + b.getWidth() && b.getX() < a.getX() + a.getWidth()
            && a.getY() < b.getY() + b.getHeight() && b.getY() < a.getY() + a.getHeight()) {
          overlapping.put(v, Boolean.TRUE);
          // best ends as the smallest node larger than v among those that overlap v.
          if (larger(graph, w, v) && (best == null || larger(graph, best, w))) best = w;
        }
      }
      if (best != null) next.put(v, best);
    }
  }

  /** Area order, ties broken by index, so that the chains end. */
  private static boolean larger(Graph graph, Node w, Node v) {
    double aw = graph.getWidth(w) * graph.getHeight(w), av = graph.getWidth(v) * graph.getHeight(v);
    // Equal areas are ordered by index, so each step of a chain strictly grows and a chain never
    // comes back to a node.
    return aw > av || aw == av && w.index() > v.index();
  }

  public boolean isOverlapping(Node v) {
    return overlapping.containsKey(v);
  }

  public Node nextOverlap(Node v) {
    return next.get(v);
  }

  public void dispose() {
    overlapping.clear();
    next.clear();
  }
}
