package app.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named list of option sections, shown by one editor: a tabbed or plain form
 * ({@link DefaultEditorFactory#createEditor}) or a property sheet
 * ({@link TableEditorFactory#createEditor}). It holds the messages its labels come from and the
 * editor made for it.
 */
public class EditorGroup {
  /**
   * Shared by all groups and null until setDefaultMessages is called.
   */
  private static Messages defaults;

  /** Least width of each section's editor. */
  int minWidth;

  private final String name;
  private final List sections = new ArrayList();
  private final Map properties = new HashMap();
  private Messages messages;
  private EditableItem editor;

  public EditorGroup(String name, Messages messages) {
    this.name = name;
    this.messages = messages;
  }

  /** Messages for groups that have none of their own. */
  public static Messages defaultMessages() {
    return defaults;
  }

  public static void setDefaultMessages(Messages messages) {
    defaults = messages;
  }

  public String getName() {
    return name;
  }

  public void addSection(DataItem section) {
    sections.add(section);
  }

  public int getSectionCount() {
    return sections.size();
  }

  public DataItem getSection(int index) {
    return (DataItem) sections.get(index);
  }

  /**
   * getCount and getItem are aliases of getSectionCount and getSection.
   */
  public int getCount() {
    return getSectionCount();
  }

  public DataItem getItem(int index) {
    return getSection(index);
  }

  public Object getProperty(String key) {
    return properties.get(key);
  }

  public void setProperty(String key, Object value) {
    properties.put(key, value);
  }

  public Messages getMessages() {
    // A group's own messages win; without them the shared defaults are used, and these may still
    // be null.
    return messages != null ? messages : defaults;
  }

  public void setEditor(EditableItem editor) {
    this.editor = editor;
  }
}
