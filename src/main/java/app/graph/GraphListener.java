package app.graph;

/**
 * Told of the changes of a graph. Implementations override one of the two callback names;
 * each reaches the other.
 */
public interface GraphListener {
  /**
   * If neither method is overridden, the two defaults call each other without end.
   */
  default void handleCommand(GraphChangeEvent e) { onEvent(e); }
  default void onEvent(GraphChangeEvent e) { handleCommand(e); }
}
