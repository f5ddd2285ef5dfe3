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

  /**
   * Iterates over a copy, so adding or removing edges while iterating does not disturb the cursor.
   */
  public EdgeCursor edges() { return new EdgeArrayCursor(super.toArray()); }
  public EdgeCursor cursor() { return edges(); }
  public EdgeCursor Ė() { return edges(); }
  public EdgeCursor A() { return edges(); }
  public Edge ĕ() { return firstEdge(); }
  public Edge Ĕ() { return lastEdge(); }

  public Edge firstEdge() { return (Edge) first(); }
  public Edge lastEdge() { return (Edge) last(); }

  /** An undoable edit that puts the edges back between their present ends. */
  public javax.swing.undo.UndoableEdit createEdit() {
    final Object[] es = toArray();
    // The ends are recorded now; undo restores these, not the ends at some later moment.
    final Node[] src = new Node[es.length], tgt = new Node[es.length];
    for (int i = 0; i < es.length; i++) {
      src[i] = ((Edge) es[i]).source();
      tgt[i] = ((Edge) es[i]).target();
    }
    return new javax.swing.undo.AbstractUndoableEdit() {
      public void undo() {
        super.undo();
        for (int i = 0; i < es.length; i++) {
          Edge e = (Edge) es[i];
          // Only edges whose ends differ are moved; changeEdge appends them at the ends of their
          // nodes' lists.
          if (e.source() != src[i] || e.target() != tgt[i]) e.getGraph().changeEdge(e, src[i], tgt[i]);
        }
      }
    };
  }
  public Edge pop() { return (Edge) super.pop(); }
  public Edge pollFirst() { return pop(); }

  /** Removes every edge of the given list or cursor. */
  public void removeAll(Object edges) {
    // Copies the argument first, so passing this set itself empties it without disturbing the
    // loop.
    for (Object e : new ItemList(edges).toArray()) remove(e);
  }

  public Edge[] toEdgeArray() { return toArray(new Edge[size()]); }
  public Edge[] toArray() { return toEdgeArray(); }
}
