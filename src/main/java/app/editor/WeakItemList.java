package app.editor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Repository of ChangeSource objects held by weak references. Used to remove client management of
 * objects that implement the ChangeSource interface.
 */
class WeakItemList {
	private List weakItems;

	private List observers;

	private Object owner;

	public WeakItemList(Object owner) {
		this(owner, 0);
	}

	public WeakItemList(Object owner, int capacity) {
		// Only weak references are held, so an item dropped elsewhere can be reclaimed without
		// calling removeItem.
		weakItems = new ArrayList(capacity);
		observers = new ArrayList();
		this.owner = owner;
	}

	/**
	 * Adds the given item to this list. If the item has already been added then it is ignored and no
	 * events are generated. The item's reference is added weakly using a WeakReference. Fires
	 * {onEnter} following a successful call.
	 *
	 * @return Returns the item following the call.
	 */
	public ChangeSource addItem(ChangeSource item) {
		// Null is returned at once without any event.
		if (item == null) {
			return item;
		}
		for (Iterator i = weakItems.iterator(); i.hasNext();) {
			WeakReference wr = (WeakReference) i.next();
			// Identity comparison, not equals; references already cleared never match and stay
			// until getItems or forEachItem prunes them.
			if (item == wr.get()) {
				return item;
			}
		}
		weakItems.add(new WeakReference(item));
		notifyAdded(item);
		return item;
	}

	/**
	 * Removes the given item from the list. Silently ignores if the item is not in the list. Fires
	 * {onExit} following a successful call.
	 */
	public void removeItem(ChangeSource item) {
		if (item == null) {
			return;
		}
		for (Iterator i = weakItems.iterator(); i.hasNext();) {
			WeakReference wr = (WeakReference) i.next();
			if (item == wr.get()) {
				i.remove();
				notifyRemoved(item);
				return;
			}
		}
	}

	/**
	 * Returns a list of the Object references contained in this list. Any reference that has been
	 * freed in this list will be removed and will not be returned.
	 */
	public List getItems() {
		// Pruning happens as a side effect, so the size of the list can shrink between calls.
		List instances = new ArrayList(weakItems.size());
		for (Iterator i = weakItems.iterator(); i.hasNext();) {
			WeakReference wr = (WeakReference) i.next();
			Object item = wr.get();
			if (item == null) {
				i.remove();
			} else {
				instances.add(item);
			}
		}
		return instances;
	}

	/**
	 * Adds an observer that is notified when items are added to or removed from this list.
	 *
	 */
	public void addObserver(EditableItem.ActionEventListener observer) {
		observers.add(observer);
	}

	/**
	 * Removes the object from our list of objects that will be notified.
	 *
	 */
	public void removeObserver(EditableItem.ActionEventListener observer) {
		observers.remove(observer);
	}

	/**
	 * Iterates over all items in this list and calls the given visitor with each of them. Safe for
	 * concurrent modifications because the visitor method may in any way modify this list. Likewise,
	 * modifications to this list will not interrupt the visitors activities but may confuse it.
	 */
	void forEachItem(ItemVisitor visitor) {
		// Items are first copied to a strong list, so the visitor can add or remove items without
		// a ConcurrentModificationException and nothing is reclaimed mid-visit.
		List items = new ArrayList(weakItems.size());
		for (Iterator i = weakItems.iterator(); i.hasNext();) {
			@SuppressWarnings("unchecked")
			WeakReference<ChangeSource> wr = (WeakReference<ChangeSource>) i.next();
			ChangeSource item = wr.get();
			if (item != null) {
				items.add(item);
			} else {
				i.remove();
			}
		}
		for (int i = 0; i < items.size(); i++) {
			visitor.visit((ChangeSource) items.get(i));
		}
	}

	private void notifyAdded(ChangeSource child) {
		// No event object is created when there are no observers.
		if (!observers.isEmpty()) {
			EditableItem.ActionEvent2 event = new EditableItem.ActionEvent2(owner, (EditableItem) child);
			for (@SuppressWarnings("unchecked")
			Iterator<EditableItem.ActionEventListener> i = observers.iterator(); i.hasNext();) {
				// Observers are called in the order they were added; an observer that changes the
				// observer list during the callback makes the iterator throw.
				i.next().onEnter(event);
			}
		}
	}

	private void notifyRemoved(ChangeSource child) {
		if (!observers.isEmpty()) {
			EditableItem.ActionEvent2 event = new EditableItem.ActionEvent2(owner, (EditableItem) child);
			for (@SuppressWarnings("unchecked")
			Iterator<EditableItem.ActionEventListener> i = observers.iterator(); i.hasNext();) {
				i.next().onExit(event);
			}
		}
	}

	/**
	 * Visitor interface for iterating safely over all items in this list.
	 */
	interface ItemVisitor {
		/**
		 * Visits the given child.
		 */
		void visit(ChangeSource child);
	}
}
