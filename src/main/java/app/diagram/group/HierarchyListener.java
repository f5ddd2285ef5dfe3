package app.diagram.group;

/**
 * Told of the changes of a {@link GroupHierarchy}. Implementations override one of the two
 * callback names; each reaches the other.
 */
public interface HierarchyListener {
  /**
   * Overriding either name ends the mutual forwarding; the other name then reaches it.
   */
  default void handleEvent(GraphEvent event) { graphChanged(event); }
  default void graphChanged(GraphEvent event) { handleEvent(event); }
}
