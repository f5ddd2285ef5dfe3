/*
 * Renders list and table cells by passing each value to a replaceable delegate. The one exception
 * is the undefined marker, which goes to a stock Swing renderer as null so the cell shows empty.
 * Setters swap the delegates, and setItem hands the current option target to whichever renderers
 * accept one.
 */
package app.editor;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * CompositeRenderer provides default rendering facilities for list and table cell renderers.
 * Undefined values are rendered empty by the default renderers.
 */
final class CompositeRenderer implements ListCellRenderer, TableCellRenderer, ItemEditor.ItemHolder {
	private ListCellRenderer listRenderer;

	private TableCellRenderer tableRenderer;

	/**
	 * Held in a final field so setListRenderer can fall back to it on null, and so undefined
	 * values bypass any custom delegate.
	 */
	private final ListCellRenderer defaultListRenderer = new DefaultListCellRenderer();

	private final TableCellRenderer defaultTableRenderer = new DefaultTableCellRenderer();

	private OptionTarget settings;

	public CompositeRenderer() {
		listRenderer = defaultListRenderer;
		tableRenderer = defaultTableRenderer;
	}

	/**
	 * Returns the custom list rendering delegate.
	 */
	public ListCellRenderer getListRenderer() {
		return listRenderer;
	}

	/**
	 * Sets the custom list rendering delegate.
	 */
	public void setListRenderer(ListCellRenderer newRenderer) {
		if (newRenderer == null) {
			listRenderer = defaultListRenderer;
		} else {
			listRenderer = newRenderer;
		}
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// Identity comparison: only the shared marker object counts as undefined, not a value that
		// merely equals it.
		if (value == OptionItem.UNDEFINED_VALUE) {
			return defaultListRenderer.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
		} else {
			return listRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}
	}

	/**
	 * Returns the custom table rendering delegate.
	 */
	public void setListDelegate(ListCellRenderer newRenderer) {
		// Same as setListRenderer, so passing null restores the default list renderer.
		setListRenderer(newRenderer);
	}

	/**
	 * Alias of setTableRenderer.
	 */
	public void setTableDelegate(TableCellRenderer newRenderer) {
		setTableRenderer(newRenderer);
	}

	public TableCellRenderer getTableRenderer() {
		return tableRenderer;
	}

	/**
	 * Sets the custom table rendering delegate.
	 */
	public void setTableRenderer(TableCellRenderer newRenderer) {
		tableRenderer = newRenderer;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Undefined cells bypass the custom table delegate, just as in the list path.
		if (value == OptionItem.UNDEFINED_VALUE) {
			return defaultTableRenderer.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
		} else {
			return tableRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

	/**
	 * Stores the target for getItem and forwards it to each renderer that implements
	 * ItemEditor.ItemHolder. A delegate set after this call does not receive the target until
	 * setItem runs again.
	 */
	public void setItem(OptionTarget settings) {
		this.settings = settings;
		if (defaultTableRenderer instanceof ItemEditor.ItemHolder) {
			((ItemEditor.ItemHolder) defaultTableRenderer).setItem(settings);
		}
		if (tableRenderer instanceof ItemEditor.ItemHolder) {
			((ItemEditor.ItemHolder) tableRenderer).setItem(settings);
		}
		if (defaultListRenderer instanceof ItemEditor.ItemHolder) {
			((ItemEditor.ItemHolder) defaultListRenderer).setItem(settings);
		}
		if (listRenderer instanceof ItemEditor.ItemHolder) {
			((ItemEditor.ItemHolder) listRenderer).setItem(settings);
		}
	}

	public OptionTarget getItem() {
		return settings;
	}
}
