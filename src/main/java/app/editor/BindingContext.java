package app.editor;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * <code>BindingContext</code> is a group of option items. Attaching an item
 * also records this group in the groups property of the item.
 */
public class BindingContext implements Attachable {
	/**
	 * Key for text associated with an option group.
	 */
	public static final String OPTION_GROUP_TITLE_KEY = "OptionGroup.title";
	/**
	 * Stays null until the first attach, so a group that never had items allocates nothing; every
	 * reader must treat null as empty.
	 */
	private Collection boundItems = null;
	private final Graph2D propertySupport = new Graph2D(this);

	public BindingContext() {
	}
	
	/**
	 * Attaches an option item to this group.
	 */
	public OptionItem attach(OptionItem item) {
		// Created on first attach; detach, isAttached and iterateBoundItems all check for null
		// before use.
		if (boundItems == null) {
			boundItems = new HashSet();
		}
		boundItems.add(item);
		// The item's groups property is shared by every group the item joins, so this group is
		// added to an existing collection rather than replacing it.
		Object o = item.getProperty(OptionItem.GROUPS);
		if (o instanceof Collection) {
			((Collection) o).add(this);
		} else {
			// Any non-collection value under the groups key is overwritten by a fresh set that
			// holds only this group.
			Collection l = new HashSet();
			l.add(this);
			item.putProperty(OptionItem.GROUPS, l);
		}
		return item;
	}
	
	/**
	 * Detaches an option item from this group; if the item is <code>null</code> or
	 * no item has been attached yet the method returns immediately.
	 */
	public void detach(OptionItem item) {
		// A null item never reaches the item's properties, and before any attach there is nothing
		// to remove.
		if (item == null || boundItems == null) return;
		boundItems.remove(item);
		Object o = item.getProperty(OptionItem.GROUPS);
		if (o instanceof Collection) {
			Collection l = (Collection) o;
			l.remove(this);
			// The groups property is dropped once the last group leaves, so an unattached item
			// carries no empty set.
			if (l.isEmpty()) {
				item.putProperty(OptionItem.GROUPS, null);
			}
		}
	}
	
	/**
	 * For specified option item determine whether it attached to this group.
	 */
	public boolean isAttached(OptionItem item) {
		return boundItems != null && boundItems.contains(item);
	}
	
	/**
	 * Returns a read-only iterator over the option items attached to this group.
	 */
	public Iterator iterateBoundItems() {
		if (boundItems == null) {
			return Collections.EMPTY_LIST.iterator();
		}
		// Wraps the set's iterator so callers cannot remove items without going through detach,
		// which would leave the item's groups property out of step.
		return new Iterator() {
			final Iterator delegate = boundItems.iterator();
			
			public void remove() {
				throw new UnsupportedOperationException();
			}
			
			public boolean hasNext() {
				return delegate.hasNext();
			}
			
			public Object next() {
				return delegate.next();
			}
		};
	}
	
	/**
	 * Gets property with specified key if any; the property is set
	 * through {@link #setProperty}.
	 */
	public Object getProperty(String key) {
		return propertySupport.getProperty(key);
	}
	
	/**
	 * Clears property with specified key.
	 */
	public void clearProperty(String key) {
		propertySupport.clearProperty(key);
	}
	
	/**
	 * Sets property with specified key and value.
	 */
	public void setProperty(String key, Object value) {
		propertySupport.setProperty(key, value);
	}
	
	/**
	 * Adds a <code>PropertyChangeListener</code> to the listener list.
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		propertySupport.addPropertyChangeListener(l);
	}

	/**
	 * Removes a <code>PropertyChangeListener</code> from the listener list.
	 */
	public void removePropertyChangeListener(PropertyChangeListener l) {
		propertySupport.removePropertyChangeListener(l);
	}
	
	/**
	 * Adds a <code>PropertyChangeListener</code> for a specific property.
	 */
	public void addPropertyChangeListener(String name, PropertyChangeListener l) {
		propertySupport.addPropertyChangeListener(name, l);
	}
	
	/**
	 * Removes a <code>PropertyChangeListener</code> for a specific property.
	 */
	public void removePropertyChangeListener(String name, PropertyChangeListener l) {
		propertySupport.removePropertyChangeListener(name, l);
	}

}
