package graph.base;

/**
 * The core graph under the name that files use where {@code Graph} already names their
 * layout or view graph.
 */
public class BaseGraph extends Graph {
  /**
   * Adds nothing; a BaseGraph behaves exactly as a Graph.
   */
  public BaseGraph() {
  }
}
