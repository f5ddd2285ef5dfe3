package layout.edge.orthogonal;

/**
 * The usual port stage: with optimized ports an edge ends on the side of its node it leaves
 * to, otherwise at the node's center.
 */
public class OrthogonalPortLayout extends PortStage {
  /**
   * -1, the default, means no limit on the ports of a side.
   */
  private int portLimit = -1;
  private boolean optimizePorts;
  /**
   * Bend minimization and compaction are on by default; optimized ports are off.
   */
  private boolean bendMinimized = true;
  private boolean compactionEnabled = true;

  /** The most ports on one side of a node; -1 for no limit. */
  public void setPortLimit(int portLimit) {
    this.portLimit = portLimit;
  }

  public void setOptimizePorts(boolean optimizePorts) {
    this.optimizePorts = optimizePorts;
  }

  public void setBendMinimized(boolean bendMinimized) {
    this.bendMinimized = bendMinimized;
  }

  public void setCompactionEnabled(boolean compactionEnabled) {
    this.compactionEnabled = compactionEnabled;
  }

  /**
   * Sides are used only with optimized ports; otherwise edges end at the node's center.
   */
  protected boolean isUseSides() {
    return optimizePorts;
  }
}
