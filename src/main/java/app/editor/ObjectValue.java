/*
 * Holds an arbitrary option value whose default is fixed to the value given at construction;
 * setValue can be vetoed, while refresh restores the default without asking listeners.
 */
package app.editor;

import java.beans.PropertyVetoException;

public class ObjectValue extends OptionItem implements DefaultValueProvider {

    Object value;
    Object defaultValue;

    public ObjectValue(String name, Object value) {
        super(Object.class, name);
        this.value = value;
        this.defaultValue = value;
    }

    public String getLabel() {
        return "Object";
    }
    
    public Object getValue() {
        return value;
    }

    public void setValue(Object newValue) {
        Object oldValue = this.value;

        if (OptionUtils.isDifferent(oldValue, newValue)) {
            try {
                fireVetoableChange(VALUE, oldValue, newValue);
            } catch (PropertyVetoException error) {
                // On veto the value stays, fireValueChanged gets the unchanged old value, and no
                // property change fires.
                fireValueChanged(oldValue);
                return;
            }

            // Stored before both events fire, so listeners read the new value.
            value = newValue;
            firePropertyChange(VALUE, oldValue, value);
            fireValueChanged(value);
        }
    }
    
    public void refresh() {
        Object oldValue = value;

        if (OptionUtils.isDifferent(oldValue, defaultValue)) {
            value = defaultValue;
            firePropertyChange(VALUE, oldValue, value);
            fireValueChanged(value);
        }
    }
    
    public Object getDefaultValue() {
        return defaultValue;
    }

}
