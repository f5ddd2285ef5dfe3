/*
 * Pans the view by dragging: a press records the inherited pointer position and shows a move
 * cursor, each drag shifts the view center by the pointer movement since the last event, and
 * release restores the default cursor.
 */
package app.edit.edge;

import java.awt.Cursor;
import java.awt.geom.Point2D;

/**
 * Mode for moving the diagram within the given view. 
 */
public class MoveTool extends AbstractEditMode {

  private int lastX;
  private int lastY;

  /**
   * @see AbstractEditMode#onPress(double, double)
   */
  public void onPress(double dx, double dy) {
    lastX = currentX;
    lastY = currentY;
    view.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
  }//onPress()


  /**
   * @see AbstractEditMode#onRelease(double, double)
   */
  public void onRelease(double dx, double dy) {
    view.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    reset();
  }//onRelease()


  public void onDrag(double dx, double dy) {
    
    double diffX = currentX - lastX;
    double diffY = currentY - lastY;
    
    
    Point2D viewCenter = view.getViewCenter();
    // Dividing by zoom turns screen movement into view units: a 20-pixel drag at zoom 2 moves the
    // center back by 10.
    view.setViewCenter(viewCenter.getX() - diffX/view.getZoom(),
        viewCenter.getY() - diffY/view.getZoom());
    view.repaint();
      
    // Without this, each drag would re-apply the whole movement since the press.
    lastX = currentX;
    lastY = currentY;
  }//onDrag()

}
