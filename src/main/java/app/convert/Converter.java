package app.convert;

/**
 * Converts values to text and back, by target class. The callers use several names for the two
 * operations; each group of names forms a cycle of synonyms, so an implementation overrides one
 * name of each group.
 */
public interface Converter {
  /** Text for the value, read as an instance of the given class. */
  default String valueToString(Object value, Class type) throws IllegalArgumentException {
    // valueToString, format and toText call each other in a cycle. An implementation that
    // overrides none of them recurses until a StackOverflowError.
    return format(value, type);
  }

  default String format(Object value, Class type) throws IllegalArgumentException {
    return toText(value, type);
  }

  default String toText(Object value, Class type) throws IllegalArgumentException {
    return valueToString(value, type);
  }

  /**
   * convert and convertToString delegate into the cycle and are not part of it.
   */
  default String convert(Object value, Class type) throws IllegalArgumentException {
    return valueToString(value, type);
  }

  default String convertToString(Object value, Class type) throws IllegalArgumentException {
    return valueToString(value, type);
  }

  /** The value of the given class that the text stands for. */
  default Object parseValue(String text, Class type) throws IllegalArgumentException {
    // Same cycle for reading: parseValue, parse and fromText.
    return parse(text, type);
  }

  default Object parse(String text, Class type) throws IllegalArgumentException {
    return fromText(text, type);
  }

  default Object fromText(String text, Class type) throws IllegalArgumentException {
    return parseValue(text, type);
  }

  default Object convertToObject(String text, Class type) throws IllegalArgumentException {
    return parseValue(text, type);
  }
}
