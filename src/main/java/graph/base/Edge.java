package graph.base;

/**
 * A directed edge of a {@link Graph}, linked into the out-list of its source and the in-list
 * of its target. The other names of a member are synonyms that the callers use.
 */
public class Edge {
  Graph graph;
  Node source, target;
  int index;
  /**
   * Assigned once by Graph.link from a counter that only grows. Unlike index, it is kept when the
   * edge is hidden and shown again.
   */
  int slot;
  Edge nextOut, prevOut, nextIn, prevIn;

  /**
   * Does not link the edge: until Graph.link runs, it is in no list and its index is 0.
   */
  public Edge(Graph graph, Node source, Node target) {
    this.graph = graph;
    this.source = source;
    this.target = target;
  }

  /**
   * Creates an edge from v to w, placed in v's out-list beside e1 and in w's in-list beside e2,
   * before where d1 / d2 is {@link Graph#BEFORE}, after otherwise; a null reference appends.
   */
  public Edge(Graph graph, Node v, Edge e1, Node w, Edge e2, int d1, int d2) {
    this(graph, v, w);
    graph.link(this, e1, e2, d1, d2);
  }

  /** Creates an edge of the same kind between v and w in graph g; subclasses override it to keep their kind. */
  public Edge copyFor(Graph g, Node v, Node w) {
    return g.createEdge(v, w);
  }

  /** Called when the edge's ends or place change; subclasses drop what they derived from them. */
  protected void invalidate() {
  }

  public Node source() { return source; }
  public Node getSource() { return source; }
  public Node tail() { return source; }
  public Node target() { return target; }
  public Node getTarget() { return target; }
  public Node head() { return target; }
  public Node G() { return source; }
  public Node E() { return target; }
  public Node A(Node v) { return opposite(v); }

  public Node opposite(Node v) {
    // Returns the source for any node that is not the source, including nodes not at this edge.
    return v == source ? target : source;
  }

  /**
   * The position in the graph's edge list. It shifts down when an earlier edge is removed or
   * hidden, and it is reassigned when the edge is shown again.
   */
  public int index() { return index; }
  public int getIndex() { return index; }
  public int sourceIndex() { return source.index(); }
  public int targetIndex() { return target.index(); }

  public Graph getGraph() { return graph; }
  public Graph getOwnerGraph() { return graph; }

  public boolean isSelfLoop() { return source == target; }
  /** The graph that holds this edge, null while it is hidden (or removed). */
  public Graph hidden() { return graph != null && graph.contains(this) ? graph : null; }

  /** Whether the edge links nodes of different groups (graphs with groups know). */
  public boolean isCrossing() { return false; }

  /** Whether the edge carries a layout of its own (view edges do). */
  public boolean hasLayout() { return false; }

  public Edge nextOutEdge() { return nextOut; }
  public Edge prevOutEdge() { return prevOut; }
  public Edge nextInEdge() { return nextIn; }
  public Edge nextOut() { return nextOut; }
  public Edge nextIn() { return nextIn; }
  // the layered orderer's port lists (left = out-list of the source, right = in-list of the target)
  public Edge nextOnLeft() { return nextOut; }
  public Edge nextOnRight() { return nextIn; }
  /** The edge before this one in its source's out-list, cyclically (the last one for the first). */
  public Edge lastLeft() { return prevOut != null ? prevOut : source.lastOutEdge(); }
  /** The edge before this one in its target's in-list, cyclically (the last one for the first). */
  public Edge lastRight() { return prevIn != null ? prevIn : target.lastInEdge(); }

  public String toString() {
    return "edge " + index + " (" + (source == null ? "-" : "" + source.index) + " -> "
        + (target == null ? "-" : "" + target.index) + ")";
  }
}
