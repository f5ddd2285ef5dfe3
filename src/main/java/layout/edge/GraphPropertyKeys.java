/*
 * Holds the string keys under which edge data about each end of an edge is stored (port, label and
 * direction), with one key for the source end and one for the target end.
 */
package layout.edge;

/**
 * Keys of the edge data that layout graphs carry about edge ends.
 */
public final class GraphPropertyKeys {
  /**
   * Each key's value is its class-qualified name, so no two of these keys are equal.
   */
  public static final Object SOURCE_PORT_KEY = "layout.edge.GraphPropertyKeys.SOURCE_PORT_KEY";
  public static final Object TARGET_PORT_KEY = "layout.edge.GraphPropertyKeys.TARGET_PORT_KEY";
  public static final Object SOURCE_LABEL_KEY = "layout.edge.GraphPropertyKeys.SOURCE_LABEL_KEY";
  public static final Object TARGET_LABEL_KEY = "layout.edge.GraphPropertyKeys.TARGET_LABEL_KEY";
  public static final Object SOURCE_DIRECTION_KEY = "layout.edge.GraphPropertyKeys.SOURCE_DIRECTION_KEY";
  public static final Object TARGET_DIRECTION_KEY = "layout.edge.GraphPropertyKeys.TARGET_DIRECTION_KEY";

  /**
   * The private constructor keeps the class to its constants.
   */
  private GraphPropertyKeys() {
  }
}
