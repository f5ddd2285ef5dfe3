package layout.edge;

/**
 * A place where a label may be dropped: a box and the model parameter that puts the label
 * there (its target).
 */
public class EdgeSegment {
  /**
   * All fields are final, so the box and its target never change after creation.
   */
  private final double x, y, width, height;
  /**
   * Any object a label model takes as parameter; the segment does not look into it.
   */
  private final Object target;

  public EdgeSegment(double x, double y, double width, double height, Object target) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.target = target;
  }

  public double getX() { return x; }
  public double getY() { return y; }
  public double getWidth() { return width; }
  public double getHeight() { return height; }
  public Object getTarget() { return target; }
}
