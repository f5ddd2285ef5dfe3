package app.editor;

/**
 * A whole-number option. Its bounds and sign permission are properties; the three constant names
 * of each are one key.
 */
public class Descriptor extends ObjectValue {
  /**
   * Each set of three names is one property key, so any of them reads and writes the same value.
   */
  public static final String MINIMUM_KEY = "Descriptor.minimum";
  public static final String MINIMUM = MINIMUM_KEY;
  public static final String MIN_VALUE_KEY = MINIMUM_KEY;
  public static final String MAXIMUM_KEY = "Descriptor.maximum";
  public static final String MAXIMUM = MAXIMUM_KEY;
  public static final String MAX_VALUE_KEY = MAXIMUM_KEY;
  public static final String ALLOW_NEGATIVE_KEY = "Descriptor.allowNegative";
  public static final String ALLOW_NEGATIVE = ALLOW_NEGATIVE_KEY;
  public static final String SIGNED_KEY = ALLOW_NEGATIVE_KEY;

  public Descriptor(String name, Integer value) {
    super(name, value);
    setClassType(Integer.class);
  }

  public String getLabel() {
    return "Int";
  }
}
