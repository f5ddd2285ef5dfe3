package app.layout.orthogonal;

import app.layering.NodeColors;
import graph.base.Edge;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.ItemList;
import graph.base.Node;
import graph.layout.orthogonal.ForwardCompactor;
import graph.layout.orthogonal.KandinskyRouter;

import java.util.List;

/**
 * Compacts the routed map into grid coordinates through {@link KandinskyRouter} (its compaction
 * hands on to app.compaction's TimedSolver) and moves the nodes and bends of the layout graph
 * there, one grid unit per level.
 */
public class CompactionPass {
  private final GraphMap context;
  private boolean enabled;
  private NodeColors layerAssignment;
  private EdgeMap edgeLengths;
  private boolean keepOrder;

  public CompactionPass(GraphMap context) {
    this.context = context;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setLayerAssignment(NodeColors layerAssignment) {
    this.layerAssignment = layerAssignment;
  }

  public void setEdgeLengths(EdgeMap edgeLengths) {
    this.edgeLengths = edgeLengths;
  }

  public void setKeepOrder(boolean keepOrder) {
    this.keepOrder = keepOrder;
  }

  /**
   * Does nothing unless enabled. A grid unit is the largest node plus the level (a level below 1
   * counts as 1), so nodes on different grid points do not overlap.
   */
  public void compact(int level, EdgeSet edges) {
    if (!enabled || !(context.getGraph() instanceof layout.edge.Graph)) return;
    layout.edge.Graph g = (layout.edge.Graph) context.getGraph();
    KandinskyRouter router = new KandinskyRouter();
    router.setContext(context);
    router.setStrategy(new ForwardCompactor());
    router.route();
    double unit = 0;
    for (Node v : g.getNodeArray()) unit = Math.max(unit, Math.max(g.getWidth(v), g.getHeight(v)));
    unit += Math.max(1, level);
    for (Node v : g.getNodeArray()) {
      layout.geom.Point p = router.getPosition(v);
      if (p != null) g.setCenter(v, p.getX() * unit, p.getY() * unit);
    }
    for (Edge e : g.getEdgeArray()) {
      List<layout.geom.Point> bends = router.getBends(e);
      if (bends == null) continue;
      ItemList points = new ItemList();
      for (layout.geom.Point b : bends) points.add(new layout.geom.Point(b.getX() * unit, b.getY() * unit));
      g.setPoints(e, points);
    }
  }
}
