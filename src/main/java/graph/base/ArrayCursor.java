package graph.base;

/**
 * A cursor over a snapshot of elements; structural changes of the source made while
 * iterating do not disturb it.
 */
class ArrayCursor implements ItemIterator {
  final Object[] items;
  /**
   * Ranges from -1 to items.length. hasNext is false at both ends, and next and prev stop there.
   */
  int pos;

  ArrayCursor(Object[] items) {
    this.items = items;
  }

  public boolean hasNext() { return pos >= 0 && pos < items.length; }
  public void next() { if (pos < items.length) pos++; }
  Object at() { return hasNext() ? items[pos] : null; }
  public Object current() { return at(); }
  public void prev() { if (pos >= 0) pos--; }
  public void toFirst() { pos = 0; }
  public void toLast() { pos = items.length - 1; }
  public int size() { return items.length; }

  public void cyclicNext() {
    // E.g. with 3 items, pos 2 goes to 0, and pos -1 goes to 0. An empty cursor stays at 0 with
    // hasNext false.
    pos = items.length == 0 ? 0 : (pos + 1) % items.length;
  }

  public void cyclicPrev() {
    pos = items.length == 0 ? 0 : (pos - 1 + items.length) % items.length;
  }
}
