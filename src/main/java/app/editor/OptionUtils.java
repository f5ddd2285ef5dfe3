package app.editor;

import java.awt.Color;

class OptionUtils {
  private static final Double ZERO_DOUBLE = new Double(0);
  private static final Integer ZERO_INTEGER = new Integer(0);

  private OptionUtils() {
  }

  /**
   * Same rule as the OptionItem overload: "context.name" when a non-empty context is set,
   * otherwise just the name.
   */
  static String getQualifiedName(DataItem item) {
    String qualifiedName;
    String context = (String) item.getProperty(DataItem.CONTEXT);
    if (context != null && context.length() > 0) {
      qualifiedName = context + "." + item.getName();
    } else {
      qualifiedName = item.getName();
    }
    return qualifiedName;
  }

  /**
  * Builds a hierarchical id for this item using its context and its name,
  * separated by a dot (
  * <pre>.</pre>
  * ).
  * @param item the item for which to create the id
  * @return the hierarchical id of an OptionItem instance
  */
  static String getQualifiedName(OptionItem item) {
    String qualifiedName;
    String context = (String) item.getProperty(OptionItem.CONTEXT);
    if (context != null && context.length() > 0) {
      qualifiedName = context + "." + item.getName();
    } else {
      qualifiedName = item.getName();
    }
    return qualifiedName;
  }

  /**
  * Looks up a localized String for a given node.
  * The lookup key is generated using
  * {@link #getQualifiedName(DataItem)}.
  * If no <code>resources</code> are specified or no translation is found,
  * the qualified name is returned.
  * @param item the item to translate
  * @param resources the locale to use
  * @return the translation if available; the qualified name otherwise.
  */
  static String getLocalizedName(DataItem item, Messages resources) {
    String name = OptionUtils.getQualifiedName(item);
    // With no resources the name itself is used; a missing translation also falls back to the
    // qualified name.
    String label = resources != null ? resources.get(name) : name;
    return label != null ? label : name;
  }

  /**
  * Looks up a localized String for a given item.
  * The lookup key is generated using
  * {@link #getQualifiedName(OptionItem)}.
  * If no <code>resources</code> are specified or no translation is found,
  * the qualified name is returned.
  * @param item the item to translate
  * @param resources the locale to use
  * @return the translation if available; the qualified name otherwise.
  */
  static String getLocalizedName(OptionItem item, Messages resources) {
    String name = OptionUtils.getQualifiedName(item);
    String label = resources != null ? resources.get(name) : name;
    return label != null ? label : name;
  }

  /**
   * Null-safe inequality: both null counts as equal; one null and one non-null counts as
   * different. Equality is checked in both directions.
   */
  static boolean isDifferent(Object source, Object target) {
    return (target != null && !target.equals(source))
        || (source != null && !source.equals(target));
  }

  static Boolean toBooleanObject(boolean primitive) {
    return primitive ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * Strings follow Boolean.valueOf, so only "true" ignoring case gives TRUE; anything else,
   * including null, gives FALSE.
   */
  static Boolean toBoolean(Object value) {
    if (value instanceof Boolean) {
      return (Boolean) value;
    } else if (value instanceof String) {
      return Boolean.valueOf((String) value);
    } else {
      return Boolean.FALSE;
    }
  }

  /**
   * Null stays null, while any non-Color value becomes the light gray default.
   */
  static Color toColor(Object value) {
    if (value instanceof Color) {
      return (Color) value;
    } else if (value == null) {
      return null;
    } else {
      return OptionItem.DEFAULT_COLOR;
    }
  }

  /**
   * Unparsable strings, null and other types all become 0.0; a Double is returned as is.
   */
  static Number toDouble(Object value) {
    if (value instanceof Double) {
      return (Double) value;
    } else if (value instanceof Number) {
      return new Double(((Number) value).doubleValue());
    } else if (value instanceof String) {
      Double dbl;
      try {
        dbl = new Double((String) value);
      } catch (NumberFormatException e) {
        dbl = ZERO_DOUBLE;
      }
      return dbl;
    } else {
      return ZERO_DOUBLE;
    }
  }

  static Number toInteger(Object value) {
    if (value instanceof Integer) {
      return (Integer) value;
    } else if (value instanceof Number) {
      // Other numbers are truncated by intValue, so 2.9 becomes 2 and large longs wrap.
      return new Integer(((Number) value).intValue());
    } else if (value instanceof String) {
      Integer i;
      try {
        i = new Integer((String) value);
      } catch (NumberFormatException e) {
        i = ZERO_INTEGER;
      }
      return i;
    } else {
      return ZERO_INTEGER;
    }
  }

  /**
  * Returns <code>null</code> as <code>"&lt;null/&gt;"</code>, a
  * <code>String</code> as a <code>String</code>, or calls the
  * <code>toString</code> from the specified object.
  * @param o the <code>Object</code> to convert
  * @return  <code>null</code> as <code>"&lt;null/&gt;"</code>, a
  * <code>String</code> as a <code>String</code>, or calls the
  * <code>toString</code> from the specified object
  */
  static String toText(Object o) {
    String text;
    if (o == null) {
      // Same "<null/>" marker that OptionItem uses for null text.
      text = "<null/>";
    } else if (o instanceof String) {
      text = (String) o;
    } else {
      text = o.toString();
    }
    return text;
  }

}
