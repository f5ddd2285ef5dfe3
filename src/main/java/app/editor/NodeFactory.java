package app.editor;

import java.util.Map;

public interface NodeFactory {
    /**
     * Create node for specified group.
     *
     * @param group the group for which the node is created
     * @return a node
     */
    EditableItem createNode(EditorGroup group);

    /**
     * Same as createNode(group), with an extra context map passed to the factory.
     */
    EditableItem createNode(EditorGroup group, Map context);

    /**
     * Obtain the indicator used by the factory to create its edit nodes.
     * @return the indicator instance.
     */
    Messages getIndicator();

    /**
     * Assigned indicator for the factory to create its edit nodes.
     * @param indicator the indicator instance.
     */
    void setIndicator(Messages indicator);
}
