package app.edit.edge;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * Collects the paths of the items painted in a window (an overlay of the renderer): the paths
 * added and the window they were collected for.
 */
public class Region {
  private final GeneralPath area = new GeneralPath();
  private final Rectangle2D.Double bounds = new Rectangle2D.Double();
  private int size;

  public void clear() {
    // The window bounds stay and only the paths are dropped.
    area.reset();
    size = 0;
  }

  /** The window, from (x1, y1) to (x2, y2). */
  public void setBounds(double x1, double y1, double x2, double y2) {
    // The corners may come in any order, because the frame is normalized.
    bounds.setFrameFromDiagonal(x1, y1, x2, y2);
  }

  public Rectangle2D getBounds() { return bounds; }

  /** The number of paths added. */
  public int size() { return size; }

  public void addPath(PathIterator it) {
    // With connect false, each path stays its own subpath and is not joined to the previous one.
    area.append(it, false);
    size++;
  }

  public GeneralPath getPath() { return area; }
}
