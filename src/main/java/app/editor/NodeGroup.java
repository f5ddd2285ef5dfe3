package app.editor;

import java.util.Iterator;

/**
 * The group type of the <i>Composite</i> structure.
 */
public interface NodeGroup extends EditableItem {
    /**
     * @return The number of children within this group.
     */
    int getChildCount();

    /**
     * @return A child item.
     */
    EditableItem getChild(int index);

    /**
     * @return An iterator over the children of this group.
     */
    Iterator getChildren();
}
