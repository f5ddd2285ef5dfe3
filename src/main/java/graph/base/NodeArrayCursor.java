/*
 * Cursor over an array of nodes, casting each element read to Node.
 */
package graph.base;

class NodeArrayCursor extends ArrayCursor implements NodeCursor {
  NodeArrayCursor(Object[] nodes) {
    super(nodes);
  }

  public Node node() { return (Node) at(); }

  public Node current() { return (Node) at(); }
}
