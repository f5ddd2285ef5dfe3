package app.editor;

/**
 * An option as editors and the {@link Binder} see it: a named value with its state and
 * properties. Keys are compared by identity.
 */
public interface Key {
  /**
   * Shares the option's constant objects, so identity checks match under either name.
   */
  String CONTEXT = OptionItem.CONTEXT;
  Object UNDEFINED_VALUE = OptionItem.UNDEFINED_VALUE;

  String getName();

  Object getValue();

  Object getProperty(String key);

  boolean isEnabled();

  boolean isValueUndefined();

  /** Same as {@link #isValueUndefined()}. */
  default boolean isNullSelected() {
    return isValueUndefined();
  }
}
