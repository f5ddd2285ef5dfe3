package app.diagram.group;

import app.edit.edge.Graph;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;

/**
 * A component to display root-aware group hierarchies the supports group nodes.
 */
public class DiagramTree extends JTree {
    /**
     * Creates a new diagram tree.
     */
    public DiagramTree(GroupHierarchy adapter) {
        this(adapter, new HierarchyTreeModel(adapter));
    }

    /**
     * Creates a new diagram tree.
     */
    public DiagramTree(GroupHierarchy adapter, TreeModel model) {
        super(model);

        setLargeModel(true);
        setSelectionModel(new SyncTreeSelectionModel(adapter));
        setCellRenderer(new RootAwareCellRenderer());

        // Editing is enabled only when the root is a Graph. The editor uses a new default
        // renderer, not the root-aware one.
        if (adapter.getRoot() instanceof Graph) {
            setEditable(true);
            setCellEditor(new DefaultTreeCellEditor(this, new DefaultTreeCellRenderer()));
        }

        setLargeModel(true);
    }
}
