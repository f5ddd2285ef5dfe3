/*
 * Keeps one value per face, keyed by the Face object itself, so a face that GraphMap.update keeps
 * as the same object keeps its value; the int setters box their value, and the other names are
 * synonyms.
 */
package app.layout.orthogonal;

import java.util.HashMap;
import java.util.Map;

/**
 * Values by face, created by {@link GraphMap#createFaceMap()}. Nothing stored reads as null
 * and 0.
 */
public class FaceMap {
  private final Map<Face, Object> values = new HashMap<>();

  public Object get(Face f) { return values.get(f); }
  public Object getObject(Face f) { return get(f); }

  public int getRank(Face f) {
    Object v = values.get(f);
    // A stored value that is not a Number, such as Boolean.TRUE, also reads as 0; a Double 2.7
    // reads as 2.
    return v instanceof Number ? ((Number) v).intValue() : 0;
  }
  public int getInt(Face f) { return getRank(f); }

  public void set(Face f, Object v) { values.put(f, v); }
  public void set(Face f, int v) { values.put(f, Integer.valueOf(v)); }
  public void put(Face f, Object v) { set(f, v); }
  public void put(Face f, int v) { set(f, v); }
  public void setObject(Face f, Object v) { set(f, v); }
  public void setInt(Face f, int v) { set(f, v); }

  /**
   * GraphMap empties the map this way when it disposes the face map or itself.
   */
  void clear() { values.clear(); }
}
