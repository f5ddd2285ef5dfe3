package app.editor;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyVetoException;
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
class ListEditor extends BaseEditor {
  private final JTextArea area;
  private final JScrollPane scrollPane;
  private Collection value;

  ListEditor(OptionItem item, Map properties) {
    super(item);
    area = new JTextArea(4, TextEditorBase.readWidthHint(item));
    scrollPane = new JScrollPane(area);
    setValue(item.getValue());
    setEnabled(item.isEnabled());
    area.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        if (!e.isTemporary()) {
          setValue(parse(area.getText()));
        }
      }
    });
  }

  private Collection parse(String text) {
    Collection result = option instanceof SetValue ? new LinkedHashSet() : new ArrayList();
    String[] lines = text.split("\n");
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].trim().length() > 0) {
        result.add(lines[i].trim());
      }
    }
    return result;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object object) {
    Collection newValue = (Collection) object;
    Collection oldValue = value;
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

  private void show(Collection c) {
    StringBuffer text = new StringBuffer();
    if (c != null) {
      for (Iterator i = c.iterator(); i.hasNext();) {
        text.append(i.next());
        if (i.hasNext()) {
          text.append('\n');
        }
      }
    }
    area.setText(text.toString());
  }

  public boolean isEnabled() {
    return area.isEnabled();
  }

  public void setEnabled(boolean enabled) {
    boolean old = area.isEnabled();
    if (old != enabled) {
      area.setEnabled(enabled);
      fireEnabledChanged(old, enabled);
    }
  }

  public JComponent getComponent() {
    return scrollPane;
  }
}
