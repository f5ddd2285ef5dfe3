package app.editor;

import java.beans.PropertyChangeListener;

/**
 * A leaf whose changes can be observed, for one named property or for all.
 */
interface Observable {
  /**
   * A named listener hears only that property. addListener hears every property.
   */
  void addNamedListener(String property, PropertyChangeListener listener);

  void removeNamedListener(String property, PropertyChangeListener listener);

  void addListener(PropertyChangeListener listener);

  void removeListener(PropertyChangeListener listener);
}
