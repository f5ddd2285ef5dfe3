package layout.edit.session;

import graph.base.Graph;

/**
 * Brackets a batch of changes of a graph: the graph's listeners hear of the start and of the
 * end of the batch.
 */
public class EdgeEditSession {
  private final Graph graph;

  public EdgeEditSession(Graph graph) {
    this.graph = graph;
  }

  /**
   * Pair each begin with exactly one end so the listeners hear the batch close.
   */
  public void begin() { graph.beginUpdate(); }
  public void end() { graph.endUpdate(); }
}
