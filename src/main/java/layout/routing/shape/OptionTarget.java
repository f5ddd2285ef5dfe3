package layout.routing.shape;

/**
 * The result of an orthogonal layout run: its bends and its extent in grid units.
 */
public class OptionTarget {
  private final int bends;
  private final int width;
  private final int height;

  /**
   * The values are kept as given and never change.
   */
  public OptionTarget(int bends, int width, int height) {
    this.bends = bends;
    this.width = width;
    this.height = height;
  }

  public int getBendCount() {
    return bends;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public String toString() {
    // Example: "12x8 grid, 5 bends".
    return width + "x" + height + " grid, " + bends + " bends";
  }
}
