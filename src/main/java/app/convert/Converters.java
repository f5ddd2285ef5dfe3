/*
 * Two shared Converter instances: one reads and writes the common value classes, one passes text
 * through. Each overrides valueToString and parseValue, which breaks the default synonym cycle of
 * Converter, so every other name reaches these two methods. Formatting picks a rule from the
 * value's runtime class. Parsing tests the requested class in a fixed order and returns the first
 * match.
 */
package app.convert;

import java.awt.Color;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The shared converters: the default one for the common value classes and one that keeps text as
 * text.
 */
public final class Converters {
  /**
   * Neither converter has fields, so one instance of each serves every caller.
   */
  private static final Converter DEFAULT = new DefaultConverter();
  private static final Converter STRING = new StringConverter();

  private Converters() {
  }

  /**
   * Converts strings, numbers, booleans, characters, colors ("#rrggbb" or "#aarrggbb"), URLs,
   * files and enums. Null has no text (null); empty text reads as null for every class but
   * String.
   */
  public static Converter getDefault() {
    return DEFAULT;
  }

  /** Formats any value by toString (null as empty text) and reads text back unchanged. */
  public static Converter stringConverter() {
    return STRING;
  }

  private static final class StringConverter implements Converter {
    public String valueToString(Object value, Class type) {
      return value == null ? "" : value.toString();
    }

    public Object parseValue(String text, Class type) {
      return text;
    }
  }

  private static final class DefaultConverter implements Converter {
    public String valueToString(Object value, Class type) {
      if (value == null) {
        return null;
      }
      if (value instanceof Color) {
        Color c = (Color) value;
        // Opaque colors print six hex digits of the low 24 bits: opaque red 0xffff0000 gives
        // "#ff0000". Otherwise all eight digits print with alpha first: red at alpha 0x80 gives
        // "#80ff0000".
        return c.getAlpha() == 255
            ? String.format("#%06x", c.getRGB() & 0xffffff)
            : String.format("#%08x", c.getRGB());
      }
      if (value instanceof Enum) {
        return ((Enum) value).name();
      }
      if (value instanceof File) {
        return ((File) value).getPath();
      }
      return value.toString();
    }

    public Object parseValue(String text, Class type) {
      // This test runs before the empty check, so empty text stays empty text for String, Object
      // and a null class.
      if (type == null || type == String.class || type == Object.class) {
        return text;
      }
      if (text == null || text.length() == 0) {
        return null;
      }
      // Numbers, booleans, colors, URLs and enums parse the trimmed text; Character and File use
      // the text as given.
      String s = text.trim();
      if (type == Boolean.class || type == Boolean.TYPE) {
        if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
          return Boolean.valueOf(s);
        }
        throw new IllegalArgumentException("not a boolean: " + text);
      }
      if (type == Integer.class || type == Integer.TYPE) {
        // A malformed number throws NumberFormatException, a subclass of IllegalArgumentException,
        // so the declared exception still holds.
        return Integer.valueOf(s);
      }
      if (type == Double.class || type == Double.TYPE) {
        return Double.valueOf(s);
      }
      if (type == Long.class || type == Long.TYPE) {
        return Long.valueOf(s);
      }
      if (type == Float.class || type == Float.TYPE) {
        return Float.valueOf(s);
      }
      if (type == Short.class || type == Short.TYPE) {
        return Short.valueOf(s);
      }
      if (type == Byte.class || type == Byte.TYPE) {
        return Byte.valueOf(s);
      }
      if (type == Character.class || type == Character.TYPE) {
        if (text.length() != 1) {
          throw new IllegalArgumentException("not a character: " + text);
        }
        return Character.valueOf(text.charAt(0));
      }
      if (type == Color.class) {
        if (!s.startsWith("#") || (s.length() != 7 && s.length() != 9)) {
          throw new IllegalArgumentException("not a color: " + text);
        }
        // The hex digits are parsed as a long because eight digits can exceed the int range; the
        // cast keeps the bits. "#80ff0000" becomes 0x80ff0000, which is read with alpha 0x80. The
        // seven-character form ignores alpha and gives an opaque color.
        long v = Long.parseLong(s.substring(1), 16);
        return s.length() == 7 ? new Color((int) v) : new Color((int) v, true);
      }
      if (type == URL.class) {
        try {
          return new URL(s);
        } catch (MalformedURLException e) {
          throw new IllegalArgumentException(e.getMessage());
        }
      }
      if (type == File.class) {
        return new File(text);
      }
      if (type.isEnum()) {
        // An unknown constant name throws IllegalArgumentException from Enum.valueOf.
        return Enum.valueOf(type, s);
      }
      throw new IllegalArgumentException("no conversion to " + type.getName());
    }
  }
}
