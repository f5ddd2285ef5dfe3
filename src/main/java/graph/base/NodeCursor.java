package graph.base;

/**
 * A cursor over nodes.
 */
public interface NodeCursor extends ItemIterator {
  Node node();
  void cyclicNext();
  void cyclicPrev();

  default Node current() { return node(); }
  default Node I() { return node(); }
}
