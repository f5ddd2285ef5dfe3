package graph.base;

/**
 * A cursor over a sequence: {@link #hasNext()} tells whether it stands on an element,
 * {@link #next()} moves to the following one, {@link #current()} returns the element.
 * The other names are synonyms that the callers use.
 */
public interface ItemIterator {
  /**
   * True while the cursor stands on an element, not whether another follows; loops read current()
   * before calling next().
   */
  boolean hasNext();
  void next();
  Object current();
  void prev();
  void toFirst();
  void toLast();
  int size();

  /**
   * The synonyms all delegate, so an implementation supplies only the abstract methods.
   */
  default boolean ok() { return hasNext(); }
  default boolean valid() { return hasNext(); }
  default boolean isValid() { return hasNext(); }
  default boolean hasMore() { return hasNext(); }
  default boolean C() { return hasNext(); }
  default void advance() { next(); }
  default void B() { next(); }
  default Object item() { return current(); }
  default Object D() { return current(); }
  default void E() { toFirst(); }
  default int F() { return size(); }
  default void previous() { prev(); }
  default void rewind() { toFirst(); }
  default void resetBackward() { toLast(); }
}
