package graph.util;

/**
 * Node and edge data computed by a subclass, like {@link MarkerBase}, with the hook names
 * {@code measure} (int) and {@code isExcluded} (boolean) besides.
 */
public abstract class Measure extends MarkerBase {
  /**
   * measure comes first in the int chain, ahead of cost.
   */
  public int getInt(Object o) { return measure(o); }
  public int measure(Object o) { return cost(o); }

  public boolean getBool(Object o) { return isExcluded(o); }
  /**
   * isExcluded comes first in the boolean chain, ahead of accept.
   */
  public boolean isExcluded(Object o) { return accept(o); }
}
