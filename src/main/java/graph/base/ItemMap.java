package graph.base;

import java.util.Arrays;

/**
 * The storage of the node and edge maps that a graph creates: values by the slot of a node or
 * edge, growing as the graph grows. Typed reads convert what is stored: a number for int and
 * double, a Boolean for boolean; nothing stored reads as null, 0 and false.
 */
class ItemMap implements Embedding, EdgeMap {
  private Object[] values = new Object[16];

  private static int slot(Object key) {
    // A key that is neither a Node nor an Edge fails here.
    return key instanceof Node ? ((Node) key).slot : ((Edge) key).slot;
  }

  public Object get(Object key) {
    int s = slot(key);
    // Reading past the capacity gives null and does not grow the array.
    return s < values.length ? values[s] : null;
  }

  public void set(Object key, Object value) {
    int s = slot(key);
    if (s >= values.length) {
      // Doubles, or grows to s + 1 where that is more: length 16 and slot 40 give 41, slot 20
      // gives 32.
      values = Arrays.copyOf(values, Math.max(s + 1, values.length * 2));
    }
    values[s] = value;
  }

  public int getInt(Object key) {
    Object v = get(key);
    return v instanceof Number ? ((Number) v).intValue() : 0;
  }

  public double getDouble(Object key) {
    Object v = get(key);
    return v instanceof Number ? ((Number) v).doubleValue() : 0.0;
  }

  public boolean getBool(Object key) {
    Object v = get(key);
    return v instanceof Boolean && ((Boolean) v).booleanValue();
  }

  void clear() {
    // Keeps the capacity.
    Arrays.fill(values, null);
  }
}
