package graphlib.layout.routing.edges;

/** The cost settings of a timed routing run: passes, the side mode and the edge spacing. */
public class CostSettings {
  private int passCount;
  private short sideMode;
  private int edgeSpacing;

  /**
   * Each setter replaces the value. The fields hold 0 until they are set.
   */
  public void setPassCount(int passCount) { this.passCount = passCount; }
  public void setSideMode(short sideMode) { this.sideMode = sideMode; }
  public void setEdgeSpacing(int edgeSpacing) { this.edgeSpacing = edgeSpacing; }
}
