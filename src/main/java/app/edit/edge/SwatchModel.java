package app.edit.edge;

import graph.base.ItemList;
import graph.base.ListCell;

/**
 * The bends of an edge layout: a list of cells in order, with the names the shapes and painters
 * use.
 */
public class SwatchModel {
  private final ItemList list = new ItemList();

  public int size() { return list.size(); }
  public ListCell add(Object o) { return list.add(o); }
  public boolean remove(Object o) { return list.remove(o); }
  public void clear() { list.clear(); }
  public Object get(int i) { return list.get(i); }
  public Object elementAt(int i) { return get(i); }
  public Object firstElement() { return list.first(); }
  public Object lastElement() { return list.last(); }
  /** The first bend. */
  public Node head() { return (Node) list.first(); }
  public ListCell first() { return list.firstCell(); }
  public ListCell firstCell() { return list.firstCell(); }
  public ListCell lastCell() { return list.lastCell(); }
  /**
   * A null item yields null without searching the list.
   */
  public ListCell findCell(Object o) { return o == null ? null : list.findCell(o); }
  public ListCell cellOf(Object o) { return findCell(o); }
  /** Inserts before cell (at the end where cell is null). */
  public ListCell insertBefore(Object o, ListCell cell) { return list.insertBefore(o, cell); }
  /** Inserts after cell (at the front where cell is null). */
  public ListCell insertAfter(Object o, ListCell cell) { return list.insertAfter(o, cell); }
  public String toString() { return list.toString(); }

  PortCursor cursor() {
    // The cursor walks the bends in order, typed as Nodes.
    class Bends extends ItemList.Cursor implements PortCursor {
      /**
       * l.super() binds the inner Cursor to this list.
       */
      Bends(ItemList l) { l.super(); }
      public Node current() { return (Node) super.current(); }
    }
    return new Bends(list);
  }
}
