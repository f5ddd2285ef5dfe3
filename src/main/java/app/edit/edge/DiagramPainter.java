package app.edit.edge;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import javax.swing.JComponent;

/**
 * The canvas of a {@link Diagram}: fills its background and lets the view paint into it.
 */
public class DiagramPainter extends JComponent implements java.awt.dnd.Autoscroll {
  private static final java.awt.Insets AUTOSCROLL_INSETS = new java.awt.Insets(20, 20, 20, 20);

  protected final Diagram view;
  /**
   * A single transform is reused: every call returns this same object, so a caller that keeps it
   * sees later refreshes.
   */
  private final AffineTransform transform = new AffineTransform();

  public DiagramPainter(Diagram view) {
    this.view = view;
    setBackground(Color.white);
    setOpaque(true);
  }

  /** World to canvas pixels, as of the view's zoom and view point. */
  public AffineTransform refreshTransform() {
    transform.setToScale(view.getZoom(), view.getZoom());
    // Maps p to (p - view point) * zoom, like toViewX but unrounded.
    transform.translate(-view.getViewPoint2D().getX(), -view.getViewPoint2D().getY());
    return transform;
  }

  public int worldToViewX(double x) { return view.toViewX(x); }
  public int worldToViewY(double y) { return view.toViewY(y); }
  public int toViewX(double x) { return worldToViewX(x); }
  public int toViewY(double y) { return worldToViewY(y); }
  public double getZoom() { return view.getZoom(); }

  /** The band along the border where dragging scrolls the view. */
  public java.awt.Insets getAutoscrollInsets() { return AUTOSCROLL_INSETS; }

  /** Scrolls the view by the distance of p into the autoscroll band. */
  public void autoscroll(java.awt.Point p) {
    java.awt.Insets in = AUTOSCROLL_INSETS;
    // Distance into the band, signed. With width 500 and insets of 20, x = 490 gives 10 and x = 5
    // gives -15; moveBy divides by the zoom to get world units.
    int dx = p.x < in.left ? p.x - in.left : p.x > getWidth() - in.right ? p.x - (getWidth() - in.right) : 0;
    int dy = p.y < in.top ? p.y - in.top : p.y > getHeight() - in.bottom ? p.y - (getHeight() - in.bottom) : 0;
    view.moveBy(dx / view.getZoom(), dy / view.getZoom());
  }

  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g;
    g2.setColor(getBackground());
    // The component is opaque, so it fills every pixel before the view paints.
    g2.fillRect(0, 0, getWidth(), getHeight());
    view.paint(g2);
  }
}
