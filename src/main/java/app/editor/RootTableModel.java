package app.editor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

/**
 * 
 * Table model for traversing {@link BaseNode} structures. OptionItems in the tree are traversed
 * in-order to each leaf. Children of groups are only traversed while the group is expanded.
 * 
 */
final class RootTableModel extends AbstractTableModel {
	private final PropertyChangeListener listener = new RootChangeListener();

	private BaseNode root;

	/**
	 * Creates a new table model capable of displaying the contents of the given root. The root may be
	 * changed at a later time by using the setRoot method.
	 */
	public RootTableModel(BaseNode root) {
		if (root != null) {
			this.root = root;
			this.root.addPropertyChangeListener(listener);
		} else {
			// A null root is rejected, so root is never null after construction.
			throw new IllegalArgumentException("Invalid root: " + root);
		}
	}

	/**
	 * Sets a new root to use as a data source in this model. The table will refresh completely.
	 */
	public void setRoot(BaseNode root) {
		if (root != null) {
			// The listener is moved from the old root to the new one so that events from the old
			// root are no longer received.
			this.root.removePropertyChangeListener(listener);
			this.root = root;
			this.root.addPropertyChangeListener(listener);
			fireTableDataChanged();
		} else {
			throw new IllegalArgumentException("Invalid root: " + root);
		}
	}

	/**
	 * There are three columns: category toggle, key, and value.
	 */
	@Override
	public int getColumnCount() {
		return 3; // Category toggle, key, value.
	}

	/**
	 * Returns the number of visible rows: every item under the root plus the children of expanded
	 * groups.
	 */
	@Override
	public int getRowCount() {
		int rowCount = 0;
		// Each call walks the whole tree, so the cost grows with the number of nodes.
		for (Iterator i = root.children(); i.hasNext();) {
			OptionModel node = (OptionModel) i.next();
			rowCount++;
			// isRequired marks a group row here; such nodes are cast to GroupNode and only
			// expanded ones add their child count.
			if (node.isRequired()) {
				GroupNode groupNode = (GroupNode) node;
				if (groupNode.isExpanded()) {
					rowCount += groupNode.childCount();
				}
			}
		}
		return rowCount;
	}

	/**
	 * Returns the ith option item in traversal order.
	 */
	@Override
	public Object getValueAt(int row, int column) {
		// The column is ignored; every column of a row returns the same node, which the renderers
		// display per column.
		int rowCount = 0;
		for (Iterator i = root.children(); i.hasNext();) {
			OptionModel node = (OptionModel) i.next();
			if (rowCount == row) {
				return node;
			}
			rowCount++;
			if (node.isRequired()) {
				GroupNode groupNode = (GroupNode) node;
				if (groupNode.isExpanded()) {
					int pindex = 0;
					// Children are checked one by one; the row index of a child is the group's row
					// plus one plus its position.
					for (Iterator j = groupNode.children(); j.hasNext(); pindex++) {
						LeafNode leafNode = (LeafNode) j.next();
						if (rowCount + pindex == row) {
							return leafNode;
						}
					}
					rowCount += groupNode.childCount();
				}
			}
		}
		// A row past the end gives null.
		return null;
	}

	/**
	 * Toggles a group's expansion or changes a leaf's value.
	 */
	@Override
	public void setValueAt(Object value, int row, int column) {
		OptionModel node = (OptionModel) getValueAt(row, column);
		switch (column) {
			case 0: // The category toggle
				GroupNode groupNode = (GroupNode) node;
				// Expects a Boolean value; an event fires only when the state really changes, and
				// a full refresh is needed because the row count changes.
				if (groupNode.isExpanded() != ((Boolean) value).booleanValue()) {
					groupNode.setExpanded(((Boolean) value).booleanValue());
					fireTableDataChanged();
				}
				break;
			case 2: // The value editor - only does something if it's a leaf
				LeafNode leafNode = (LeafNode) node;
				// Column 1 writes are ignored.
				leafNode.setValue(value);
				break;
		}
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		switch (column) {
			case 0: // Row expander control ("category handle")
				return false;
			case 2: // Value cell for editors (end nodes)
				OptionModel node = (OptionModel) getValueAt(row, 0);
				// Only leaves whose isChanged is true can be edited in the value column.
				return (!node.isRequired() && node.isChanged());
			case 1: // Key fields
			default:
				return false;
		}
	}

	@Override
	public Class getColumnClass(int column) {
		return OptionModel.class;
	}

	/**
	 * Returns true if the given row is a group in the hierarchy.
	 */
	boolean isGroupRow(int row) {
		return (((OptionModel) getValueAt(row, 0)).isRequired());
	}

	/**
	 * RootChangeListener listens to changes in the option items and updates the table
	 * accordingly.
	 */
	private final class RootChangeListener implements PropertyChangeListener {
		// Only handles single row updates
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			Object src = evt.getSource();
			if (src instanceof OptionModel) {
				// Changes from items in collapsed groups have no row and are ignored.
				int row = indexOf(src);
				if (row > -1) {
					// Only that single row is repainted; changes that add or remove rows are not
					// reflected here.
					root.refresh();
					fireTableRowsUpdated(row, row);
				}
			}
		}

		/**
		 * Finds the row in this model containing the given option item.
		 */
		private int indexOf(Object item) {
			int rowCount = 0;
			for (Iterator i = root.children(); i.hasNext();) {
				OptionModel node = (OptionModel) i.next();
				if (node == item) {
					return rowCount;
				}
				rowCount++;
				if (node.isRequired()) {
					GroupNode groupNode = (GroupNode) node;
					if (groupNode.isExpanded()) {
						int pindex = 0;
						for (Iterator j = groupNode.children(); j.hasNext(); pindex++) {
							LeafNode leafNode = (LeafNode) j.next();
							if (leafNode == item) {
								return rowCount + pindex;
							}
						}
						rowCount += groupNode.childCount();
					}
				}
			}
			return -1;
		}
	}
}
