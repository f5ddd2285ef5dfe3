/*
 * Wraps a caller's array as a node or edge map that reads and writes slot index() of the key's
 * node or edge. Every array factory method returns the same ArrayMap, typed as Embedding or
 * EdgeMap. Its typed getters and setters take a direct path when the array kind matches and
 * otherwise convert through boxed values in get and set. Two providers do not use arrays: constant
 * answers every key with one value, and the no-argument createEdgeMap keeps its values in a hash
 * map.
 */
package graph.util;

import graph.base.Edge;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Node;

/**
 * Node and edge maps over arrays indexed by node or edge index. Reads and writes go to the
 * array that was given, so the caller sees the values there.
 */
public final class ArrayFactory {
  private ArrayFactory() {
  }

  /**
   * Any key that is not a Node is cast to Edge, so other key types throw ClassCastException; the
   * index must lie inside the wrapped array.
   */
  private static int index(Object key) {
    return key instanceof Node ? ((Node) key).index() : ((Edge) key).index();
  }

  /** A map over an array of any kind (double[], int[], boolean[] or Object[]). */
  private static final class ArrayMap implements Embedding, EdgeMap {
    private final Object array;

    ArrayMap(Object array) {
      this.array = array;
    }

    public Object get(Object key) {
      return java.lang.reflect.Array.get(array, index(key));
    }

    /**
     * Converts the boxed value to the array's kind: a Number goes into a double[] or int[] (2.7
     * stored into an int[] becomes 2 through intValue), and a Boolean goes into a boolean[]; any
     * other array is treated as Object[].
     */
    public void set(Object key, Object value) {
      int i = index(key);
      if (array instanceof double[]) ((double[]) array)[i] = ((Number) value).doubleValue();
      else if (array instanceof int[]) ((int[]) array)[i] = ((Number) value).intValue();
      else if (array instanceof boolean[]) ((boolean[]) array)[i] = ((Boolean) value).booleanValue();
      else ((Object[]) array)[i] = value;
    }

    /**
     * Other array kinds go through the boxed get, so an int[] slot holding 3 reads as 3.0, while a
     * boolean or non-Number slot reads as 0.0.
     */
    public double getDouble(Object key) {
      if (array instanceof double[]) return ((double[]) array)[index(key)];
      Object v = get(key);
      return v instanceof Number ? ((Number) v).doubleValue() : 0.0;
    }

    public int getInt(Object key) {
      if (array instanceof int[]) return ((int[]) array)[index(key)];
      Object v = get(key);
      return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    /**
     * Only a stored Boolean true reads as true; numeric arrays always read false here.
     */
    public boolean getBool(Object key) {
      if (array instanceof boolean[]) return ((boolean[]) array)[index(key)];
      Object v = get(key);
      return v instanceof Boolean && ((Boolean) v).booleanValue();
    }

    public void setDouble(Object key, double v) {
      if (array instanceof double[]) ((double[]) array)[index(key)] = v;
      else set(key, Double.valueOf(v));
    }

    /**
     * An int written into a double[] is widened and stored directly instead of being boxed.
     */
    public void setInt(Object key, int v) {
      if (array instanceof int[]) ((int[]) array)[index(key)] = v;
      else if (array instanceof double[]) ((double[]) array)[index(key)] = v;
      else set(key, Integer.valueOf(v));
    }

    public void setBool(Object key, boolean v) {
      if (array instanceof boolean[]) ((boolean[]) array)[index(key)] = v;
      else set(key, Boolean.valueOf(v));
    }
  }

  public static Embedding createDoubleNodeMap(double[] a) { return new ArrayMap(a); }
  public static Embedding createIntNodeMap(int[] a) { return new ArrayMap(a); }
  public static Embedding createBooleanNodeMap(boolean[] a) { return new ArrayMap(a); }
  public static Embedding createNodeEmbedding(boolean[] a) { return new ArrayMap(a); }
  public static Embedding createObjectNodeMap(Object[] a) { return new ArrayMap(a); }
  public static Embedding createNodeMap(double[] a) { return new ArrayMap(a); }
  public static Embedding createNodeMap(Object[] a) { return new ArrayMap(a); }
  public static Embedding createNodeEmbedding(int[] a) { return new ArrayMap(a); }
  public static Embedding wrap(int[] a) { return new ArrayMap(a); }
  public static Embedding wrap(Object[] a) { return new ArrayMap(a); }
  public static EdgeMap createDoubleEdgeMap(double[] a) { return new ArrayMap(a); }
  public static EdgeMap createEdgeMap(double[] a) { return new ArrayMap(a); }
  public static EdgeMap createEdgeMap(boolean[] a) { return new ArrayMap(a); }
  public static EdgeMap createEdgeMap(int[] a) { return new ArrayMap(a); }
  /** A data provider that gives the same value for every key. */
  public static graph.base.ArcCosts constant(final Object value) {
    return new graph.base.ArcCosts() {
      public Object get(Object key) { return value; }
      public int getInt(Object key) { return ((Number) value).intValue(); }
      public double getDouble(Object key) { return ((Number) value).doubleValue(); }
      public boolean getBool(Object key) { return Boolean.TRUE.equals(value); }
    };
  }
  /** An edge map of its own, not tied to an array or a graph: values by edge in a hash map. */
  public static EdgeMap createEdgeMap() {
    return new EdgeMap() {
      // Keys are edges matched by equals and hashCode; an unset key reads as null, 0, 0.0 or
      // false.
      private final java.util.Map<Object, Object> values = new java.util.HashMap<>();
      public Object get(Object key) { return values.get(key); }
      public void set(Object key, Object value) { values.put(key, value); }
      public int getInt(Object key) { Object v = get(key); return v instanceof Number ? ((Number) v).intValue() : 0; }
      public double getDouble(Object key) { Object v = get(key); return v instanceof Number ? ((Number) v).doubleValue() : 0.0; }
      public boolean getBool(Object key) { Object v = get(key); return v instanceof Boolean && ((Boolean) v).booleanValue(); }
    };
  }
}
