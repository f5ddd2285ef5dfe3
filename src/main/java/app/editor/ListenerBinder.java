package app.editor;

import java.beans.PropertyChangeListener;

/**
 * An editor that takes listeners for its named properties and can bind a node's bridge to the
 * option it edits.
 */
interface ListenerBinder {
  /** The bridge also hears the changes of the edited option. */
  void bind(ModelBridge bridge);

  /**
   * Undoes bind: the bridge stops hearing the edited option's changes.
   */
  void unbind(ModelBridge bridge);

  void addPropertyChangeListener(String property, PropertyChangeListener listener);

  void removePropertyChangeListener(String property, PropertyChangeListener listener);
}
