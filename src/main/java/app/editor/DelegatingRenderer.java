/*
 * Forwards each list cell render call to a delegate, which starts as a DefaultListCellRenderer and
 * can be replaced.
 */
package app.editor;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A list cell renderer that hands each cell to a replaceable delegate.
 */
class DelegatingRenderer implements ListCellRenderer {
  private ListCellRenderer delegate = new DefaultListCellRenderer();

  DelegatingRenderer() {
  }

  public void setDelegate(ListCellRenderer delegate) {
    this.delegate = delegate;
  }

  public Component getListCellRendererComponent(JList list, Object value, int index,
      boolean isSelected, boolean cellHasFocus) {
    // The delegate's component is returned as is, so the delegate alone decides how the cell
    // looks.
    return delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
  }
}
