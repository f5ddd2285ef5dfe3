package app.compaction;

import graphkit.layout.ortho.shape.ShapeGraph;

/**
 * Refines a compacted drawing: adds the separations that the faces force between the segments
 * of the two directions ({@link DependencyGraphBuilder}) and compacts again the layers chosen by
 * the refine level: {@link TimedSolver#SIDE_LEFT}, {@link TimedSolver#SIDE_RIGHT},
 * {@link TimedSolver#MODE_BOTH} or none ({@link TimedSolver#MODE_NONE}).
 */
public class Refiner implements Compactor {
  private int refineLevel = TimedSolver.MODE_BOTH;

  public void setRefineLevel(int level) {
    this.refineLevel = level;
  }

  public void compact(ShapeGraph graph, SegmentList first, SegmentList second) {
    DependencyGraphBuilder builder = new DependencyGraphBuilder(first, second);
    builder.setModel(graph);
    // Both lists receive their separations before either layer is compacted.
    builder.computeDependencies();

    SimplexCompaction lp = new SimplexCompaction();
    lp.setSkipPreprocess(true);
    // SIDE_LEFT compacts only the first list and SIDE_RIGHT only the second; MODE_NONE, or any
    // other level, compacts neither.
    if (refineLevel == TimedSolver.SIDE_LEFT || refineLevel == TimedSolver.MODE_BOTH) {
      lp.compactLayer(first);
    }
    if (refineLevel == TimedSolver.SIDE_RIGHT || refineLevel == TimedSolver.MODE_BOTH) {
      lp.compactLayer(second);
    }
  }
}
