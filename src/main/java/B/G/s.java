package B.G;

import layout.edge.Graph;

/**
 * A layout step: whether it can lay out a graph, and laying it out.
 */
public interface s {
  /**
   * A only tests the graph; B does the layout.
   */
  boolean A(Graph graph);

  void B(Graph graph);
}
