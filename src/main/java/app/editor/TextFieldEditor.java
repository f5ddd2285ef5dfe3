/*
 * Uses a JTextField sized by the option's length hint, commits on a plain Enter press, and marks
 * the null state with a special background and empty text.
 */
package app.editor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.JTextField;

class TextFieldEditor extends TextEditorBase {
  public TextFieldEditor(OptionItem item, Map properties) {
    this(item, properties, new JTextField(readLengthHint(item)));
  }

  TextFieldEditor(OptionItem item, Map properties, JTextField field) {
    super(item, properties, field);

    field.addKeyListener(
      new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
          if (KeyEvent.VK_ENTER == e.getKeyCode() && 0 == e.getModifiers()) {
            setValue(field.getText());
          }
        }
      }
    );
  }

  public void setNullSelected(boolean newState) {
    if (isNullSelected() != newState) {
      boolean wasNull = nullSelected;
      this.nullSelected = newState;

      if (newState) {
        textField.setBackground(UiDefaults.getNullBackground());
        // Clearing the field leaves the committed text untouched, and the document listener sees
        // empty text so it does not undo the null state.
        textField.setText("");
      } else {
        textField.setBackground(
          isEnabled() ? UiDefaults.getColor("TextField.background")
                      : UiDefaults.getColor("TextField.inactiveBackground"));
      }

      fireNullSelectedChanged(wasNull, newState);
    }
  }
}
