package graph.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

/**
 * A doubly linked list of {@link ListCell}s. The other names of a member are synonyms
 * that the callers use.
 */
public class ItemList {
  /**
   * first has no prev, last has no next, and size counts the linked cells; every method that links
   * or unlinks keeps all three.
   */
  ListCell first;
  ListCell last;
  int size;

  public ItemList() {
  }

  /** Copies the items of an array, a collection, an iterator or a cursor; any other object is added as one item. */
  public ItemList(Object items) {
    addAll(items);
  }

  // ---- adding
  public ListCell add(Object item) {
    ListCell c = new ListCell(item);
    appendCell(c);
    return c;
  }
  public ListCell append(Object item) { return add(item); }
  public ListCell addLast(Object item) { return add(item); }
  public ListCell addCell(Object item) { return add(item); }
  public ListCell addEntry(Object item) { return add(item); }

  public ListCell addFirst(Object item) {
    ListCell c = new ListCell(item);
    if (first == null) {
      // linkBefore needs a cell to link before, so an empty list appends instead.
      appendCell(c);
    } else {
      linkBefore(c, first);
    }
    return c;
  }

  /** Puts item at the front, where {@link #pop()} takes it first (the list as a stack). */
  public ListCell push(Object item) { return addFirst(item); }

  public void addAll(Object items) {
    if (items instanceof Object[]) {
      for (Object o : (Object[]) items) add(o);
    } else if (items instanceof ItemList) {
      // Copies the items into new cells, so no cell is shared between two lists.
      for (ListCell c = ((ItemList) items).first; c != null; c = c.next) add(c.item);
    } else if (items instanceof Collection) {
      for (Object o : (Collection<?>) items) add(o);
    } else if (items instanceof Iterator) {
      // The iterator is used up.
      for (Iterator<?> it = (Iterator<?>) items; it.hasNext(); ) add(it.next());
    } else if (items instanceof ItemIterator) {
      // The cursor is left past its end.
      for (ItemIterator it = (ItemIterator) items; it.hasNext(); it.next()) add(it.current());
    } else if (items != null) {
      add(items);
    }
  }
  public void appendAll(Object items) { addAll(items); }

  /**
   * c's old links are overwritten, not unlinked, so c must not be in a list.
   */
  public void appendCell(ListCell c) {
    c.owner = this;
    c.next = null;
    c.prev = last;
    if (last == null) first = c; else last.next = c;
    last = c;
    size++;
  }

  private void linkBefore(ListCell c, ListCell ref) {
    c.owner = this;
    c.next = ref;
    c.prev = ref.prev;
    if (ref.prev == null) first = c; else ref.prev.next = c;
    ref.prev = c;
    size++;
  }

  /** Inserts item after the cell ref (at the front where ref is null). */
  public ListCell insertAfter(Object item, ListCell ref) {
    if (ref == null) return addFirst(item);
    // After the last cell, add keeps last up to date; linkBefore needs a successor.
    if (ref.next == null) return add(item);
    ListCell c = new ListCell(item);
    linkBefore(c, ref.next);
    return c;
  }

  /** Inserts item before the cell ref (at the end where ref is null). */
  public ListCell insertBefore(Object item, ListCell ref) {
    if (ref == null) return add(item);
    ListCell c = new ListCell(item);
    linkBefore(c, ref);
    return c;
  }

  // ---- removing
  /** Unlinks c; c keeps its neighbours, so a walk over the cells goes on past a removed one. */
  public Object removeCell(ListCell c) {
    // The owner is not checked: c must belong to this list, or size and the end links go out of
    // step.
    if (c.prev == null) first = c.next; else c.prev.next = c.next;
    if (c.next == null) last = c.prev; else c.next.prev = c.prev;
    c.owner = null;
    size--;
    return c.item;
  }

  /** Removes a cell, the item under a cursor, or the first cell holding the item. */
  public boolean remove(Object o) {
    // A cell of another list is not unlinked here; it is then looked for as an item.
    if (o instanceof ListCell && ((ListCell) o).owner == this) {
      removeCell((ListCell) o);
      return true;
    }
    if (o instanceof ItemIterator) {
      // The cursor's item is removed by value: where it occurs twice, the first cell goes, not
      // necessarily the one the cursor stands on.
      o = ((ItemIterator) o).current();
    }
    ListCell c = findCell(o);
    if (c == null) return false;
    removeCell(c);
    return true;
  }
  public boolean removeAt(Object o) { return remove(o); }
  public boolean removeEntry(Object o) { return remove(o); }

