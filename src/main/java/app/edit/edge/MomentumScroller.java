package app.edit.edge;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

/**
 * Keeps a view scrolling after a pan: each timer tick moves the view centre by a tenth of the
 * speed (world units), until {@link #stop}. The caller sets the speed from the pointer's distance
 * to the point (x, y) where scrolling started.
 */
public class MomentumScroller implements ActionListener {
  private final Diagram view;
  private double speedX, speedY;
  private boolean running;

  /**
   * The start point x, y is not stored; only the view is kept.
   */
  public MomentumScroller(Diagram view, double x, double y) {
    this.view = view;
  }

  public void start() { running = true; }
  public void stop() { running = false; }

  public void setSpeed(double dx, double dy) {
    speedX = dx;
    speedY = dy;
  }

  public void actionPerformed(ActionEvent e) {
    // Idle ticks, stopped or at zero speed, leave the view untouched.
    if (!running || (speedX == 0 && speedY == 0)) return;
    Point2D c = view.getCenter();
    // A tenth of the speed per tick: a speed of (20, -5) moves the centre by (2, -0.5) on each
    // tick.
    view.setCenter(c.getX() + speedX / 10, c.getY() + speedY / 10);
  }
}
