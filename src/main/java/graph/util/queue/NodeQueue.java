package graph.util.queue;

import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.util.Measure;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A priority queue of nodes whose priority is a {@link Measure} value, clamped to a range of
 * buckets. {@link #take()} removes a node of least priority, {@link #poll()} one of greatest;
 * priorities are read again where a node is inserted or decreased.
 */
public class NodeQueue {
  private final Measure measure;
  private final int min;
  private final List<LinkedHashSet<Node>> buckets = new ArrayList<>();
  /**
   * Each queued node maps to its one bucket; isEmpty relies on this map.
   */
  private final java.util.Map<Node, Integer> where = new java.util.HashMap<>();

  /** A queue of all nodes of graph. */
  public NodeQueue(Graph graph, Measure measure, int min, int max) {
    this(graph, measure, min, max, null);
  }

  /** A queue of the nodes of graph that select excludes (all where select is null). */
  public NodeQueue(Graph graph, Measure measure, int min, int max, Measure select) {
    this.measure = measure;
    this.min = min;
    // One bucket per value from min to max, and at least one: min 2 and max 5 give 4 buckets.
    for (int i = min; i <= Math.max(min, max); i++) buckets.add(new LinkedHashSet<>());
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // A node is queued where select.isExcluded returns true.
      if (select == null || select.isExcluded(nc.node())) insert(nc.node());
    }
  }

  /** Adds v, or files it anew by its present priority. */
  public void insert(Node v) {
    // Removing first keeps every node in at most one bucket.
    remove(v);
    // Out-of-range priorities are clamped: with min 2 and max 5, a measure of 9 goes to bucket 3
    // and a measure of 0 to bucket 0.
    int b = Math.max(0, Math.min(buckets.size() - 1, measure.measure(v) - min));
    buckets.get(b).add(v);
    where.put(v, b);
  }

  /** Files v anew after its priority went down. */
  public void decrease(Node v) {
    // Nodes not queued are ignored; a change of priority in either direction is filed correctly.
    if (where.containsKey(v)) insert(v);
  }

  private void remove(Node v) {
    Integer b = where.remove(v);
    if (b != null) buckets.get(b).remove(v);
  }

  public boolean isEmpty() {
    return where.isEmpty();
  }

  public Node take() {
    for (LinkedHashSet<Node> b : buckets) {
      // Within a bucket, the earliest filed node comes out first; refiling a node moves it to the
      // back.
      if (!b.isEmpty()) return pop(b);
    }
    return null;
  }

  public Node poll() {
    for (int i = buckets.size() - 1; i >= 0; i--) {
      if (!buckets.get(i).isEmpty()) return pop(buckets.get(i));
    }
    return null;
  }

  private Node pop(LinkedHashSet<Node> b) {
    Node v = b.iterator().next();
    b.remove(v);
    where.remove(v);
    return v;
  }

  public void dispose() {
    for (LinkedHashSet<Node> b : buckets) b.clear();
    where.clear();
  }
}
