package app.edit.edge;

import javax.swing.event.ChangeListener;

/**
 * A part of an element that the mouse drags: it accepts a press, follows the drags and ends
 * with the release; listeners are told of each change.
 */
public interface Handle {
  boolean isActive();
  boolean isDraggable();
  boolean accepts(MapMouseEvent e);
  /**
   * Starts a drag, which should only happen after accepts has returned true for the press.
   */
  void initialize();
  void drag(MapMouseEvent e);
  void release();
  void addChangeListener(ChangeListener l);
  void removeChangeListener(ChangeListener l);
}
