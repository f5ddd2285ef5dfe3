package graph.layout.orthogonal;

import graph.base.Edge;

import java.util.ArrayList;
import java.util.List;

/**
 * A capacity bound of the bend network: the flow on its arcs together may not exceed the
 * capacity; an exact bound of one arc takes the capacity as its flow. Most bounds hold a single
 * arc.
 */
public class WeightedEdge {
  private final List<Edge> edges = new ArrayList<>();
  private final int capacity;
  /**
   * False unless set; the box holds no arcs until addEdge is called.
   */
  private boolean exact;

  public WeightedEdge(Edge e, int capacity) {
    this(capacity);
    edges.add(e);
  }

  public WeightedEdge(Edge e, int capacity, boolean exact) {
    this(e, capacity);
    this.exact = exact;
  }

  /**
   * A bound with no arcs yet; arcs are added to it with addEdge.
   */
  public WeightedEdge(int capacity) {
    this.capacity = capacity;
  }

  public boolean isExact() {
    return exact;
  }

  public void addEdge(Edge e) {
    edges.add(e);
  }

  public List<Edge> getEdges() {
    // This is the live list, not a copy.
    return edges;
  }

  public int getCapacity() {
    return capacity;
  }
}
