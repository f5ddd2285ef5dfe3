package layout.orthogonal.mixed;

/**
 * Keys of the data providers that the orthogonal layouts read from the graph.
 */
public final class Attributes {
  /**
   * Holds only keys, so it is never instantiated.
   */
  private Attributes() {
  }

  /** Node data: the layout information of a node, null for nodes without one. */
  public static final Object NODE_INFO_KEY = "layout.orthogonal.mixed.Attributes.NODE_INFO_KEY";
}
