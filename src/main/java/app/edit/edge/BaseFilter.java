package app.edit.edge;

import graph.base.Node;
import graph.base.NodeCursor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * Rectangle selection: a drag spans a rectangle (shown while dragging); the release selects the
 * nodes that {@link #containsNode} accepts for it.
 */
public class BaseFilter extends AbstractEditMode {
  private final Rectangle2D.Double band = new Rectangle2D.Double();
  private double startX, startY;
  private boolean dragging;

  private final Layer bandLayer = new Layer() {
    public void paint(Graphics2D g) {
      g.setColor(Color.gray);
      g.draw(band);
    }

    public Rectangle getBounds() { return band.getBounds(); }
  };

  public void startDrag(double x, double y) {
    startX = x;
    startY = y;
    band.setFrame(x, y, 0, 0);
    dragging = true;
    view.addLayer(bandLayer);
  }

  public void drag(double x, double y) {
    // A drag without a preceding startDrag is ignored, and so is its release.
    if (!dragging) return;
    // setFrameFromDiagonal orders the corners, so dragging up or left still gives a band with
    // nonnegative width and height.
    band.setFrameFromDiagonal(startX, startY, x, y);
    view.repaint();
  }

  public void endDrag(double x, double y) {
    if (!dragging) return;
    // The release point becomes the band's last corner before the band selects.
    drag(x, y);
    dragging = false;
    view.removeLayer(bandLayer);
    Graph g = getGraph();
    g.beginUpdate();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      // Only adds to the selection: nodes selected before the drag stay selected.
      if (containsNode(nc.node(), band)) g.setSelected(nc.node(), true);
    }
    g.endUpdate();
    finishMode();
  }

  /** Whether the rectangle selects node: by default when they overlap. */
  protected boolean containsNode(Node node, Rectangle2D rectangle) {
    return getGraph().getRealizer(node).overlaps(rectangle.getX(), rectangle.getY(), rectangle.getWidth(), rectangle.getHeight());
  }
}
