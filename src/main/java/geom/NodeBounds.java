package geom;

/**
 * An axis-parallel rectangle: upper left corner, width and height.
 */
public class NodeBounds {
  public double x;
  public double y;
  public double width;
  public double height;

  public NodeBounds(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public double getX() { return x; }
  public double getY() { return y; }
  public double getWidth() { return width; }
  public double getHeight() { return height; }

  /** Whether (px, py) lies inside or on the border. */
  public boolean hitTest(double px, double py) {
    // Borders count as inside. With a negative width or height, no point is inside.
    return px >= x && px <= x + width && py >= y && py <= y + height;
  }

  /** Whether the box of l lies inside or on the border. */
  public boolean contains(layout.edge.NodeLayout l) {
    // Checks only the upper left and lower right corners. For an axis-parallel box of non-negative
    // size, these two suffice.
    return hitTest(l.getX(), l.getY()) && hitTest(l.getX() + l.getWidth(), l.getY() + l.getHeight());
  }

  public String toString() {
    return "[" + x + ", " + y + ", " + width + " x " + height + "]";
  }
}
