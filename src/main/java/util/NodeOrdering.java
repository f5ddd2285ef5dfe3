package util;

import graph.base.Embedding;

import java.util.Comparator;

/**
 * Node orders.
 */
public final class NodeOrdering {
  private NodeOrdering() {
  }

  /** Orders nodes by the angle an embedding holds for them. */
  public static Comparator fromEmbedding(final Embedding angles) {
    return new Comparator() {
      public int compare(Object a, Object b) {
        // Double.compare puts NaN after every number and -0.0 before 0.0. Angles are read at every
        // comparison.
        return Double.compare(angles.getAngle(a), angles.getAngle(b));
      }
    };
  }
}
