package graph.base;

/**
 * An edge map: values by edge. Created by {@link Graph#createEdgeMap()} (growing with the
 * graph) or by {@code ArrayFactory} over an array indexed by edge index. The other names of a
 * member are synonyms that the callers use.
 */
public interface EdgeMap extends ArcCosts {
  /**
   * Reads the int value, so the provider must serve the int group of ArcCosts.
   */
  default int getIndex(Object e) { return getInt(e); }
}
