/*
 * An immutable width and height pair; toString writes a width of 3 and a height of 4 as "3.0 x
 * 4.0".
 */
package layout.geom;

/**
 * A size: width and height.
 */
public class Point2 {
  private final double width;
  private final double height;

  public Point2(double width, double height) {
    this.width = width;
    this.height = height;
  }

  public double getWidth() { return width; }
  public double getHeight() { return height; }

  public String toString() {
    return width + " x " + height;
  }
}
