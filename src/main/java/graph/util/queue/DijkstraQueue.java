/*
 * Keeps nodes in an array-backed binary heap with parallel priorities, and pos maps each node
 * index to its heap slot (-1 when absent), so decreasePriority finds a node without searching.
 * Every move or swap updates pos together with heap and prio, which keeps the three arrays
 * consistent.
 */
package graph.util.queue;

import graph.base.Graph;
import graph.base.Node;

/**
 * A binary min-heap of the nodes of a graph by priority, with decrease-key.
 */
public class DijkstraQueue {
  private Node[] heap;
  private double[] prio;
  private int[] pos;
  private int size;

  public DijkstraQueue(Graph g) {
    int n = Math.max(g.nodeCount(), 1);
    heap = new Node[n];
    prio = new double[n];
    pos = new int[n];
    java.util.Arrays.fill(pos, -1);
  }

  /**
   * pos grows to index*2+1 when a node index exceeds its length; for example, index 10 with length
   * 4 gives 21 slots. heap and prio double once all of their slots are in use.
   */
  private void ensure(int index) {
    if (index >= pos.length) {
      int old = pos.length;
      pos = java.util.Arrays.copyOf(pos, index * 2 + 1);
      java.util.Arrays.fill(pos, old, pos.length, -1);
    }
    if (size >= heap.length) {
      heap = java.util.Arrays.copyOf(heap, heap.length * 2);
      prio = java.util.Arrays.copyOf(prio, prio.length * 2);
    }
  }

  public boolean isEmpty() { return size == 0; }
  public int size() { return size; }

  public boolean contains(Node v) {
    return v.index() < pos.length && pos[v.index()] >= 0;
  }

  public void clear() {
    for (int i = 0; i < size; i++) pos[heap[i].index()] = -1;
    java.util.Arrays.fill(heap, 0, size, null);
    size = 0;
  }

  public void insert(Node v, double priority) {
    ensure(v.index());
    heap[size] = v;
    prio[size] = priority;
    pos[v.index()] = size;
    up(size++);
  }

  /**
   * The node must already be in the queue; a priority that is not below its current one leaves it
   * unchanged.
   */
  public void decreasePriority(Node v, double priority) {
    int i = pos[v.index()];
    if (priority < prio[i]) {
      prio[i] = priority;
      up(i);
    }
  }

  public Node removeMin() {
    // The last element fills the root and then sinks down; on an empty queue heap[0] is null and
    // the call throws NullPointerException.
    Node min = heap[0];
    pos[min.index()] = -1;
    size--;
    if (size > 0) {
      move(size, 0);
      down(0);
    }
    heap[size] = null;
    return min;
  }

  private void move(int from, int to) {
    heap[to] = heap[from];
    prio[to] = prio[from];
    pos[heap[to].index()] = to;
  }

  private void swap(int i, int j) {
    Node v = heap[i];
    double p = prio[i];
    move(j, i);
    heap[j] = v;
    prio[j] = p;
    pos[v.index()] = j;
  }

  private void up(int i) {
    while (i > 0 && prio[(i - 1) / 2] > prio[i]) {
      swap(i, (i - 1) / 2);
      i = (i - 1) / 2;
    }
  }

  private void down(int i) {
    while (true) {
      int l = 2 * i + 1, r = l + 1, m = i;
      if (l < size && prio[l] < prio[m]) m = l;
      if (r < size && prio[r] < prio[m]) m = r;
      if (m == i) return;
      swap(i, m);
      i = m;
    }
  }
}
