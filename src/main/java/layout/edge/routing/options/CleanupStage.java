package layout.edge.routing.options;

import app.layout.orthogonal.GraphMap;
import graphkit.layout.ortho.shape.ShapeGraph;
import layout.edge.routing.base.LayoutStage;

/**
 * The last stage of a routing pipeline: takes the reverse darts of the planar map out of the
 * graph again and releases the map, leaving the graph with its own edges.
 */
public class CleanupStage implements LayoutStage {
  private ShapeGraph context;
  private int removed;

  public void setContext(ShapeGraph context) {
    this.context = context;
  }

  public void run() {
    GraphMap map = context.getGraphMap();
    // Counted before restoreGraph takes the reverse darts out, so the difference is the number of
    // darts removed.
    int before = map.getGraph().edgeCount();
    map.restoreGraph();
    map.dispose();
    removed = before - map.getGraph().edgeCount();
  }

  /** The number of darts taken out. */
  public int getScore() {
    return removed;
  }
}
