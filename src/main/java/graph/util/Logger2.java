package graph.util;

/**
 * The library's logger. {@code print}/{@code println} write to standard output (program
 * output); the {@code log}, {@code debug} and {@code info} messages go to standard error when
 * their level is at most {@link #setLevel the set level} (none by default); warnings and errors
 * always go to standard error.
 */
public final class Logger2 {
  /**
   * Every shorthand below logs at level 0, so with -1 nothing is printed until setLevel(0) or
   * higher.
   */
  private static int level = -1;

  private Logger2() {
  }

  public static void setLevel(int newLevel) {
    level = newLevel;
  }

  public static void print(String s) {
    System.out.print(s);
  }

  public static void println(String s) {
    System.out.println(s);
  }

  public static void log(Object src, int lvl, String msg) {
    // A higher set level lets more through: setLevel(2) prints levels up to 2.
    if (lvl <= level) {
      // The prefix is the simple class name of src, for example "FlowSolver: ".
      System.err.println((src == null ? "" : src.getClass().getSimpleName() + ": ") + msg);
    }
  }

  public static void log(int lvl, String msg) {
    log(null, lvl, msg);
  }

  public static void log(Object src, String msg) {
    log(src, 0, msg);
  }

  public static void log(Object msg) {
    log(null, 0, String.valueOf(msg));
  }

  public static void debug(Object src, String msg) {
    log(src, 0, msg);
  }

  public static void debug(Object msg) {
    log(msg);
  }

  public static void info(Object src, String msg) {
    log(src, 0, msg);
  }

  public static void report(String msg) {
    log(null, 0, msg);
  }

  public static void warn(Object msg) {
    System.err.println("warning: " + msg);
  }

  public static void error(Exception e) {
    System.err.println("error: " + e);
  }
}
