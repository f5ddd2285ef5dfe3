package app.editor;

import java.awt.Color;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;

/**
 * SwatchList implements the SwatchModel interface.
 * 
 */
class SwatchList extends DefaultComboBoxModel implements SwatchModel {
	private int capacity;

	private int count;

	public SwatchList(int capacity) {
		this.capacity = capacity;
	}

	public SwatchList(int capacity, Collection initialColors) {
		this(capacity);
		for (Iterator i = initialColors.iterator(); i.hasNext();) {
			addColor((Color) i.next());
		}
	}

	/**
	 * Adds the new color at the proper index. An existing entry of the same color is removed first,
	 * and the first entry is dropped when the capacity is exceeded.
	 */
	@Override
	public int addColor(Color c) {
		// Duplicates move to the newest slot instead of appearing twice.
		if (getIndexOf(c) >= 0) {
			removeElement(c);
			count--;
		}
		count++;
		// When the list grows past capacity, the oldest entry at index 0 is dropped; e.g. capacity
		// 3 and a fourth color keeps the last three.
		if (count == capacity + 1) {
			removeElementAt(0);
			count--;
		}
		// Once count has reached the size, colors are appended at the end.
		if (count >= getSize()) {
			addElement(c);
		} else {
			setColorAt(count, c);
		}
		return count;
	}

	@Override
	public int getColorCount() {
		return getSize();
	}

	@Override
	public int indexOfColor(Color color) {
		return getIndexOf(color);
	}

	@Override
	public Color getSelectedColor() {
		return (Color) getSelectedItem();
	}

	@Override
	public void setSelectedColor(Color color) {
		setSelectedItem(color);
	}

	@Override
	public void setColorAt(int index, Color c) {
		// Replacing by removal then insertion fires two model events for the one change.
		removeElementAt(index);
		insertElementAt(c, index);
	}

	@Override
	public Color getColorAt(int index) {
		return (Color) getElementAt(index);
	}

	@Override
	public int getCapacity() {
		return capacity;
	}

	@Override
	public void setCapacity(int capacity) {
		// Lowering the capacity does not trim existing entries; the oldest one is only dropped by
		// a later addColor, and only when count is exactly one past capacity.
		this.capacity = capacity;
	}
}
