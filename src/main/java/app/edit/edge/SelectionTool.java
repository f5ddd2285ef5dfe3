package app.edit.edge;

import graph.base.Node;

import java.awt.event.MouseEvent;

/**
 * Selection gestures through child modes made per gesture: a press goes to a new press mode; once
 * a drag is accepted ({@link #acceptDrag}) the press and the drag go to a new drag mode (press on
 * a node) or rectangle mode (press on the background); a release without a drag ends the press
 * mode and goes, with its press, to a new release mode.
 */
public abstract class SelectionTool extends AbstractEditMode {
  /** Key of the edge data provider that marks the edges whose ports follow resized nodes. */
  public static final Object MARKER_KEY = "SelectionTool.MARKER_KEY";

  /** The node under the last press, or null. */
  protected Node hitNode;
  private MouseEvent pressEvent;
  private AbstractEditMode child;
  private boolean dragging;

  protected abstract AbstractEditMode createPressMode();
  protected abstract AbstractEditMode createDragMode();
  protected abstract AbstractEditMode createRectangleMode();
  protected abstract AbstractEditMode createReleaseMode();

  /** Whether the pointer moved more than 2 pixels from the press. */
  protected boolean acceptDrag(MouseEvent pressEvent, MouseEvent currentEvent) {
    // The threshold is strictly more than 2 pixels on either axis, so a jitter of 2 pixels stays a
    // click.
    return Math.abs(currentEvent.getX() - pressEvent.getX()) > 2
        || Math.abs(currentEvent.getY() - pressEvent.getY()) > 2;
  }

  private AbstractEditMode child(AbstractEditMode m) {
    m.setDiagram(view);
    return m;
  }

  public void mousePressed(MouseEvent e) {
    super.mousePressed(e);
    pressEvent = e;
    dragging = false;
    // The node under the press decides later between drag mode and rectangle mode.
    hitNode = getHitTest(toWorldX(e.getX()), toWorldY(e.getY())).getNodeHit();
    child = child(createPressMode());
    child.mousePressed(e);
  }

  public void mouseDragged(MouseEvent e) {
    super.mouseDragged(e);
    // With no press pending, drags are ignored.
    if (child == null) return;
    if (!dragging) {
      if (!acceptDrag(pressEvent, e)) return;
      dragging = true;
      // The new child gets the stored press replayed, so it starts from the press point and not
      // from the current drag point.
      child = child(hitNode != null ? createDragMode() : createRectangleMode());
      child.mousePressed(pressEvent);
    }
    child.mouseDragged(e);
  }

  public void mouseReleased(MouseEvent e) {
    super.mouseReleased(e);
    if (child == null) return;
    // The current child, the press mode or the drag mode, always gets the release.
    child.mouseReleased(e);
    if (!dragging) {
      // A click is replayed as press then release on a fresh release mode.
      AbstractEditMode click = child(createReleaseMode());
      click.mousePressed(pressEvent);
      click.mouseReleased(e);
    }
    // The gesture ends here, and further drags are ignored until the next press.
    child = null;
  }
}
