package app.diagram;

/**
 * A realizer that shows an inner graph of its own.
 */
public interface ObjectUtil {
  /**
   * The inner graph is the editable app.edit.edge.Graph type.
   */
  void setGraph(app.edit.edge.Graph graph);
}
