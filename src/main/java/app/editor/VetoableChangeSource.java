/*
 * Declares adding and removing vetoable change listeners, either for every property or for one
 * named property.
 */
package app.editor;

import java.beans.VetoableChangeListener;

public interface VetoableChangeSource {
   public void addVetoableListener(VetoableChangeListener listener);
   public void removeVetoableListener(VetoableChangeListener listener);
   public void removeNamedVetoableListener(String property, VetoableChangeListener l);
   public void addNamedVetoableListener(String property, VetoableChangeListener l);
}
