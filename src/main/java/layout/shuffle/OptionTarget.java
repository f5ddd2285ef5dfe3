package layout.shuffle;

import layout.edge.Graph;
import layout.edge.Layouter;
import layout.edge.WrappingGraphMapper;
import layout.editor.OptionHandler;

/**
 * Base of a layout module: a named job with options, run on a graph by {@link #start}.
 */
public abstract class OptionTarget {
  private final String moduleName;
  private OptionHandler options;
  private Graph graph;

  public OptionTarget(String moduleName, String author, String description) {
    this.moduleName = moduleName;
  }

  public String getModuleName() { return moduleName; }

  /** The options of the module, made by {@link #createDefaultOptions()} when first asked for. */
  public OptionHandler getOptionHandler() {
    // The handler is made once per module and kept, so settings changed on it carry over to later
    // starts.
    if (options == null) options = createDefaultOptions();
    return options;
  }

  protected abstract OptionHandler createDefaultOptions();

  /** The work of the module on {@link #getGraph()}. */
  protected abstract void mainrun();

  public Graph getGraph() { return graph; }

  /** Runs the module on graph. */
  public void start(Graph graph) {
    // The graph stays set after the run, so getGraph returns the last graph started.
    this.graph = graph;
    // The options exist before mainrun, which may read them.
    getOptionHandler();
    mainrun();
  }

  /**
   * Runs layouter on the graph of the module; buffered, on a copy whose layout is written back
   * when the layouter is done, so a failing run leaves the graph untouched.
   */
  protected void applyLayouter(Layouter layouter, boolean buffered) {
    if (buffered) {
      WrappingGraphMapper copy = new WrappingGraphMapper(graph);
      layouter.doLayout(copy);
      // This is reached only if doLayout returns normally; otherwise the copy and its layout are
      // dropped.
      copy.applyLayout();
    } else {
      layouter.doLayout(graph);
    }
  }
}
