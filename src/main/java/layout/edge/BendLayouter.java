package layout.edge;

/**
 * Runs a layouter with the bends of the edges turned into nodes by a {@link BendConverter}, so
 * the bends take part in the layout and are moved with the nodes.
 */
public class BendLayouter implements Layouter {
  private final BendConverter converter;
  private final Layouter core;

  public BendLayouter(BendConverter converter, Layouter core) {
    this.converter = converter;
    this.core = core;
  }

  public boolean canLayout(Graph graph) { return core.canLayout(graph); }

  public void doLayout(Graph graph) {
    // The core is set again on every run, so the converter always lays out with this layouter's
    // core.
    converter.setCoreLayouter(core);
    converter.doLayout(graph);
  }
}
