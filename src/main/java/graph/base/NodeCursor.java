package graph.base;

/**
 * A cursor over nodes.
 */
public interface NodeCursor extends ItemIterator {
  Node node();
  void cyclicNext();
  void cyclicPrev();

  /**
   * Implementations supply node(); current() follows it.
   */
  default Node current() { return node(); }
  /** The index of the current node. */
  default int index() { return node().index(); }
  default Node I() { return node(); }
}
