package app.editor;

import java.beans.PropertyVetoException;

import javax.swing.JComponent;

/**
 * An editor that keeps its value itself and shows it in one Swing control, whose enabled state
 * is the editor's.
 */
abstract class ControlEditor extends BaseEditor {
  Object value;

  ControlEditor(OptionItem item) {
    super(item);
  }

  /** The control that shows the value. */
  abstract JComponent control();

  /** Shows v in the control without reporting it back. */
  abstract void show(Object v);

  public Object getValue() {
    return value;
  }

  /** Takes newValue unless a vetoable listener objects, then shows the value kept. */
  public void setValue(Object newValue) {
    Object oldValue = value;
    // An equal value fires nothing and is not shown again.
    if (OptionUtils.isDifferent(oldValue, newValue)) {
      try {
        fireVetoableChange(VALUE, oldValue, newValue);
      } catch (PropertyVetoException e) {
        // After a veto the kept value stays and is shown again, which undoes what the control
        // displays.
        show(oldValue);
        return;
      }
      // The value is stored and shown before listeners hear of it, so getValue gives the new value
      // in their handlers.
      value = newValue;
      show(newValue);
      fireValueChanged(oldValue, newValue);
    }
  }

  public boolean isEnabled() {
    return control().isEnabled();
  }

  public void setEnabled(boolean enabled) {
    // The control holds the enabled state; only a real change is applied and fired.
    boolean old = control().isEnabled();
    if (old != enabled) {
      control().setEnabled(enabled);
      fireEnabledChanged(old, enabled);
    }
  }
}
