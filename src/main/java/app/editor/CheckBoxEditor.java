/*
 * Keeps a Boolean value through ControlEditor and mirrors it into a check box. A user click comes
 * back as a new value and also ends the undefined state.
 */
package app.editor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Edits a boolean option with a check box. The undefined state shows as an unchecked box.
 */
class CheckBoxEditor extends ControlEditor {
  private final JCheckBox checkBox = new JCheckBox();
  /**
   * Set while show writes to the box, so the item listener ignores that change instead of
   * reporting it back.
   */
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

  public void setValue(Object object) {
    super.setValue(OptionUtils.toBoolean(object) ? Boolean.TRUE : Boolean.FALSE);
  }

  public void setNullSelected(boolean b) {
    super.setNullSelected(b);
    // While undefined the box is drawn unchecked, but the kept value stays and shows again once
    // the state is left.
    show(b ? Boolean.FALSE : value);
  }

  void show(Object b) {
    updating = true;
    checkBox.setSelected(Boolean.TRUE.equals(b));
    updating = false;
  }

  JComponent control() {
    return checkBox;
  }

  public JComponent getComponent() {
    return checkBox;
  }
}
