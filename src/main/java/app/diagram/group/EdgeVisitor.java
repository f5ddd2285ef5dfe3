package app.diagram.group;

/**
 * Callback that receives an edge together with two nodes.
 */
public interface EdgeVisitor {
  /**
   * The two nodes are passed separately from the edge itself.
   */
  public void visitEdge(app.graph.Edge edge,
                        boolean internReal,
                        app.graph.Node node1, app.graph.Node node2);
}
