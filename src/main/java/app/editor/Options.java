package app.editor;

/**
 * A decimal option. Its bounds, sign permission and decimal places (2 unless set) are
 * properties; the three constant names of each are one key.
 */
public class Options extends ObjectValue {
  public static final String MINIMUM_KEY = "Options.minimum";
  /**
   * MINIMUM, MIN_VALUE_KEY and MINIMUM_KEY are one string, so any of them reads the same property.
   */
  public static final String MINIMUM = MINIMUM_KEY;
  public static final String MIN_VALUE_KEY = MINIMUM_KEY;
  public static final String MAXIMUM_KEY = "Options.maximum";
  public static final String MAXIMUM = MAXIMUM_KEY;
  public static final String MAX_VALUE_KEY = MAXIMUM_KEY;
  public static final String ALLOW_NEGATIVE_KEY = "Options.allowNegative";
  public static final String ALLOW_NEGATIVE = ALLOW_NEGATIVE_KEY;
  public static final String SIGNED_KEY = ALLOW_NEGATIVE_KEY;
  public static final String DECIMAL_PLACES = "Options.decimalPlaces";

  public Options(String name, Double value) {
    super(name, value);
    setClassType(Double.class);
    // Every Options starts with 2 places. A later putProperty replaces this.
    putProperty(DECIMAL_PLACES, Integer.valueOf(2));
  }

  public String getLabel() {
    return "Double";
  }
}
