package graph.util;

/**
 * Measures elapsed wall-clock time in milliseconds, from construction or the last reset.
 */
public class Stopwatch {
  private long start = System.currentTimeMillis();
  /**
   * -1 means running; once stop is called, elapsed uses the stop time.
   */
  private long stopped = -1;

  /** Starts measuring again from now. */
  public void reset() {
    start = System.currentTimeMillis();
    stopped = -1;
  }
  public void C() { reset(); }

  /** Stops the watch; elapsed() keeps the time up to this call. */
  public void stop() {
    // A second stop moves the stop time to now.
    stopped = System.currentTimeMillis();
  }

  /** Milliseconds since the start (or up to the stop). */
  public long elapsed() {
    // With start 1000 and stop 1250 this gives 250, however late it is called. A change to the
    // system clock shifts the result.
    return (stopped >= 0 ? stopped : System.currentTimeMillis()) - start;
  }
  public long B() { return elapsed(); }

  public String toString() {
    return elapsed() + " ms";
  }
}
