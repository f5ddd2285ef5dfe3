package app.editor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Edits a boolean option with a check box. The undefined state shows as an unchecked box.
 */
class CheckBoxEditor extends BaseEditor {
  private final JCheckBox checkBox = new JCheckBox();
  private Boolean value;
  private boolean updating;

  CheckBoxEditor(OptionItem item) {
    super(item);
    setValue(item.getValue());
    setEnabled(item.isEnabled());
    checkBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (!updating) {
          setValue(Boolean.valueOf(checkBox.isSelected()));
          setNullSelected(false);
        }
      }
    });
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object object) {
    Boolean newValue = OptionUtils.toBoolean(object) ? Boolean.TRUE : Boolean.FALSE;
    Boolean oldValue = value;
    if (OptionUtils.isDifferent(oldValue, newValue)) {
      try {
        fireVetoableChange(VALUE, oldValue, newValue);
      } catch (PropertyVetoException e) {
        show(oldValue);
        return;
      }
      value = newValue;
      show(newValue);
      fireValueChanged(oldValue, newValue);
    }
  }

  public void setNullSelected(boolean b) {
    super.setNullSelected(b);
    show(b ? Boolean.FALSE : value);
  }

  private void show(Boolean b) {
    updating = true;
    checkBox.setSelected(Boolean.TRUE.equals(b));
    updating = false;
  }

  public boolean isEnabled() {
    return checkBox.isEnabled();
  }

  public void setEnabled(boolean enabled) {
    boolean old = checkBox.isEnabled();
    if (old != enabled) {
      checkBox.setEnabled(enabled);
      fireEnabledChanged(old, enabled);
    }
  }

  public JComponent getComponent() {
    return checkBox;
  }
}
