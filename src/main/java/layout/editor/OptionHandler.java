package layout.editor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named options of a module: int, enumeration and boolean options, each with its value.
 * An enumeration option holds the index of the chosen item and reads as that item's text.
 */
public class OptionHandler {
  private final String name;
  private final Map<String, Object> values = new LinkedHashMap<>();
  private final Map<String, String[]> choices = new LinkedHashMap<>();

  public OptionHandler(String name) {
    this.name = name;
  }

  /** An int option with its default and range; a default outside the range is clipped. */
  public void addInt(String key, int value, int min, int max) {
    // Only the default is clipped, and min and max are not kept: addInt(k, 15, 0, 10) stores 10.
    values.put(key, Integer.valueOf(Math.max(min, Math.min(max, value))));
  }

  public void addEnum(String key, String[] items, int index) {
    choices.put(key, items);
    // The index is not checked against items; getString then fails on an index out of range.
    values.put(key, Integer.valueOf(index));
  }

  public void addBool(String key, boolean value) {
    values.put(key, Boolean.valueOf(value));
  }

  public boolean getBool(String key) {
    // Fails with a ClassCastException on an int or enum option.
    return ((Boolean) values.get(key)).booleanValue();
  }

  public double getDouble(String key) {
    // Works on enum options too, returning the chosen index.
    return ((Number) values.get(key)).doubleValue();
  }

  /** The text of an option: the chosen item of an enumeration. */
  public String getString(String key) {
    Object v = values.get(key);
    String[] items = choices.get(key);
    // A key that is absent reads as "null".
    return items != null ? items[((Integer) v).intValue()] : String.valueOf(v);
  }
}
