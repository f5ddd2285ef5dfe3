package graphlib.layout.orthogonal;

import layout.edge.orthogonal.PhaseTimer;

/** The size of the drawing of a layout run, and the times of its phases. */
public class LayoutResult extends PhaseTimer {
  private final int width;
  private final int height;

  /**
   * LayoutRun passes sizes already rounded up. The phase times go into the fields inherited from
   * PhaseTimer.
   */
  public LayoutResult(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getWidth() { return width; }
  public int getHeight() { return height; }
}
