/*
 * Declares paired add and remove methods for property change and vetoable change listeners, each
 * in one form covering all properties and one form limited to a single named property.
 */
package app.editor;

import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;

public interface ChangeSource {
   public void addPropertyChangeListener(PropertyChangeListener listener);
   public void removePropertyChangeListener(PropertyChangeListener listener);
   /**
    * The named variants register the listener for the given property only.
    */
   public void addNamedPropertyChangeListener(String property, PropertyChangeListener l);
   public void removeNamedPropertyChangeListener(String property, PropertyChangeListener l);
   public void addVetoableChangeListener(VetoableChangeListener listener);
   public void removeVetoableChangeListener(VetoableChangeListener listener);
   public void addNamedVetoableChangeListener(String property, VetoableChangeListener l);
   public void removeNamedVetoableChangeListener(String property, VetoableChangeListener l);
}
