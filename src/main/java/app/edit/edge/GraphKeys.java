package app.edit.edge;

/**
 * Keys of the data providers of a view graph.
 */
public final class GraphKeys {
  /**
   * Holds only constants, so the private constructor keeps it from being instantiated.
   */
  private GraphKeys() {
  }

  /** Marks the edges whose ends get the extra adjustment when they are moved (a boolean per edge). */
  public static final Object ARC_COSTS = "GraphKeys.ARC_COSTS";
}
