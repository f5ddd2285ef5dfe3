package app.layout.orthogonal;

import java.util.List;

/**
 * A cursor over the faces of a {@link GraphMap}, taken as a snapshot.
 */
public class ComponentCursor {
  private final Face[] faces;
  private int pos;

  ComponentCursor(List<Face> faces) {
    // A copy: faces added or dropped later do not show here.
    this.faces = faces.toArray(new Face[0]);
  }

  public boolean ok() { return pos >= 0 && pos < faces.length; }
  public boolean hasNext() { return ok(); }
  public boolean isValid() { return ok(); }
  /**
   * Stops at the end, where ok() is false and face() gives null.
   */
  public void next() { if (pos < faces.length) pos++; }
  public void toFirst() { pos = 0; }
  public int size() { return faces.length; }
  public Face face() { return ok() ? faces[pos] : null; }
  public Face current() { return face(); }
}
