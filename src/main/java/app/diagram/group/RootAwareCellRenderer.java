package app.diagram.group;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * Adapter renderer that allows special label for {@link graph.base.Graph} root node.
 */
public class RootAwareCellRenderer implements TreeCellRenderer {
  /** renderer to be wrapped */
  private TreeCellRenderer delegate;
  /** label to be used instead of document root node */
  private Object rootLabel;

  public RootAwareCellRenderer() {
    this(new DefaultTreeCellRenderer());
  }

  public RootAwareCellRenderer(TreeCellRenderer delegate) {
    this.delegate = delegate;
    // The default label shown for the root is "Root".
    rootLabel = "Root";
  }

  public Object getRootLabel() {
    return rootLabel;
  }

  public void setRootLabel(Object rootLabel) {
    this.rootLabel = rootLabel;
  }

  public Component getTreeCellRendererComponent(
    JTree tree, Object value, boolean selected, boolean expanded,
    boolean leaf, int row, boolean hasFocus) {

    // Any Graph value is shown as rootLabel, and all other values pass through unchanged.
    // rootLabel can therefore be any object the delegate can render.
    if (value instanceof graph.base.Graph) {
      value = rootLabel;
    }

    return delegate.getTreeCellRendererComponent(
      tree, value, selected, expanded, leaf, row, hasFocus);

  }

}
