package graph.io;

import java.io.IOException;

/**
 * Thrown when a stream does not hold what a reader expects, for instance a record of an
 * unknown version.
 */
public class FormatException extends IOException {
  public FormatException() {
    super("unexpected data in stream");
  }

  public FormatException(String message) {
    super(message);
  }

  /** The record version expected and the one found. */
  public FormatException(byte expected, byte found) {
    // Bytes print as decimal numbers, for example "version 3 found where 2 was expected".
    super("version " + found + " found where " + expected + " was expected");
  }
}
