/*
 * Builds a text area with the option's row count, 3 unless set, and its width hint, hands it to
 * the text editor base as the text field, and wraps it in a scroll pane, which is the component
 * laid out.
 */
package app.editor;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Edits text over several rows (the option's {@link MultilineOption#ROWS_KEY}, 3 unless set) in
 * a scrolled text area; lines may wrap at word ends.
 */
class TextAreaEditor extends TextEditorBase {
  private final JScrollPane scrollPane;

  TextAreaEditor(OptionItem item, Map properties) {
    this(item, properties, true);
  }

  TextAreaEditor(OptionItem item, Map properties, boolean wrapLines) {
    super(item, properties, new JTextArea(readRows(item), readWidthHint(item)));
    JTextArea area = (JTextArea) textField;
    area.setLineWrap(wrapLines);
    area.setWrapStyleWord(wrapLines);
    scrollPane = new JScrollPane(area);
  }

  private static int readRows(OptionItem item) {
    Object rows = item.getProperty(MultilineOption.ROWS_KEY);
    return rows instanceof Integer ? ((Integer) rows).intValue() : 3;
  }

  public void setNullSelected(boolean b) {
    if (nullSelected != b) {
      // Fires only on a real change, with the old and new state; becoming undefined also empties
      // the text, while leaving that state keeps the text as it is.
      boolean old = nullSelected;
      nullSelected = b;
      if (b) {
        textField.setText("");
      }
      fireNullSelectedChanged(old, b);
    }
  }

  public JComponent getComponent() {
    return scrollPane;
  }
}
