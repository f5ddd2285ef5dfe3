package graph.base;

/**
 * Thrown by tree algorithms that get a graph which is not a tree.
 */
public class NotATreeException extends RuntimeException {
  /**
   * Unchecked, so tree algorithms need not declare it and callers need not catch it.
   */
  public NotATreeException(String message) {
    super(message);
  }
}
