package app.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The listeners of one owner. A fired change is applied to every listener that is an editable
 * item, in registration order; the list may change while it is fired.
 */
class ListenerList {
  private final List listeners;

  ListenerList(Object owner, int capacity) {
    listeners = new ArrayList(capacity);
  }

  public void add(Object listener) {
    listeners.add(listener);
  }

  public void remove(Object listener) {
    // Removes the first equal entry only.
    listeners.remove(listener);
  }

  public void fire(Listener change) {
    // Fires over a snapshot, so listeners added or removed while firing take effect at the next
    // fire.
    Object[] targets = listeners.toArray();
    for (int i = 0; i < targets.length; i++) {
      // Listeners that are not editable items stay registered but are skipped.
      if (targets[i] instanceof EditableItem) {
        change.apply((EditableItem) targets[i]);
      }
    }
  }

  /** A read-only copy of the listeners. */
  public List getList() {
    return Collections.unmodifiableList(new ArrayList(listeners));
  }

  /** A change that can be applied to one listener. */
  interface Listener {
    void apply(EditableItem target);
  }
}
