package app.edit.edge;

/**
 * Tells that a view graph changed (after a change or at the end of an update bracket).
 */
public class StateChange {
  private final Graph graph;

  public StateChange(Graph graph) {
    this.graph = graph;
  }

  public Graph getGraph() { return graph; }
}
