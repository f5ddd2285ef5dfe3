package B.D;

import graph.base.ArcCosts;

import java.util.Comparator;

/**
 * Comparators.
 */
public final class T {
  private T() {
  }

  /** Orders by the int values of a map, ascending. */
  public static Comparator A(final ArcCosts values) {
    return new Comparator() {
      public int compare(Object a, Object b) {
        // Integer.compare cannot overflow, unlike subtracting values of opposite sign.
        return Integer.compare(values.getInt(a), values.getInt(b));
      }
    };
  }
}
