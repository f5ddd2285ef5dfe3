package app.convert;

/**
 * Base of converters for one value class: subclasses convert single values, the class argument
 * of the two-argument forms is not consulted.
 */
public abstract class AbstractConverter implements Converter {
  private final Class type;

  protected AbstractConverter(Class type) {
    this.type = type;
  }

  /** The class whose values this converter handles. */
  public Class getType() {
    return type;
  }

  /**
   * Neither method gets the class; each subclass serves the single class given to the constructor.
   */
  protected abstract Object parse(String text) throws IllegalArgumentException;

  protected abstract String format(Object value) throws IllegalArgumentException;

  /**
   * Overriding one name of each group stops the synonym cycles of Converter, so every name ends up
   * in format or parse.
   */
  public String valueToString(Object value, Class cl) throws IllegalArgumentException {
    return format(value);
  }

  public Object parseValue(String text, Class cl) throws IllegalArgumentException {
    return parse(text);
  }
}
