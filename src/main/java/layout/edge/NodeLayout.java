package layout.edge;

/**
 * The layout of a node: upper left corner and size.
 */
public interface NodeLayout {
  double getX();
  double getY();
  double getWidth();
  double getHeight();
  void setLocation(double x, double y);
  void setSize(double width, double height);

  /**
   * Short names for the getters; they return the same values.
   */
  default double x() { return getX(); }
  default double y() { return getY(); }
  default double width() { return getWidth(); }
  default double height() { return getHeight(); }
}
