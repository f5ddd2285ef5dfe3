package app.edit.edge;

import graph.base.ItemIterator;

/**
 * Cursor over items that also exposes the node belonging to the current position.
 */
public interface PortCursor extends ItemIterator
{
    Node node();
}
