package graph.base;

/**
 * A list of edges.
 */
public class EdgeSet extends ItemList {
  public EdgeSet() {
  }

  /** Copies the edges of a cursor, array, collection or iterator, or holds the one edge given. */
  public EdgeSet(Object edges) {
    super(edges);
  }

  public void addEdge(Edge e) { add(e); }

  public EdgeCursor edges() { return new EdgeArrayCursor(super.toArray()); }
  public EdgeCursor cursor() { return edges(); }
  public EdgeCursor Ė() { return edges(); }

  public Edge firstEdge() { return (Edge) first(); }
  public Edge lastEdge() { return (Edge) last(); }
  public Edge pop() { return (Edge) super.pop(); }
  public Edge pollFirst() { return pop(); }

  /** Removes every edge of the given list or cursor. */
  public void removeAll(Object edges) {
    for (Object e : new ItemList(edges).toArray()) remove(e);
  }

  public Edge[] toEdgeArray() { return toArray(new Edge[size()]); }
  public Edge[] toArray() { return toEdgeArray(); }
}
