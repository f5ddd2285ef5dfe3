package B.J;

import graph.base.ItemIterator;
import graph.base.ItemList;

import java.util.Vector;

/** A list of points (the bends of an edge path). */
public class U extends ItemList {

  public U(Vector points) {
    super(points);
  }

  public U(ItemList points) {
    super(points);
  }

  /** A cursor over the points. */
  public ItemIterator B() {
    // Same as cursor(); it walks the points in list order.
    return cursor();
  }
}
