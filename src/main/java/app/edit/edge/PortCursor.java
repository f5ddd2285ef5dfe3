package app.edit.edge;

import graph.base.ItemIterator;

/**
 * Cursor over items that also exposes the node belonging to the current position.
 */
public interface PortCursor extends ItemIterator
{
    Node current();
    void reset();

    default Node node() { return current(); }
    default Node bend() { return current(); }
    default void prev() { previous(); }
    default void toFirst() { reset(); }
    default void toLast() { resetBackward(); }
    /** Counts the items; leaves the cursor at the first one. */
    default int size() { int n = 0; for (toFirst(); hasNext(); next()) n++; toFirst(); return n; }
}
