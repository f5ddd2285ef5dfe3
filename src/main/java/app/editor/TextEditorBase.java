/*
 * Edits an option through a Swing text component, keeping the last committed string in text and
 * parsing it with a converter into the option's class type whenever the value is read. Typed text
 * is committed on Ctrl+Enter, on a lasting focus loss and through setValue; each commit goes
 * through setText, which parses, offers the change for veto and fires a value change only when
 * both succeed. A document listener clears the null-selected state once the field holds any text,
 * and an optional focus listener selects all text when focus arrives other than by mouse press.
 */
package app.editor;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import app.convert.Converter;
import app.convert.Converters;

abstract class TextEditorBase extends BaseEditor {
  public static final String CONVERTER_PROPERTY = "converter";
  public static final String DOCUMENT_PROPERTY = "document";
  protected JTextComponent textField;
  protected boolean nullSelected;
  String text;
  Converter converter;

  private final DocumentListener documentListener;

  public TextEditorBase(OptionItem item, Map properties, JTextComponent field) {
    super(item);

    // A Converter stored on the option wins; otherwise the default converter is used.
    Object converterObject = item.getProperty(EditorKeys.CONVERTER_KEY);

    if (converterObject instanceof Converter) {
      converter = (Converter) converterObject;
    } else {
      converter = Converters.getDefault();
    }

    boolean selectTextOnFocusGained;

    // The select-on-focus flag comes from the properties map when one is given, else from the
    // option's own property of the same name.
    if (properties != null) {
      selectTextOnFocusGained =
        Boolean.TRUE.equals(properties.get(
          "ItemEditor.selectTextOnFocusGained"));
    } else {
      selectTextOnFocusGained =
        Boolean.TRUE.equals(item.getProperty(
          "ItemEditor.selectTextOnFocusGained"));
    }

    textField = field;

    textField.addKeyListener(
      new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
          // Only Enter with Ctrl as the sole modifier commits, and the typed text is not written
          // back to the field.
          if (KeyEvent.VK_ENTER == e.getKeyCode() &&
              InputEvent.CTRL_MASK == e.getModifiers()) {
            setText(textField.getText(), false);
          }
        }
      }
    );

    if (selectTextOnFocusGained) {
      FocusSelectListener listener = new FocusSelectListener();

      textField.addFocusListener(listener);
      textField.addMouseListener(listener);
    } else {
      textField.addFocusListener(
        new FocusAdapter() {
          public void focusLost(FocusEvent e) {
            onFocusLost(e);
          }
        }
      );
    }

    setText(formatValue(item.getValue()), true);

    nullSelected = false;
    setNullSelected(item.isValueUndefined());
    setEnabled(item.isEnabled());
    // Attached last, so the initial text and null state set above cause no document-driven
    // null-state changes.
    documentListener = new DocumentChangeListener(this);
    textField.getDocument().addDocumentListener(documentListener);
  }

  public Object getValue() {
    return parseValue(text);
  }

  public void setValue(Object object) {
    setText(formatValue(object), true);
  }

  public Document getDocument() {
    return textField.getDocument();
  }

  public void setDocument(Document newDocument) {
    Document oldDocument = textField.getDocument();

    if (OptionUtils.isDifferent(oldDocument, newDocument)) {
      // Moves the listener and carries the text over, attaching to the new document only after the
      // copy so that copying does not clear the null state.
      oldDocument.removeDocumentListener(documentListener);
      String text = textField.getText();
      textField.setDocument(newDocument);
      firePropertyChange(DOCUMENT_PROPERTY, oldDocument, newDocument);
      textField.setText(text);
      newDocument.addDocumentListener(documentListener);
    }
  }

  public boolean isEnabled() {
    return textField.isEnabled();
  }

  public void setEnabled(boolean isEnabled) {
    boolean wasEnabled = textField.isEnabled();

    if (wasEnabled != isEnabled) {
      textField.setEnabled(isEnabled);
      fireEnabledChanged(wasEnabled, isEnabled);
    }
  }

  public boolean isNullSelected() {
    return nullSelected;
  }

  public JComponent getComponent() {
    return textField;
  }

  public Converter getConverter() {
    return converter;
  }

  public void setConverter(Converter converter) {
    Converter oldConverter = this.converter;

    if (OptionUtils.isDifferent(oldConverter, converter)) {
      this.converter = converter;
      firePropertyChange(CONVERTER_PROPERTY, oldConverter, converter);
    }
  }

  void setText(String string, boolean updateTextField) {
    String oldValue = this.text;

    if (OptionUtils.isDifferent(oldValue, string)) {
      Object oldObject = null;
      Object newObject = null;

      // Both strings are parsed first; a parse failure restores the field to the committed text
      // and changes nothing else.
      try {
        oldObject = parseValue(oldValue);
        newObject = parseValue(string);
      } catch (Exception ignore) {
        textField.setText(oldValue);
        return;
      }

      try {
        fireVetoableChange(VALUE, oldObject, newObject);
      } catch (PropertyVetoException e) {
        textField.setText(oldValue);
        return;
      }

      this.text = string;

      // Commits started from the field pass false because the field already shows this text.
      if (updateTextField) {
        textField.setText(text);
      }

      fireValueChanged(oldObject, newObject);
    }
  }

  private String formatValue(Object value) {
    // Strings pass through as they are; other values are formatted by the converter for their own
    // class, or for Object when null.
    if (value instanceof String) {
      return (String) value;
    }

    Converter c = (converter != null ? converter : Converters.getDefault());

    return c.format(value, value != null ? value.getClass() : Object.class);
  }

  private Object parseValue(String string) {
    // Parses against the option's class type, not the class of the current value.
    Converter c = (converter != null ? converter : Converters.getDefault());
    return c.parse(string, option.getClassType());
  }

  private void onFocusLost(FocusEvent event) {
    if (!isNullSelected()) {
      // Temporary focus losses, such as to a popup, do not commit.
      if (!event.isTemporary()) {
        setText(textField.getText(), false);
      }
    }

    // The caret goes to the start on every focus loss, committed or not.
    textField.setCaretPosition(0);
  }

  static int readWidthHint(OptionItem item) {
    Object hint = item.getProperty(EditorKeys.WIDTH_KEY);

    if (hint instanceof Integer) {
      return ((Integer) hint).intValue();
    }

    return 5;
  }

  static int readLengthHint(OptionItem item) {
    Object hint = item.getProperty(EditorKeys.LENGTH_KEY);

    if (hint instanceof Integer) {
      return ((Integer) hint).intValue();
    }

    return 5;
  }

  private class FocusSelectListener extends MouseAdapter
                                    implements FocusListener {
    private boolean pointerPressed = false;

    public FocusSelectListener() {
    }

    public void focusGained(FocusEvent evt) {
      // A focus gain caused by a mouse press keeps the caret where the user clicked; any other
      // focus gain selects all text. The flag is cleared on every focus gain.
      if (!pointerPressed) {
        textField.selectAll();
      }

      pointerPressed = false;
    }

    public void focusLost(FocusEvent e) {
      onFocusLost(e);
    }

    public void mousePressed(MouseEvent e) {
      pointerPressed = true;
    }
  }

  private static final class DocumentChangeListener implements DocumentListener {
    private final TextEditorBase owner;

    public DocumentChangeListener(TextEditorBase owner) {
      this.owner = owner;
    }

    public void changedUpdate(DocumentEvent e) {
      refresh();
    }

    public void insertUpdate(DocumentEvent e) {
      refresh();
    }

    public void removeUpdate(DocumentEvent e) {
      refresh();
    }

    private void refresh() {
      // Only non-empty text clears the null state; emptying the field never sets it.
      if (textLength() > 0) {
        owner.setNullSelected(false);
      }
    }

    private int textLength() {
      return (owner.textField != null
                ? owner.textField.getText().length() : -1);
    }
  }
}
