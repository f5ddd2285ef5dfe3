package app.editor;

/**
 * An option whose value is one of its items. The items are the property {@link #ITEMS_KEY}, so
 * replacing them fires a change of that name with the new array; the items given at construction
 * are kept as the default.
 */
public class ListOption extends ObjectValue implements ItemArrayHolder {
  public static final String ITEMS_KEY = "ListOption.items";
  /**
   * Same string as ITEMS_KEY, so both names address one property.
   */
  public static final String VALUES_PROPERTY = ITEMS_KEY;
  /** Property: a renderer for the items. */
  public static final String RENDERER_KEY = "ListOption.renderer";
  /** Property: an item listener added to the combo box that edits the option. */
  public static final String ITEM_LISTENER_KEY = "ListOption.itemListener";

  private final Object[] defaultItems;

  public ListOption(String name, Object[] items, Object value) {
    super(name, value);
    // The given array is kept, not copied. Changing its elements also changes what loadItems
    // returns.
    this.defaultItems = items;
    putProperty(ITEMS_KEY, items);
  }

  public String getLabel() {
    return "Enum";
  }

  public Object[] getItems() {
    return (Object[]) getProperty(ITEMS_KEY);
  }

  public void setItems(Object[] items) {
    putProperty(ITEMS_KEY, items);
  }

  /** The current items. */
  public Object[] fetchItems() {
    return getItems();
  }

  /** The items given at construction. */
  public Object[] loadItems() {
    return defaultItems;
  }

  /** Replaces the items, then the value. */
  public void updateItems(Object[] items, Object value) {
    // Items first, so the new value can be one of the new items when listeners see it.
    setItems(items);
    setValue(value);
  }

  /**
   * Leaves the value as it is, even if it is no longer among the items.
   */
  public void applyItems(Object[] items) {
    setItems(items);
  }

  public void applyItems(Object[] items, Object value) {
    updateItems(items, value);
  }
}
