/*
 * Holds one item of an ItemList with links to its neighbours; the list sets next, prev and owner
 * as it links cells.
 */
package graph.base;

/**
 * A cell of an {@link ItemList}: holds one item and links to its neighbours.
 */
public class ListCell {
  Object item;
  ListCell next;
  ListCell prev;
  /**
   * Set to the list on linking and to null on removal, so ItemList.remove treats a cell as its own
   * only while linked.
   */
  ItemList owner;

  ListCell(Object item) {
    this.item = item;
  }

  public Object item() { return item; }
  public Object getItem() { return item; }
  public Object getInfo() { return item; }
  public Object value() { return item; }
  public Object getValue() { return item; }
  public Object A() { return item; }

  public ListCell next() { return next; }
  public ListCell getSucc() { return next; }
  public ListCell C() { return next; }

  public ListCell prev() { return prev; }
  public ListCell previous() { return prev; }

  public void setItem(Object item) { this.item = item; }
  public void setValue(Object item) { this.item = item; }
}
