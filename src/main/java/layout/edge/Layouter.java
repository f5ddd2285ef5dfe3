package layout.edge;

/**
 * Computes a layout for a layout graph. {@link #doLayout} and {@link #applyLayout} are two
 * names of the run: an implementation overrides one of them.
 */
public interface Layouter {
  /** Data provider key: the labels of an edge. */
  Object EDGE_LABEL_KEY = "Layouter.EDGE_LABEL_KEY";
  /** Data provider key: whether an edge is selected for the layouter. */
  Object SELECTED_EDGES = "Layouter.SELECTED_EDGES";

  /** Whether this layouter can lay out graph; one that states no condition takes every graph. */
  default boolean canLayout(Graph graph) { return true; }

  /**
   * An implementation must override one of the two. Each default calls the other, so with neither
   * overridden a run ends in StackOverflowError.
   */
  default void doLayout(Graph graph) { applyLayout(graph); }
  default void applyLayout(Graph graph) { doLayout(graph); }
}
