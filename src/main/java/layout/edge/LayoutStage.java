package layout.edge;

/**
 * A layouter that works around a core layouter: it prepares the graph, runs the core and
 * finishes the result.
 */
public interface LayoutStage extends Layouter {
  Layouter getCoreLayouter();
  void setCoreLayouter(Layouter layouter);
}
