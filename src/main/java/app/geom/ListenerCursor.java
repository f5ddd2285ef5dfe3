/*
 * Steps through an array of segments by index from the first; current is usable only while valid
 * returns true.
 */
package app.geom;

/**
 * A cursor over line segments.
 */
public class ListenerCursor {
  private final ListenerList[] segments;
  private int pos;

  public ListenerCursor(ListenerList[] segments) {
    this.segments = segments;
  }

  public boolean valid() { return pos < segments.length; }
  public ListenerList current() { return segments[pos]; }
  public void next() { pos++; }
}
