package layout.edge;

/**
 * A layouter whose run may be wrapped by a layout stage. {@link #layout(Graph)} computes the
 * layout on a mirror of the graph and hands it back as a {@link LayoutResult}, leaving the graph
 * as it is (for instance to animate the change).
 */
public abstract class StagedLayouter implements Layouter {
  private LayoutStage layoutStage;
  private boolean preprocessingEnabled = true;
  private boolean postprocessingEnabled = true;

  public void setPreprocessingEnabled(boolean enabled) { preprocessingEnabled = enabled; }

  public void setPostprocessingEnabled(boolean enabled) { postprocessingEnabled = enabled; }

  /** The stage that wraps the run, or null. */
  public LayoutStage getLayoutStage() { return layoutStage; }

  public void setLayoutStage(LayoutStage stage) { layoutStage = stage; }

  /** Lays out a mirror of graph (through the stage, if there is one) and returns its layout. */
  public LayoutResult layout(Graph graph) {
    // Only the mirror is laid out; graph keeps its layout.
    WrappingGraphMapper mirror = new WrappingGraphMapper(graph);
    if (layoutStage != null) {
      // Each call installs a fresh core that replaces any core set on the stage before.
      layoutStage.setCoreLayouter(new Layouter() {
        // Calls doLayout, not layout, so the core neither makes a new mirror nor passes through
        // the stage again.
        public void doLayout(Graph g) { StagedLayouter.this.doLayout(g); }
      });
      layoutStage.doLayout(mirror);
    } else {
      doLayout(mirror);
    }
    return mirror.createAdapter();
  }
}
