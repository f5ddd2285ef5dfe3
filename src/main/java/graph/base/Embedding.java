package graph.base;

/**
 * A node map: values by node. Created by {@link Graph#createNodeMap()} (growing with the
 * graph) or by {@code ArrayFactory} over an array indexed by node index. The other names of a
 * member are synonyms that the callers use.
 */
public interface Embedding extends ArcCosts {
  default double getAngle(Object n) { return getDouble(n); }
  default void setAngle(Object n, double a) { setDouble(n, a); }
  /**
   * Boxes the byte and writes through set, so it throws for read-only implementations.
   */
  default void setByte(Object n, byte b) { set(n, Byte.valueOf(b)); }
}
