package app.diagram.group;

/**
 * Callback that receives an edge together with two nodes.
 */
public interface EdgeVisitor {
  /**
   * The two nodes are passed separately from the edge itself.
   */
  public void visitEdge(graph.base.Edge edge,
                        boolean internReal,
                        graph.base.Node node1, graph.base.Node node2);
}
