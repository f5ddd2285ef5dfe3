package graph.util;

import graph.base.EdgeMap;
import graph.base.Embedding;

/**
 * Node and edge data computed by a subclass: it overrides one boolean hook
 * ({@code accept}, {@code test}, {@code matches}, …) and/or one int hook ({@code cost},
 * {@code weight}, {@code getInt}, …), and {@link #setMarked} where it can be written; every
 * other name of the same read reaches the override.
 */
public abstract class MarkerBase implements Embedding, EdgeMap {
  /**
   * The chain runs getBool, accept, test, getBoolean; overriding any link ends it there.
   */
  public boolean getBool(Object o) { return accept(o); }
  public boolean accept(Object o) { return test(o); }
  public boolean test(Object o) { return getBoolean(o); }

  /**
   * The chain runs getInt, cost, weight, getCost.
   */
  public int getInt(Object o) { return cost(o); }
  public int cost(Object o) { return weight(o); }
  public int weight(Object o) { return getCost(o); }

  public void setBool(Object o, boolean value) { setMarked(o, value); }

  /**
   * setBool lands here, so data that does not override setMarked is read-only.
   */
  public void setMarked(Object o, boolean value) {
    throw new UnsupportedOperationException("read-only data");
  }
}
