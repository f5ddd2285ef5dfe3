package app.editor;

import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base for editor nodes that own child items. Every change event from a child is routed through
 * one ModelBridge, and listeners registered on this node are attached to that same bridge.
 */
public abstract class BaseNode implements NodeGroup, ChangeSource {
    private final ModelBridge listeners;

    private final List children;

    protected BaseNode() {
        // 10 is only the initial ArrayList capacity; the child count is not limited.
        this(10);
    }

    protected BaseNode(int capacity) {
        children = new ArrayList(capacity);
        listeners = new ModelBridge(this);
    }

    public int getChildCount() {
        return children.size();
    }

    int childCount() {
        return getChildCount();
    }

    Iterator children() {
        return getChildren();
    }

    int size() {
        return children.size();
    }

    /**
     * Hooks the child to the bridge once for each interface it implements, so a child that is both
     * a ListenerBinder and a ChangeSource gets both hookups. The child is wired before it joins
     * the list.
     */
    protected void addChild(EditableItem child) {
        EditableItem item = child;
        if (item instanceof ListenerBinder)
            ((ListenerBinder) item).bind(listeners);
        if (item instanceof VetoableChangeSource)
            ((VetoableChangeSource) item).addVetoableListener(listeners);
        if (item instanceof ChangeSource) {
            ChangeSource source = (ChangeSource) item;
            // These casts throw ClassCastException unless ModelBridge implements both listener
            // interfaces.
            source.addPropertyChangeListener((PropertyChangeListener) listeners);
            source.addVetoableChangeListener((VetoableChangeListener) listeners);
        }
        children.add(child);
    }

    /**
     * Undoes each hookup made in addChild, then drops the child. Removal goes through the iterator
     * because removing from the list while iterating it would throw
     * ConcurrentModificationException. Does nothing when there are no children.
     */
    protected void removeChildren() {
        for (Iterator it = children.iterator(); it.hasNext();) {
            Object child = it.next();
            if (child instanceof ListenerBinder)
                ((ListenerBinder) child).unbind(listeners);
            if (child instanceof VetoableChangeSource)
                ((VetoableChangeSource) child).removeVetoableListener(listeners);
            if (child instanceof ChangeSource) {
                ChangeSource source = (ChangeSource) child;
                source.removePropertyChangeListener((PropertyChangeListener) listeners);
                source.removeVetoableChangeListener((VetoableChangeListener) listeners);
            }
            it.remove();
        }
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size minus 1.
     */
    public EditableItem getChild(int index) {
        return (EditableItem) children.get(index);
    }

    /**
     * Read-only view of the live list: remove() throws, and adding a child during iteration makes
     * next() fail.
     */
    public Iterator getChildren() {
        return new Iterator() {
            final Iterator iterator = children.iterator();

            public void remove() { throw new UnsupportedOperationException(); }

            public boolean hasNext() { return iterator.hasNext(); }

            public Object next() { return iterator.next(); }
        };
    }

    /**
     * Children are visited in insertion order, and an exception from one child skips the rest. The
     * same holds for refresh and reset.
     */
    public void apply() {
        for (Iterator it = children.iterator(); it.hasNext();) {
            ((EditableItem) it.next()).apply();
        }
    }

    public void refresh() {
        for (Iterator it = children.iterator(); it.hasNext();) {
            ((EditableItem) it.next()).refresh();
        }
    }

    public void reset() {
        for (Iterator it = children.iterator(); it.hasNext();) {
            ((EditableItem) it.next()).reset();
        }
    }

    // ChangeSource methods

    /**
     * Adds a PropertyChangeListener to the editor
     *
     * @param listener the PropertyChangeListener to be added
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }

    /**
     * Removes a PropertyChangeListener from the editor
     *
     * @param listener the PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        listeners.removePropertyChangeListener(listener);
    }

    /**
     * Adds a PropertyChangeListener to the editor but only for listening changes of a property with specified name
     *
     * @param listener the PropertyChangeListener to be added
     */
    public void addNamedPropertyChangeListener(String property, PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(property, listener);
    }

    /**
     * Removes a PropertyChangeListener from the editor but only for listening changes of a property with specified name
     *
     * @param listener the PropertyChangeListener to be removed
     */
    public void removeNamedPropertyChangeListener(String property, PropertyChangeListener listener) {
        listeners.removePropertyChangeListener(property, listener);
    }

    /**
     * Adds a VetoableChangeListener to the editor
     *
     * @param listener the VetoableChangeListener to be added
     */
    public void addVetoableChangeListener(VetoableChangeListener listener) {
        listeners.addVetoableChangeListener(listener);
    }

    /**
     * Removes a VetoableChangeListener from the editor
     *
     * @param listener the VetoableChangeListener to be removed
     */
    public void removeVetoableChangeListener(VetoableChangeListener listener) {
        listeners.removeVetoableChangeListener(listener);
    }

    /**
     * Adds a VetoableChangeListener to the editor but only for listening changes of a property with specified name
     *
     * @param listener the VetoableChangeListener to be added
     */
    public void addNamedVetoableChangeListener(String property, VetoableChangeListener listener) {
        listeners.addVetoableChangeListener(property, listener);
    }

    /**
     * Removes a VetoableChangeListener from the editor but only for listening changes of a property with specified name
     *
     * @param listener the VetoableChangeListener to be removed
     */
    public void removeNamedVetoableChangeListener(String property, VetoableChangeListener listener) {
        listeners.removeVetoableChangeListener(property, listener);
    }

    /**
     * Applies the collapsed state to every BaseEditor in the given hierarchy,
     * descending into nested editor lists.
     */
    static void setCollapsedRecursive(boolean value, EditableItem editable) {
        // BaseEditor is tested first, so a BaseEditor that is also a NodeGroup is not descended
        // into. Items of any other type are left alone.
        if (editable instanceof BaseEditor) {
            ((BaseEditor) editable).setCollapsed(value);
        }
        else if (editable instanceof NodeGroup) {
            for (Iterator it = ((NodeGroup) editable).getChildren(); it.hasNext();)
                BaseNode.setCollapsedRecursive(value, (EditableItem) it.next());
        }
    }

    /**
     * Applies the expanded state to every BaseEditor in the given hierarchy,
     * descending into nested editor lists.
     */
    static void setExpandedRecursive(boolean value, EditableItem editable) {
        // Same dispatch order as setCollapsedRecursive.
        if (editable instanceof BaseEditor) {
            ((BaseEditor) editable).setExpanded(value);
        }
        else if (editable instanceof NodeGroup) {
            for (Iterator it = ((NodeGroup) editable).getChildren(); it.hasNext();)
                BaseNode.setExpandedRecursive(value, (EditableItem) it.next());
        }
    }
}
