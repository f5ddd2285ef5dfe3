package graph.base;

/**
 * Data keyed by an object (a node, an edge or any key): the data provider of the graph
 * library. The getters come in groups of names that the callers use for the same read; an
 * implementation overrides one name of a group and the others reach it. The setters make a
 * provider also an acceptor where the implementation supports writing.
 */
public interface ArcCosts {
  // object value
  default Object get(Object key) { return getObject(key); }
  /**
   * Each group of getters is a cycle of calls. An implementation must override at least one name
   * of every group it is read through, or a read recurses until the stack overflows.
   */
  default Object getObject(Object key) { return getValue(key); }
  default Object getValue(Object key) { return D(key); }
  default Object D(Object key) { return get(key); }

  // int value
  default int getInt(Object key) { return getCost(key); }
  default int getCost(Object key) { return getOrder(key); }
  default int getOrder(Object key) { return A(key); }
  default int A(Object key) { return getInt(key); }

  // double value
  default double getDouble(Object key) { return getWeight(key); }
  default double getWeight(Object key) { return getDouble(key); }
  /**
   * C reaches getDouble, but getDouble never reaches C, so overriding only C leaves getDouble and
   * getWeight unserved.
   */
  default double C(Object key) { return getDouble(key); }

  // boolean value
  default boolean getBool(Object key) { return getBoolean(key); }
  default boolean getBoolean(Object key) { return matches(key); }
  default boolean matches(Object key) { return contains(key); }
  default boolean contains(Object key) { return getBool(key); }
  default boolean isMarked(Object key) { return getBool(key); }
  default boolean hasBend(Object key) { return getBool(key); }

  // writing
  default void set(Object key, Object value) { throw new UnsupportedOperationException("read-only data"); }
  /**
   * The typed writers box the value and go through set, so overriding set alone serves every
   * write. Without it, every write throws UnsupportedOperationException.
   */
  default void setInt(Object key, int value) { set(key, Integer.valueOf(value)); }
  default void setDouble(Object key, double value) { set(key, Double.valueOf(value)); }
  default void setBool(Object key, boolean value) { set(key, Boolean.valueOf(value)); }
  default void put(Object key, Object value) { set(key, value); }
  default void setObject(Object key, Object value) { set(key, value); }
  default void A(Object key, Object value) { set(key, value); }
  default Object getOrNull(Object key) { return get(key); }
  default boolean B(Object key) { return getBool(key); }
}
