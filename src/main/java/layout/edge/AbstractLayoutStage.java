package layout.edge;

/**
 * A layout stage that keeps its core layouter.
 */
public abstract class AbstractLayoutStage implements LayoutStage {
  private Layouter coreLayouter;

  public AbstractLayoutStage() {
  }

  public AbstractLayoutStage(Layouter coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  public Layouter getCoreLayouter() { return coreLayouter; }
  public void setCoreLayouter(Layouter layouter) { coreLayouter = layouter; }

  /** Whether the core layouter, if there is one, can lay out graph. */
  protected boolean canLayoutCore(Graph graph) {
    // Without a core layouter a stage accepts any graph, and doCoreLayout does nothing.
    return coreLayouter == null || coreLayouter.canLayout(graph);
  }

  /** Runs the core layouter, if there is one. */
  protected void doCoreLayout(Graph graph) {
    if (coreLayouter != null) coreLayouter.doLayout(graph);
  }
}
