package graph.layout.orthogonal;

import graph.base.Edge;

import java.util.ArrayList;
import java.util.List;

/**
 * A capacity bound of the bend network: the flow on its arcs together may not exceed the
 * capacity. Most bounds hold a single arc.
 */
public class WeightedEdge {
  private final List<Edge> edges = new ArrayList<>();
  private final int capacity;

  public WeightedEdge(Edge e, int capacity) {
    this(capacity);
    edges.add(e);
  }

  public WeightedEdge(int capacity) {
    this.capacity = capacity;
  }

  public void addEdge(Edge e) {
    edges.add(e);
  }

  public List<Edge> getEdges() {
    return edges;
  }

  public int getCapacity() {
    return capacity;
  }
}
