package B.B;

import B.E.cA;
import app.edit.edge.Graph;
import layout.edge.Layouter;
import layout.edge.WrappingGraphMapper;

/**
 * Base of a layout module: a named job with an option set ({@link #I()}), run on a view graph by
 * {@link #start}. A run that throws leaves exit status 1.
 */
public abstract class J {
  private final String moduleName;
  private cA options;
  private Graph graph;
  private boolean bufferedMode;
  private boolean morphing;
  private int exitStatus;

  public J(String moduleName, String author, String description) {
    this.moduleName = moduleName;
  }

  public String getModuleName() {
    return moduleName;
  }

  /** The options of the module, made by {@link #I()} when first asked for. */
  public cA getOptionHandler() {
    // I() runs only on the first call; later calls return the same option set unless I() returned
    // null.
    if (options == null) options = I();
    return options;
  }

  /** Makes the default options of the module. */
  protected abstract cA I();

  /** The work of the module on {@link #F()}. */
  public abstract void mainrun();

  /** The graph the module runs on. */
  public Graph F() {
    return graph;
  }

  /** Layouts applied by {@link #A} run on a copy that is written back when done. */
  public void setBufferedMode(boolean buffered) {
    bufferedMode = buffered;
  }

  /** Whether a view may animate to the new layout; no view animates here, so it is only kept. */
  public void setMorphingEnabled(boolean morphing) {
    this.morphing = morphing;
  }

  public int getExitStatus() {
    return exitStatus;
  }

  /** Runs the module on graph. */
  public void start(Graph graph) {
    this.graph = graph;
    // Reset on each start, so a run after a failed one reports 0 again.
    exitStatus = 0;
    try {
      // Options are built before mainrun, so mainrun can read them; a RuntimeException from I()
      // also leaves exit status 1.
      getOptionHandler();
      mainrun();
    } catch (RuntimeException e) {
      // Only a RuntimeException is caught here; an Error still propagates to the caller.
      exitStatus = 1;
    }
  }

  /** Runs layouter on the graph, buffered if asked here or by the buffered mode. */
  protected void A(Layouter layouter, boolean buffered) {
    if (buffered || bufferedMode) {
      WrappingGraphMapper copy = new WrappingGraphMapper(graph);
      layouter.doLayout(copy);
      // Reached only if doLayout returns normally; a throwing layouter skips the write-back.
      copy.applyLayout();
    } else {
      layouter.doLayout(graph);
    }
  }
}
