package B.E;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An option set: named options in categories, in the order they were added. P opens a category,
 * O adds a comment, A and B add options; S, L, N, V and M read the current values.
 */
public class cA {

  /** One option: its category, value and, for an enumeration, the allowed values. */
  static class Item {
    final String category;
    Object value;
    String[] choices;
    double min = Double.NEGATIVE_INFINITY, max = Double.POSITIVE_INFINITY;

    Item(String category, Object value) {
      this.category = category;
      this.value = value;
    }
  }

  private final String name;
  /**
   * Keeps insertion order; adding a name again replaces its item but keeps its first position.
   */
  private final Map<String, Item> items = new LinkedHashMap<>();
  private final List<String> comments = new ArrayList<>();
  /**
   * Options added before any call to P get the empty category.
   */
  private String category = "";

  public cA(String name) {
    this.name = name;
  }

  /** Opens the category of the options added next. */
  public void P(String category) {
    this.category = category;
  }

  /** Adds a comment line to the current category. */
  public void O(String text) {
    comments.add(category + ": " + text);
  }

  /** An enumeration option, valued by the index of the chosen entry. */
  public void A(String name, String[] values, int index) {
    // The stored value is the entry's text, not the index; index must be inside values.
    Item item = add(name, values[index]);
    item.choices = values;
  }

  public void A(String name, int value) {
    add(name, value);
  }

  public void A(String name, int value, int min, int max) {
    Item item = add(name, value);
    item.min = min;
    item.max = max;
  }

  public void A(String name, double value, double min, double max) {
    Item item = add(name, value);
    item.min = min;
    item.max = max;
  }

  public void A(String name, String value) {
    add(name, value);
  }

  public void B(String name, boolean value) {
    add(name, value);
  }

  private Item add(String name, Object value) {
    Item item = new Item(category, value);
    items.put(name, item);
    return item;
  }

  private Item item(String name) {
    Item item = items.get(name);
    if (item == null) throw new IllegalArgumentException("no option " + name);
    return item;
  }

  /** Sets the value of an option; an enumeration takes the text of an entry, a number is kept in its range. */
  public void set(String name, Object value) {
    Item item = item(name);
    // contains uses equals, so the value must be the entry's text; an Integer index is rejected.
    if (item.choices != null && !java.util.Arrays.asList(item.choices).contains(value))
      throw new IllegalArgumentException(value + " is no value of " + name);
    // Numbers are clamped to [min, max] and stay int for an int option: range 0..10, 12.7 gives
    // 10.
    if (value instanceof Number && !(item.value instanceof String)) {
      double d = Math.max(item.min, Math.min(item.max, ((Number) value).doubleValue()));
      // The int cast truncates toward zero: 3.9 becomes 3.
      value = item.value instanceof Integer ? (Object) (int) d : (Object) d;
    }
    item.value = value;
  }

  public boolean S(String name) {
    // Fails with ClassCastException unless the option holds a Boolean.
    return (Boolean) item(name).value;
  }

  /** The index of the chosen entry of an enumeration. */
  public int L(String name) {
    Item item = item(name);
    // Only for enumeration options; choices is null for the others.
    return java.util.Arrays.asList(item.choices).indexOf(item.value);
  }

  public int N(String name) {
    return ((Number) item(name).value).intValue();
  }

  public double V(String name) {
    return ((Number) item(name).value).doubleValue();
  }

  /** The text of an option: a string option's value or an enumeration's chosen entry. */
  public String M(String name) {
    return String.valueOf(item(name).value);
  }
}
