package app.edit.edge;

/**
 * Tells that a view graph changed (after a change or at the end of an update bracket).
 */
public class StateChange {
  private final Graph graph;
  /**
   * The subject stays null for a change of the whole graph.
   */
  private Object subject;

  public StateChange(Graph graph) {
    this.graph = graph;
  }

  /** A change of the selection state of subject (a node or an edge). */
  public StateChange(Graph graph, Object subject) {
    this.graph = graph;
    this.subject = subject;
  }

  public Graph getGraph() { return graph; }
  public Object getSubject() { return subject; }
}
