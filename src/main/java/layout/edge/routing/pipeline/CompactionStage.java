package layout.edge.routing.pipeline;

/**
 * The settings of the compaction phase of a {@link LayoutPipeline}: how the grid is scaled, how
 * paths are drawn and which port model the nodes follow (2 restricted, 3 free).
 */
public abstract class CompactionStage {
  private short scaleMode;
  private short pathMode;
  /**
   * Defaults to 2; the setter takes any int and does not check it against 2 or 3.
   */
  private int portModel = 2;

  public void setScaleMode(short scaleMode) {
    this.scaleMode = scaleMode;
  }

  public void setPathMode(short pathMode) {
    this.pathMode = pathMode;
  }

  public void setPortModel(int portModel) {
    this.portModel = portModel;
  }
}
