/*
 * A last-in first-out stack over a growable array of at least four slots that doubles whenever it
 * is full; pop clears the freed slot and needs a non-empty stack.
 */
package graph.util;

import graph.base.Node;

/**
 * A stack of nodes with a capacity hint.
 */
public class VertexQueue {
  private Object[] items;
  private int size;

  public VertexQueue(int capacity) {
    items = new Object[Math.max(capacity, 4)];
  }

  public void push(Object v) {
    if (size == items.length) items = java.util.Arrays.copyOf(items, size * 2);
    items[size++] = v;
  }

  public Object pop() {
    Object v = items[--size];
    items[size] = null;
    return v;
  }

  public boolean isEmpty() { return size == 0; }
  public int size() { return size; }
}
