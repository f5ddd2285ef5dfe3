package app.io;

/**
 * Thrown when a stream holds a state of another version than the reader expects.
 */
public class VersionMismatchException extends graph.io.FormatException {
  public VersionMismatchException(byte expected, byte found) {
    // Passes expected and found on to FormatException unchanged.
    super(expected, found);
  }
}
