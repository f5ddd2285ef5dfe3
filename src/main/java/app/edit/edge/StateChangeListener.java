package app.edit.edge;

/**
 * Told of the changes of a view graph.
 */
public interface StateChangeListener {
  void onUpdate(StateChange change);
}
