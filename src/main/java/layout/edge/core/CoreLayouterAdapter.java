package layout.edge.core;

import layout.edge.AbstractLayoutStage;
import layout.edge.Graph;
import layout.edge.Layouter;

/**
 * Hands a core layouter to code that runs layout stages: runs the core where it can lay out the
 * graph.
 */
public class CoreLayouterAdapter extends AbstractLayoutStage {
  public CoreLayouterAdapter(Layouter core) {
    super(core);
  }

  public boolean canLayout(Graph graph) { return canLayoutCore(graph); }

  public void doLayout(Graph graph) {
    // Throws instead of doing nothing, so a caller that skipped canLayout learns that no layout
    // ran.
    if (!canLayoutCore(graph)) {
      throw new IllegalArgumentException("the core layouter cannot lay out this graph");
    }
    doCoreLayout(graph);
  }
}
