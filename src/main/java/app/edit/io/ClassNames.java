package app.edit.io;

/**
 * Class names as stored in streams: classes of the view package are stored by their short name,
 * all others by their full name.
 */
public final class ClassNames {
  private static final String PACKAGE = "app.edit.edge.";

  private ClassNames() {
  }

  public static String encode(String className) {
    // Only direct members are shortened. app.edit.edge.group.GroupRealizer keeps its full name.
    return className.startsWith(PACKAGE) && className.indexOf('.', PACKAGE.length()) < 0
        ? className.substring(PACKAGE.length()) : className;
  }

  public static String decode(String stored) {
    // A stored name without a dot is always read as a view package class.
    return stored.indexOf('.') < 0 ? PACKAGE + stored : stored;
  }
}
