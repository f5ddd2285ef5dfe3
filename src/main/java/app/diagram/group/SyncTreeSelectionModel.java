/*
 * Keeps a JTree selection and the node selections of the graphs in a GroupHierarchy mirrored in
 * both directions. SelectionListener pushes tree path changes into node selection and refreshes
 * the views of every graph it changed. ModelSyncListener, registered on the root graph, turns
 * graph selection events into tree paths built from document.getPath plus the node. While a change
 * batch is open, tree updates collect in pendingAdd and pendingRemove. They are applied once,
 * after pruning, when the outermost batch closes.
 */
package app.diagram.group;

import app.edit.edge.StateChange;
import app.edit.edge.StateChangeListener;
import app.graph.GraphListener;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * Selection model that keeps itself in sync with selections made in the graph.
 */
public class SyncTreeSelectionModel extends DefaultTreeSelectionModel {
  /** document being attached to */
  GroupHierarchy document;
  /**
   * When true, selecting a node from the tree keeps that graph's edge selection. When false, the
   * graph's selected edges are deselected first.
   */
  private boolean suppressSelection;

  public boolean isSuppressSelection() {
    return suppressSelection;
  }

  public void setSuppressSelection(boolean suppressSelection) {
    this.suppressSelection = suppressSelection;
  }

  /**
   * Initialize new selection model for given document.
   * @param hm document to which this model will be attached
   */
  public SyncTreeSelectionModel(GroupHierarchy hm) {
    super();
    document = hm;

    // create graph listener that updates the tree selection on changes
    app.edit.edge.Graph base = (app.edit.edge.Graph) document.getRootGraph();
    ModelSyncListener sl = new ModelSyncListener();
    // One listener object serves both as the selection listener and as the graph listener.
    base.addSelectionListener((StateChangeListener) sl);
    base.addGraphListener((GraphListener) sl);

    // create tree selection listener that updates the graphs selection states
    addTreeSelectionListener(new SelectionListener());
  }

  /**
   * Removes the paths that pass through a node which no longer belongs to a graph.
   */
  void pruneDetached(Collection nodes) {
    // Walks each path from its leaf toward the root. The path is removed through the iterator as
    // soon as any node on it has no graph. Example: root, folder, child, where the folder was
    // deleted during the batch.
    for (Iterator i = nodes.iterator(); i.hasNext();) {
      TreePath path = (TreePath) i.next();
      while (path != null) {
        Object node = path.getLastPathComponent();
        if (node instanceof graph.base.Node
            && ((graph.base.Node) node).getGraph() == null) {
          i.remove();
          break;
        }
        path = path.getParentPath();
      }
    }
  }

  /**
   * Listener that updates graph selection on changes in tree selection.
   */
  private class SelectionListener implements TreeSelectionListener {
    public void valueChanged(TreeSelectionEvent e) {

      TreePath[] paths = e.getPaths();
      Set modifiedGraphs = new HashSet();

      for (int i = 0; i < paths.length; ++i) {
        TreePath path = paths[i];

        // update graph selection if path has an interesting node
        Object node = path.getLastPathComponent();
        // Only Node components map to a graph selection; other components, such as a Graph at the
        // root, are ignored.
        if (node instanceof graph.base.Node) {
          graph.base.Node hierarchyNode = (graph.base.Node) node;
          app.edit.edge.Graph graph =
            (app.edit.edge.Graph) hierarchyNode.getGraph();
          if (graph != null) {
            if (e.isAddedPath(path)) {
              // This check skips redundant updates and keeps unchanged graphs out of
              // modifiedGraphs.
              if (!graph.isSelected(hierarchyNode)) {
                if (!suppressSelection) {
                  for (graph.base.EdgeCursor edges = graph.selectedEdges();
                       edges.ok(); edges.next())
                    graph.setEdgeSelected(edges.edge(), false);
                }
                graph.setNodeSelected(hierarchyNode, true);
                modifiedGraphs.add(graph);
              }
            } else {
              if (graph.isSelected(hierarchyNode)) {
                graph.setNodeSelected(hierarchyNode, false);
                modifiedGraphs.add(graph);
              }

            }
          }
        }
      }

      // updateViews runs once per changed graph rather than once per path.
      for (Iterator it = modifiedGraphs.iterator(); it.hasNext();) {
        app.edit.edge.Graph graph = (app.edit.edge.Graph) it.next();
        graph.updateViews();
      }
    }
  }

  /**
   * Listener that updates tree selection on changes in graph selection.
   */
  private class ModelSyncListener implements StateChangeListener, GraphListener {
    /**
     * Depth of open batches. Nested batches are allowed, and pending paths are flushed only when
     * the depth returns to 0.
     */
    int nesting = 0;
    Collection pendingAdd = new HashSet();
    Collection pendingRemove = new HashSet();

    public void selectionChanged(StateChange info) {
      if (info.getSubject() instanceof graph.base.Node) {
        graph.base.Node node = (graph.base.Node) info.getSubject();
        // The path must equal the tree's own path for that node, because TreePath add and remove
        // match by equality.
        TreePath path = new TreePath(document.getPath(node));
        path = path.pathByAddingChild(node);

        if (info.getGraph().isSelected(node)) {
          if (nesting > 0) {
            // The latest state wins: a pending add cancels any pending remove of the same path,
            // and the reverse applies below.
            pendingAdd.add(path);
            pendingRemove.remove(path);
          } else addSelectionPath(path);
        } else {
          if (nesting > 0) {
            pendingRemove.add(path);
            pendingAdd.remove(path);
          } else removeSelectionPath(path);
        }
      }
    }

    public void handleCommand(app.graph.GraphChangeEvent e) {
      // 12 opens and 13 closes a batch of changes
      if (e.getType() == 12) {
        nesting++;
      } else if (e.getType() == 13) {
        --nesting;
        if (nesting == 0) {
          // Nodes may have been removed while the batch was open, so their paths are dropped
          // before being applied.
          pruneDetached(pendingAdd);
          if (!pendingAdd.isEmpty()) {
            addSelectionPaths((TreePath[])
              pendingAdd.toArray(new TreePath[pendingAdd.size()]));
            pendingAdd.clear();
          }

          pruneDetached(pendingRemove);
          if (!pendingRemove.isEmpty()) {
            removeSelectionPaths((TreePath[])
              pendingRemove.toArray(new TreePath[pendingRemove.size()]));
            pendingRemove.clear();
          }
        }
      } else if (e.getType() == 6) {
        // Type 6 events carry a node in getData. That node is mirrored by the same rules as a
        // selection change, using its own graph's selection state.
        graph.base.Node node = (graph.base.Node) e.getData();
        app.edit.edge.Graph graph =
          (app.edit.edge.Graph) node.getGraph();
        TreePath path = new TreePath(document.getPath(node));
        path = path.pathByAddingChild(node);

        if (graph.isSelected(node)) {
          if (nesting > 0) {
            pendingAdd.add(path);
            pendingRemove.remove(path);
          } else addSelectionPath(path);
        } else {
          if (nesting > 0) {
            pendingRemove.add(path);
            pendingAdd.remove(path);
          } else removeSelectionPath(path);
        }
      }
    }

  }

}
