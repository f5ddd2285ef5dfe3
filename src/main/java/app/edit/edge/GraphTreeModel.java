/*
 * Presents a graph as a two-level Swing tree: one root object whose children are the graph's nodes
 * in node-cursor order, each a leaf. Any other parent reports no children. Listeners are kept in
 * an ItemList and hear about changes only when notifyStructureChanged is called.
 */
package app.edit.edge;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import graph.base.Graph;
import graph.base.ItemIterator;
import graph.base.ItemList;
import graph.base.Node;
import graph.base.NodeCursor;

public class GraphTreeModel implements TreeModel 
{
    private Object root;

    private Graph source;

    private ItemList listeners;
    
    public GraphTreeModel(Graph graph) {
        // A new String instance, so the == checks below match only this root object.
        root = new String("ROOT");
        source = graph;
        listeners = new ItemList();
    }
    
    public Object getChild(Object parent, int index) {
        if (parent == root) {
            NodeCursor cursor = source.getNodeCursor();
            // Advances the cursor index times, so each lookup costs time linear in the index.
            for (int i = 0; i < index; i++) {
                cursor.next();
            }
            return cursor.node();
        }
        else{
            return null;
        }
    }

    public int getChildCount(Object parent) {
        if (parent == root) 
            return source.getNodeCount();
        else
            return 0;
    }

    public int getIndexOfChild(Object parent, Object child) {
        // Answers with the node's own getIndex value rather than scanning the cursor.
        if (parent == root) 
            return ((Node) child).getIndex();
        else
            return 0;
    }

    public Object getRoot() {
        return root;
    }

    public boolean isLeaf(Object node) {
        if (node == root)
            return false;
        else
            return true;
    }

    public void addTreeModelListener(TreeModelListener listener) {
        listeners.add(listener);
    }

    public void removeTreeModelListener(TreeModelListener listener) {
        listeners.remove(listener);
    }

    /**
     * Edits made through the tree are ignored.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public void notifyStructureChanged() 
    {
        for (ItemIterator iter = listeners.cursor(); iter.hasNext(); iter.next()) 
            ((TreeModelListener) iter.current()).treeStructureChanged(new TreeModelEvent(root, new TreePath(root)));
    }
}
