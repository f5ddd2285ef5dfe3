package graphlib.algo;

import graph.base.Node;

/**
 * A value together with an end node, compared by both: a key that groups edge ends.
 */
public final class EndpointPair {
  private final Object value;
  private final Node node;

  public EndpointPair(Object value, Node node) {
    this.value = value;
    this.node = node;
  }

  public boolean equals(Object o) {
    if (!(o instanceof EndpointPair)) return false;
    EndpointPair p = (EndpointPair) o;
    // The node is compared by identity and the value by equals. Two null values count as equal.
    return node == p.node && (value == null ? p.value == null : value.equals(p.value));
  }

  public int hashCode() {
    // Hashes the node by identity to agree with the == test in equals. A null value adds 0.
    return System.identityHashCode(node) * 31 + (value == null ? 0 : value.hashCode());
  }
}
