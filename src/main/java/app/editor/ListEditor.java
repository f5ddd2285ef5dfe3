package app.editor;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Edits a list or set of texts, one element per line; empty lines are dropped. A set option
 * gets a set, keeping the first of equal lines. The text is taken when the area loses focus.
 */
class ListEditor extends ControlEditor {
  private final JTextArea area;
  private final JScrollPane scrollPane;

  ListEditor(OptionItem item, Map properties) {
    super(item);
    area = new JTextArea(4, TextEditorBase.readWidthHint(item));
    scrollPane = new JScrollPane(area);
    setValue(item.getValue());
    setEnabled(item.isEnabled());
    area.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        // A temporary focus loss, such as to a popup or another window, leaves the text unparsed.
        // Only a permanent loss commits it.
        if (!e.isTemporary()) {
          setValue(parse(area.getText()));
        }
      }
    });
  }

  private Collection parse(String text) {
    // A LinkedHashSet keeps the first of equal lines in line order. A list keeps duplicates.
    Collection result = option instanceof SetValue ? new LinkedHashSet() : new ArrayList();
    // Lines are trimmed, so blanks and a carriage return before the break vanish: "a\n\n b \n"
    // gives [a, b].
    String[] lines = text.split("\n");
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].trim().length() > 0) {
        result.add(lines[i].trim());
      }
    }
    return result;
  }

  public void setValue(Object object) {
    // The value must be a Collection or null; anything else throws ClassCastException.
    super.setValue((Collection) object);
  }

  void show(Object c) {
    StringBuffer text = new StringBuffer();
    // null shows as empty text.
    if (c != null) {
      for (Iterator i = ((Collection) c).iterator(); i.hasNext();) {
        text.append(i.next());
        if (i.hasNext()) {
          text.append('\n');
        }
      }
    }
    area.setText(text.toString());
  }

  JComponent control() {
    return area;
  }

  public JComponent getComponent() {
    return scrollPane;
  }
}
