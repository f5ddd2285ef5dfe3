package app.edit.edge;

import app.graph.ItemIterator;

/**
 * Cursor over items that also exposes the node belonging to the current position.
 */
public interface PortCursor extends ItemIterator
{
    Node node();
}
