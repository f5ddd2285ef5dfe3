package graph.util;

import java.util.ArrayDeque;

/**
 * A first-in first-out queue of nodes with a capacity hint.
 */
public class VertexQueue2 {
  private final ArrayDeque<Object> queue;

  public VertexQueue2(int capacity) {
    // At least 4 slots, as in VertexQueue.
    queue = new ArrayDeque<>(Math.max(capacity, 4));
  }

  /**
   * ArrayDeque rejects null with NullPointerException.
   */
  public void enqueue(Object v) { queue.addLast(v); }
  /**
   * Returns null when empty.
   */
  public Object dequeue() { return queue.pollFirst(); }
  public boolean isEmpty() { return queue.isEmpty(); }
}