  /**
   * An empty list returns null, as does a first cell holding null.
   */
  public Object pop() { return first == null ? null : removeCell(first); }
  public Object takeFirst() { return pop(); }
  public Object poll() { return pop(); }
  public Object pollFirst() { return pop(); }
  public Object removeLast() { return last == null ? null : removeCell(last); }

  /**
   * The cells are not visited; they keep their links and owner.
   */
  public void clear() {
    first = last = null;
    size = 0;
  }

  // ---- access
  public ListCell firstCell() { return first; }
  public ListCell head() { return first; }
  public ListCell lastCell() { return last; }
  public ListCell tail() { return last; }
  public ListCell K() { return first; }
  public void A(Object items) { addAll(items); }
  public Object first() { return first == null ? null : first.item; }
  public Object last() { return last == null ? null : last.item; }
  public Object getFirst() { return first(); }
  public Object firstItem() { return first(); }
  /** The cell after c, the first one after the last (the list taken as a ring). */
  public ListCell next(ListCell c) { return c.next != null ? c.next : first; }
  /** The cell before c, the last one before the first (the list taken as a ring). */
  public ListCell previous(ListCell c) { return c.prev != null ? c.prev : last; }

  public Object get(int i) {
    ListCell c = cellAt(i);
    return c == null ? null : c.item;
  }

  /**
   * A negative i gives the first cell; an i at or past size gives null.
   */
  public ListCell cellAt(int i) {
    ListCell c = first;
    for (int k = 0; c != null && k < i; k++) c = c.next;
    return c;
  }

  /** The cell itself, for callers that hold cells where others hold positions. */
  public ListCell cellAt(ListCell c) { return c; }

  public ListCell findCell(Object o) {
    for (ListCell c = first; c != null; c = c.next) {
      // Identity is tested first, so a null item matches only a null argument.
      if (c.item == o || (c.item != null && c.item.equals(o))) return c;
    }
    return null;
  }

  public boolean contains(Object o) { return findCell(o) != null; }

  public int size() { return size; }
  public boolean isEmpty() { return size == 0; }

  /**
   * Works on a copy of the items: later changes of the list are not seen, unlike Cursor.
   */
  public ItemIterator cursor() { return new ArrayCursor(toArray()); }
  public ItemIterator iterator() { return cursor(); }
  public ItemIterator items() { return cursor(); }
  public ItemIterator itemIterator() { return cursor(); }
  public ItemIterator A() { return cursor(); }

  // ---- order
  public Object[] toArray() {
    Object[] a = new Object[size];
    int i = 0;
    for (ListCell c = first; c != null; c = c.next) a[i++] = c.item;
    return a;
  }

  @SuppressWarnings("unchecked")
  public <T> T[] toArray(T[] a) {
    ArrayList<Object> l = new ArrayList<>(size);
    for (ListCell c = first; c != null; c = c.next) l.add(c.item);
    return l.toArray(a);
  }

  /** Sorts the items; the cells keep their places and take the items in order. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void sort(Comparator comp) {
    // Arrays.sort is stable for objects, so equal items keep their order; cells held by callers
    // now hold other items.
    Object[] a = toArray();
    java.util.Arrays.sort(a, comp);
    int i = 0;
    for (ListCell c = first; c != null; c = c.next) c.item = a[i++];
  }

  public void D() { reverse(); }

  public void reverse() {
    Object[] a = toArray();
    int i = a.length;
    // Items move and links stay: for [a, b, c] the first cell gets c.
    for (ListCell c = first; c != null; c = c.next) c.item = a[--i];
  }

  /** A cursor on the cells of this list; it sees later changes of the list. */
  public class Cursor implements ItemIterator {
    /**
     * Taken at creation, so on an empty list the cursor is invalid at once.
     */
    ListCell cell = first;

    public boolean hasNext() { return cell != null; }
    /**
     * Past the last cell the cursor stays off the list; a removed cell still leads on to its old
     * neighbour.
     */
    public void advance() { if (cell != null) cell = cell.next; }
    public void retreat() { if (cell != null) cell = cell.prev; }
    public void next() { advance(); }
    public void prev() { retreat(); }
    public Object current() { return cell == null ? null : cell.item; }
    public void wrapToStart() { cell = first; }
    public void wrapToEnd() { cell = last; }
    public void toFirst() { wrapToStart(); }
    public void toLast() { wrapToEnd(); }
    public void reset() { wrapToStart(); }
    public int size() { return size; }
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("[");
    for (ListCell c = first; c != null; c = c.next) {
      if (c != first) sb.append(", ");
      sb.append(c.item);
    }
    return sb.append(']').toString();
  }
}
