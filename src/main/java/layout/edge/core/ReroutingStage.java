package layout.edge.core;

import app.layout.orthogonal.GraphMap;
import graph.base.Edge;
import graph.base.EdgeMap;
import graphkit.layout.ortho.shape.ShapeGraph;
import layout.edge.Graph;
import layout.edge.routing.base.LayoutStage;
import layout.geom.Point;

/**
 * The routing step of a mixed orthogonal routing: marks in the edge map the edges whose drawn
 * route has a slanted segment; they are the ones to be routed anew. Disabled, it marks none.
 */
public class ReroutingStage implements LayoutStage {
  private ShapeGraph context;
  private EdgeMap edgeMap;
  private boolean enabled;
  private int marked;

  public void setContext(ShapeGraph context) {
    this.context = context;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setEdgeMap(EdgeMap edgeMap) {
    this.edgeMap = edgeMap;
  }

  /** The number of edges marked by the last run. */
  public int getScore() {
    return marked;
  }

  public void run() {
    // Reset so that the score counts only this run.
    marked = 0;
    GraphMap map = context.getGraphMap();
    Graph graph = (Graph) context.getGraph();
    for (Edge e : graph.getEdgeArray()) {
      // A reversed edge is skipped, and its map entry is left as it was.
      if (map.isReversed(e)) continue;
      boolean slanted = false;
      Point prev = null;
      for (Object o : graph.getPolyline(e).toArray()) {
        Point p = (Point) o;
        // A segment is slanted when both coordinates change, as from (0,0) to (5,5).
        if (prev != null && prev.x != p.x && prev.y != p.y) slanted = true;
        prev = p;
      }
      // Every other edge is written, false when disabled, which clears marks from earlier runs.
      edgeMap.setBool(e, enabled && slanted);
      if (enabled && slanted) marked++;
    }
  }
}
