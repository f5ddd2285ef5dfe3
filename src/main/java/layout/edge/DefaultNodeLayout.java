package layout.edge;

/**
 * A node layout held in its own fields; a node is 30 x 30 at the origin by default.
 */
public class DefaultNodeLayout implements NodeLayout {
  /**
   * Width and height start at 30, and the corner at (0, 0).
   */
  public double x, y, width = 30, height = 30;

  public DefaultNodeLayout() {
  }

  /**
   * Copies the four values, so later changes to nl do not reach this layout.
   */
  public DefaultNodeLayout(NodeLayout nl) {
    x = nl.getX();
    y = nl.getY();
    width = nl.getWidth();
    height = nl.getHeight();
  }

  public double getX() { return x; }
  public double getY() { return y; }
  public double getWidth() { return width; }
  public double getHeight() { return height; }

  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public void setSize(double width, double height) {
    this.width = width;
    this.height = height;
  }
}
