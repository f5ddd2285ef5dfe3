package app.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A titled section of options with attributes. The title also serves as the section's name and
 * kind (the message key of its label). An untitled section has the empty title.
 */
public class DataItem extends ArrayList<OptionItem> {
  /** Attribute: text that prefixes the message keys of the section's group titles. */
  public static final String PREFIX_KEY = "OptionSection.prefix";
  /** Attribute: description shown for the section. */
  public static final String SECTION_DESCRIPTION = "OptionSection.description";
  /** Attribute: name of the editor group that shows the section. */
  public static final String GROUP_NAME_KEY = "OptionSection.groupName";
  /** Attribute: context that prefixes the title in its message key. */
  public static final String CONTEXT = "OptionSection.context";

  /**
   * getTitle, getValue, getName and getKind all return this one title.
   */
  private final String title;
  /**
   * Attributes are kept apart from the option list; getProperty reads this same map.
   */
  private final Map attributes = new HashMap();

  public DataItem(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  public String getValue() {
    return title;
  }

  public String getName() {
    return title;
  }

  public String getKind() {
    return title;
  }

  public int getItemCount() {
    return size();
  }

  /**
   * Same as get, so an index outside 0..size-1 throws IndexOutOfBoundsException.
   */
  public OptionItem getItem(int index) {
    return get(index);
  }

  public Object getAttribute(String key) {
    return attributes.get(key);
  }

  public Object getProperty(String key) {
    return getAttribute(key);
  }

  /**
   * A null value is stored as it is, and getAttribute then gives null, as it does for a missing
   * key.
   */
  public void setAttribute(String key, Object value) {
    attributes.put(key, value);
  }

}
