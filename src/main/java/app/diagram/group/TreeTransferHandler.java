/*
 * Moves hierarchy nodes by drag and drop within a JTree. createTransferable wraps the tree's
 * selected paths. importData gets the target node from the tree's current selection path, calls
 * moveNodes, and then refreshes the views of the root graph and the inner graphs of the folder
 * nodes. Only the MOVE action and a JVM-local TreePath array flavor are offered.
 */
package app.diagram.group;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

/**
 * Transferhandler that implements drag'n'drop of tree paths in a {@link GroupHierarchy}.
 */
public class TreeTransferHandler extends TransferHandler {
  /** document which gets manipulated by drag'n'drop */
  private GroupHierarchy document;

  /**
   * Instantiates a handler for drag'n'drop events in a given document.
   * @param hm document manager with hierarchy information
   */
  public TreeTransferHandler(GroupHierarchy hm) {
    document = hm;
  }

  @Override
  public int getSourceActions(JComponent c) {
    return MOVE;
  }

  @Override
  protected Transferable createTransferable(JComponent c) {
    JTree tree = (JTree) c;
    TreePath[] paths = tree.getSelectionPaths();
    PathTransferable result = new PathTransferable(paths);
    return result;
  }

  @Override
  public boolean importData(JComponent c, Transferable t) {
    if (canImport(c, t.getTransferDataFlavors())) {
      try {
        // The transfer data is the same array that createTransferable wrapped.
        TreePath[] paths = (TreePath[])
          t.getTransferData(PathTransferable.pathFlavor);

        // The target is the tree's current selection path. If nothing is selected, no node moves,
        // but the views are still refreshed and true is returned.
        TreePath treeSel = ((JTree) c).getSelectionPath();
        if (treeSel != null) {
          graph.base.NodeList children = new graph.base.NodeList();
          for (int i = 0; i < paths.length; ++i) {
            Object selected = paths[i].getLastPathComponent();
            // Non-Node components, such as a root Graph, are not moved.
            if (selected instanceof graph.base.Node) {
              children.add(selected);
            }
          }

          Object selected = treeSel.getLastPathComponent();
          if (selected instanceof graph.base.Node) {

            graph.base.Node parent = (graph.base.Node) selected;
            // Dropping onto a normal node targets that node's parent instead. If the node has no
            // hierarchy parent, the target becomes its graph, and the nodes move with a null
            // parent below.
            if (document.isNormalNode(parent)) {
              graph.base.Node hierarchyParent = document.getParentNode(parent);
              if (hierarchyParent == null) {
                selected = parent.getGraph();
              } else {
                parent = hierarchyParent;
              }
            }

            // Only a folder or group node can receive the nodes; any other target moves nothing
            // here.
            if (document.isFolderNode(parent)
                    || document.isGroupNode(parent)) {
              document.moveNodes(children, parent);
            }
          }

          if (selected instanceof graph.base.Graph
          ) {
            // Reached when the root Graph itself was selected, or when a top-level normal node was
            // chosen. moveNodes then receives null as the parent.
            document.moveNodes(children, null);
          }

        }
        refreshTree();
        return true;

      } catch (UnsupportedFlavorException e) {
        return false;
      } catch (IOException e) {
        return false;
      }
    }
    return false;
  }

  private void refreshTree() {
    ((app.edit.edge.Graph) document.getRootGraph()).updateViews();
    // After the root, the inner graph of each folder node that getFolderNodes returns for the root
    // graph gets its views updated.
    for (graph.base.NodeCursor nc = document.getFolderNodes(document.getRootGraph(), true).nodes();
         nc.ok();
         nc.next()) {
      graph.base.Node node = nc.node();
      ((app.edit.edge.Graph) document.getInnerGraph(node)).updateViews();
    }
  }

  @Override
  public boolean canImport(JComponent c, DataFlavor[] flavors) {
    for (int i = 0; i < flavors.length; ++i)
      if (PathTransferable.pathFlavor.equals(flavors[i]))
        return true;
    return false;
  }

  /**
   * Container class for transferable {@link TreePath}s.
   */
  static class PathTransferable implements Transferable {
    private TreePath[] paths;
    static DataFlavor pathFlavor;

    static {
      try {
        // A JVM-local object flavor whose class is the TreePath array type. getTransferData hands
        // back the array object itself rather than a serialized copy.
        pathFlavor = new DataFlavor(
          DataFlavor.javaJVMLocalObjectMimeType + "; class=\""
            + new TreePath[0].getClass().getName() + "\"");
      } catch (ClassNotFoundException e) {
        // If the class lookup fails, the trace is printed and pathFlavor stays null.
        e.printStackTrace();
      }
    }

    PathTransferable(TreePath[] paths) {
      this.paths = paths;
    }

    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[]{pathFlavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return pathFlavor.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
      if (pathFlavor.equals(flavor))
        return paths;
      else throw new UnsupportedFlavorException(flavor);
    }
  }
}
