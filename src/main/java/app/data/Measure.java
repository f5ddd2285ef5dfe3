package app.data;

import graph.base.ArcCosts;

/**
 * A data provider whose value for an item is computed by {@link #measure}.
 */
public abstract class Measure implements ArcCosts {
  public abstract Object measure(Object item);

  /**
   * The value is computed on every lookup; nothing is cached.
   */
  public Object get(Object item) { return measure(item); }
}
