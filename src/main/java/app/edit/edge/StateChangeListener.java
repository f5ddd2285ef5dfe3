package app.edit.edge;

/**
 * Told of the changes of a view graph. Implementations override one of the two callback names
 * (selection listeners use selectionChanged); each reaches the other.
 */
public interface StateChangeListener {
  /**
   * Override at least one of the two, because each default only forwards to the other.
   */
  default void onUpdate(StateChange change) { selectionChanged(change); }
  default void selectionChanged(StateChange change) { onUpdate(change); }
}
