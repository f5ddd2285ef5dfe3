/*
 * Walks a fixed array of edges, returning each item typed as Edge.
 */
package graph.base;

class EdgeArrayCursor extends ArrayCursor implements EdgeCursor {
  EdgeArrayCursor(Object[] edges) {
    super(edges);
  }

  /**
   * Null once the position falls outside the array.
   */
  public Edge edge() { return (Edge) at(); }

  public Edge current() { return (Edge) at(); }
}
