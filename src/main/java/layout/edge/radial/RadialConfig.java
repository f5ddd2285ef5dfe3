package layout.edge.radial;

import graph.layout.radial.RadialBase;

/**
 * The settings of a {@link RadialStage}: its mode and the radial placer they give.
 */
public class RadialConfig {
  /** Children are placed in edge order. */
  public static final byte STANDARD_MODE = 0;
  /** Children are placed by the angle under which they lie. */
  public static final byte SORTED_MODE = 1;

  private byte mode = STANDARD_MODE;
  private RadialBase placer;

  public void setMode(byte mode) {
    this.mode = mode;
  }

  /** Creates the placer for the mode set. */
  public void initialize() {
    placer = new RadialBase();
    // Only SORTED_MODE sorts by angle; every other mode value gives edge order.
    placer.setSortByAngle(mode == SORTED_MODE);
  }

  RadialBase getPlacer() {
    // The placer is created once, so a mode set after it exists takes effect only when
    // initialize() is called again.
    if (placer == null) initialize();
    return placer;
  }
}
