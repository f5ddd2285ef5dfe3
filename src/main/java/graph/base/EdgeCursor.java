/*
 * Adds edge access and wrap-around moves to the item cursor.
 */
package graph.base;

/**
 * A cursor over edges.
 */
public interface EdgeCursor extends ItemIterator {
  Edge edge();
  void cyclicNext();
  void cyclicPrev();

  /**
   * Implementers need only supply edge(); current() and K() forward to it.
   */
  default Edge current() { return edge(); }
  default Edge K() { return edge(); }
  default void A() { toFirst(); }
  default void G() { next(); }
}
