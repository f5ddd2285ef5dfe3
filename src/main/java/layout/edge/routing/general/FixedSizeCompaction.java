package layout.edge.routing.general;

import graph.layout.orthogonal.LayoutConfig;

/**
 * The compaction settings of the fixed-size layout styles.
 */
public class FixedSizeCompaction extends LayoutConfig {
  private short compactionMode;

  public void setCompactionMode(short compactionMode) {
    this.compactionMode = compactionMode;
  }
}
