package layout.edge;

/**
 * Keys of graph-wide data providers of the layout graph.
 */
public final class GraphKeys {
  /**
   * Holds only constants and is never instantiated.
   */
  private GraphKeys() {
  }

  /** Edge data: the route an edge already has; a layout that finds it keeps to the routes. */
  public static final Object ROUTE_KEY = "layout.edge.GraphKeys.ROUTE_KEY";
}
