package graph.base;

import java.util.Comparator;

/**
 * A list of nodes.
 */
public class NodeList extends ItemList {
  public NodeList() {
  }

  /** Copies the nodes of a cursor, array, collection or iterator, or holds the one node given. */
  public NodeList(Object nodes) {
    super(nodes);
  }

  public void addNode(Node v) { add(v); }

  /**
   * A copy of the items; later changes of the list are not seen.
   */
  public NodeCursor nodes() { return new NodeArrayCursor(super.toArray()); }
  public NodeCursor cursor() { return nodes(); }
  public NodeCursor nodeCursor() { return nodes(); }
  public NodeCursor N() { return nodes(); }

  public Node firstNode() { return (Node) first(); }
  public Node lastNode() { return (Node) last(); }
  /**
   * null on an empty list.
   */
  public Node pop() { return (Node) super.pop(); }
  public Node popNode() { return pop(); }

  /**
   * A non-node item makes the copy throw ArrayStoreException.
   */
  public Node[] toNodeArray() { return toArray(new Node[size()]); }
  /**
   * Overrides ItemList.toArray(), so the inherited sort and reverse also copy through this Node
   * array.
   */
  public Node[] toArray() { return toNodeArray(); }
  public Node[] P() { return toNodeArray(); }

  @SuppressWarnings("rawtypes")
  public void A(Comparator comp) { sort(comp); }

  public Node M() { return firstNode(); }
  public Node L() { return lastNode(); }
  public void E(Node v) { add(v); }
  public ListCell C(Node v) { return findCell(v); }
  /** The cell after c, the first after the last. */
  public ListCell F(ListCell c) { return next(c); }
  /** Inserts v after the cell c. */
  public ListCell A(Node v, ListCell c) { return insertAfter(v, c); }
}
