package app.diagram.group;

import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The tree of a {@link GroupHierarchy}: the root graph is the root, the children of a graph are
 * its top-level nodes, those of a group node its children and those of a folder node the
 * top-level nodes of its inner graph. The tree is reloaded after every change of the hierarchy.
 */
public class HierarchyTreeModel implements TreeModel, HierarchyListener {
  private final GroupHierarchy hierarchy;
  private final List<TreeModelListener> listeners = new ArrayList<>();

  public HierarchyTreeModel(GroupHierarchy hierarchy) {
    this.hierarchy = hierarchy;
    // The model registers itself with the hierarchy as soon as it is built.
    hierarchy.addHierarchyListener(this);
  }

  public void handleEvent(GraphEvent event) {
    // Only edit events reload the tree; events of other kinds leave it as it is.
    if (event.getKind() != GraphEvent.KIND_EDIT) return;
    TreeModelEvent e = new TreeModelEvent(this, new TreePath(getRoot()));
    // Walks a copy, so a listener may add or remove listeners while it is told.
    for (TreeModelListener l : new ArrayList<>(listeners)) l.treeStructureChanged(e);
  }

  public Object getRoot() { return hierarchy.getRootGraph(); }

  private List<Node> children(Object parent) {
    List<Node> l = new ArrayList<>();
    // A normal node never has children; graphs and group or folder nodes list theirs, which may be
    // none.
    if (parent instanceof Graph || (parent instanceof Node && !hierarchy.isNormalNode((Node) parent))) {
      // For a graph the group is null, which asks the hierarchy for its top-level nodes.
      Node group = parent instanceof Node ? (Node) parent : null;
      for (NodeCursor nc = hierarchy.childrenOf(group); nc.ok(); nc.next()) l.add(nc.node());
    }
    return l;
  }

  public Object getChild(Object parent, int index) { return children(parent).get(index); }
  public int getChildCount(Object parent) { return children(parent).size(); }
  public int getIndexOfChild(Object parent, Object child) { return children(parent).indexOf(child); }

  /**
   * Graphs and group or folder nodes are never leaves, even when they have no children.
   */
  public boolean isLeaf(Object item) { return item instanceof Node && hierarchy.isNormalNode((Node) item); }

  /** An edited tree cell renames the node: the text becomes its label. */
  public void valueForPathChanged(TreePath path, Object value) {
    Object item = path.getLastPathComponent();
    // The edit is dropped unless the node's graph is an app.edit.edge.Graph, the only graph here
    // that takes labels.
    if (item instanceof Node && ((Node) item).getGraph() instanceof app.edit.edge.Graph) {
      ((app.edit.edge.Graph) ((Node) item).getGraph()).setLabel((Node) item, String.valueOf(value));
    }
  }

  public void addTreeModelListener(TreeModelListener l) { listeners.add(l); }
  public void removeTreeModelListener(TreeModelListener l) { listeners.remove(l); }
}
