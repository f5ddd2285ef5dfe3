package app.layout.sifting;

import graph.base.Edge;
import graph.base.Graph;
import graph.base.Node;

/**
 * Splices dummy nodes into edges: creates the edges from and to a dummy. At each end that is
 * asked for, the new edge goes beside the reference edge where that edge is in the end's list,
 * else to the front (before) or the end (after) of the list; other ends append.
 */
public class EdgeInsertion {
  private final Graph graph;

  public EdgeInsertion(Graph graph) {
    this.graph = graph;
  }

  public Edge insertBefore(Node v, Node w, Edge ref, boolean atSource, boolean atTarget) {
    return insert(v, w, ref, atSource, atTarget, Graph.BEFORE);
  }

  public Edge insertAfter(Node v, Node w, Edge ref, boolean atSource, boolean atTarget) {
    return insert(v, w, ref, atSource, atTarget, Graph.AFTER);
  }

  private Edge insert(Node v, Node w, Edge ref, boolean atSource, boolean atTarget, int d) {
    // A reference edge that is not in the graph is ignored.
    boolean listed = graph.contains(ref);
    Edge e1 = null, e2 = null;
    if (atSource)
      e1 = listed && ref.source() == v ? ref : d == Graph.BEFORE ? v.firstOutEdge() : null;
    if (atTarget)
      e2 = listed && ref.target() == w ? ref : d == Graph.BEFORE ? w.firstInEdge() : null;
    // Ends not asked for get AFTER with no reference and so append.
    return graph.createEdge(v, e1, w, e2, atSource ? d : Graph.AFTER, atTarget ? d : Graph.AFTER);
  }
}
