package graph.layout.orthogonal;

/**
 * The settings of one orthogonal layout run.
 */
public class LayoutConfig extends layout.edge.routing.pipeline.CompactionStage {
  /** The key of a node data provider that gives a node's minimum spacing. */
  public static final Object PROVIDER_KEY = "graph.layout.orthogonal.LayoutConfig.PROVIDER_KEY";
  private app.compaction.RectangleCompaction rectangleCompaction;
  /**
   * Enabled by default, but nothing is returned until a refinement is set.
   */
  private boolean rectangleCompactionEnabled = true;

  public void setRectangleCompaction(app.compaction.RectangleCompaction rectangleCompaction) {
    this.rectangleCompaction = rectangleCompaction;
  }

  public void setRectangleCompactionEnabled(boolean enabled) {
    this.rectangleCompactionEnabled = enabled;
  }

  /** The rectangular refinement to compact with; null if it is off or none is set. */
  public app.compaction.RectangleCompaction getRectangleCompaction() {
    // This returns null while disabled, even when a refinement is set. Enabling again brings the
    // stored one back.
    return rectangleCompactionEnabled ? rectangleCompaction : null;
  }

  private boolean compact;
  /**
   * The defaults are a grid of 25 and a minimum spacing of 3.
   */
  private int gridSize = 25;
  private short nodeStyle;
  private short labelStyle;
  private int minSpacing = 3;

  public boolean isCompact() {
    return compact;
  }

  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  public int getGridSize() {
    return gridSize;
  }

  public void setGridSize(int gridSize) {
    this.gridSize = gridSize;
  }

  public short getNodeStyle() {
    return nodeStyle;
  }

  public void setNodeStyle(short nodeStyle) {
    this.nodeStyle = nodeStyle;
  }

  public short getLabelStyle() {
    return labelStyle;
  }

  public void setLabelStyle(short labelStyle) {
    this.labelStyle = labelStyle;
  }

  public int getMinSpacing() {
    return minSpacing;
  }

  public void setMinSpacing(int minSpacing) {
    this.minSpacing = minSpacing;
  }
}
