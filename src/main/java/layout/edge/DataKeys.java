package layout.edge;

/**
 * Keys of the data that layout graphs carry along for their nodes and edges.
 */
public final class DataKeys {
  /** Edge data that follows an edge when it is replaced. */
  public static final Object EDGE_DATA = "layout.edge.DataKeys.EDGE_DATA";
  /**
   * Key of the node data, beside EDGE_DATA for edges.
   */
  public static final Object NODE_DATA_KEY = "layout.edge.DataKeys.NODE_DATA_KEY";

  /**
   * Holds constants only; it cannot be instantiated.
   */
  private DataKeys() {
  }
}
