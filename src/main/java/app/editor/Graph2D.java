package app.editor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.util.HashMap;
import java.util.Map;

/**
 * Bound and vetoable change support for a source object, plus a map of named properties. Setting
 * or clearing a property fires a change event named by its key.
 */
class Graph2D {
  private final PropertyChangeSupport changes;
  private final VetoableChangeSupport vetoes;
  private final Map properties = new HashMap();

  /**
   * Events fired here carry source, not this support, as their source.
   */
  Graph2D(Object source) {
    changes = new PropertyChangeSupport(source);
    vetoes = new VetoableChangeSupport(source);
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    changes.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    changes.removePropertyChangeListener(l);
  }

  public void addPropertyChangeListener(String name, PropertyChangeListener l) {
    changes.addPropertyChangeListener(name, l);
  }

  public void removePropertyChangeListener(String name, PropertyChangeListener l) {
    changes.removePropertyChangeListener(name, l);
  }

  public void addVetoableChangeListener(VetoableChangeListener l) {
    vetoes.addVetoableChangeListener(l);
  }

  public void removeVetoableChangeListener(VetoableChangeListener l) {
    vetoes.removeVetoableChangeListener(l);
  }

  public void addVetoableChangeListener(String name, VetoableChangeListener l) {
    vetoes.addVetoableChangeListener(name, l);
  }

  public void removeVetoableChangeListener(String name, VetoableChangeListener l) {
    vetoes.removeVetoableChangeListener(name, l);
  }

  /**
   * The ...VetoableListener methods are aliases of the ...VetoableChangeListener ones.
   */
  public void addVetoableListener(VetoableChangeListener l) {
    addVetoableChangeListener(l);
  }

  public void removeVetoableListener(VetoableChangeListener l) {
    removeVetoableChangeListener(l);
  }

  public void addNamedVetoableListener(String name, VetoableChangeListener l) {
    addVetoableChangeListener(name, l);
  }

  public void removeNamedVetoableListener(String name, VetoableChangeListener l) {
    removeVetoableChangeListener(name, l);
  }

  public void firePropertyChange(String name, Object oldValue, Object newValue) {
    changes.firePropertyChange(name, oldValue, newValue);
  }

  public void firePropertyChange(PropertyChangeEvent event) {
    changes.firePropertyChange(event);
  }

  public void fireVetoableChange(String name, Object oldValue, Object newValue)
      throws PropertyVetoException {
    vetoes.fireVetoableChange(name, oldValue, newValue);
  }

  public void fireVetoableChange(PropertyChangeEvent event) throws PropertyVetoException {
    vetoes.fireVetoableChange(event);
  }

  public Object getProperty(String key) {
    return properties.get(key);
  }

  /** A null value removes the property. */
  public void setProperty(String key, Object value) {
    // remove and put both return the previous value, so old is null for a new key. Setting an
    // equal non-null value fires nothing, but clearing an absent key fires with null on both
    // sides.
    Object old = value == null ? properties.remove(key) : properties.put(key, value);
    changes.firePropertyChange(key, old, value);
  }

  public void clearProperty(String key) {
    setProperty(key, null);
  }

  /** Hands a child's change event on to this support's listeners, source unchanged. */
  public void handleChange(PropertyChangeEvent event) {
    // The event's source stays the child, so listeners see where the change began.
    changes.firePropertyChange(event);
  }

  /**
   * Hands a child's vetoable change on to the vetoable listeners; when none vetoes and
   * {@code alsoChange} is set, the change listeners get it as well.
   */
  public void handleVeto(PropertyChangeEvent event, boolean alsoChange)
      throws PropertyVetoException {
    // On a veto, the vetoable listeners already told get a reverting event and the exception
    // passes out, so the change listeners never hear of it.
    vetoes.fireVetoableChange(event);
    if (alsoChange) {
      changes.firePropertyChange(event);
    }
  }
}
