package app.layout.orthogonal;

import app.layering.NodeColors;
import graph.base.Edge;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Graph;
import graph.base.ItemList;
import graph.base.Node;
import graph.layout.orthogonal.ForwardCompactor;
import graph.layout.orthogonal.KandinskyRouter;
import graph.util.Measure;
import layout.edge.routing.pipeline.LayoutPipeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compacts the drawing into grid coordinates through {@link KandinskyRouter} (its compaction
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
   * Does nothing unless enabled. Compacts the drawing that the layering left: its edges drawn
   * straight, every crossing a node, make a planar map in which each node lies in its lane's
   * cell (the edge that joins the start node to the grid is left out). A bend costs the length
   * of its edge, so the grid lines stay straight; the first row edge runs east. A grid unit is
   * the largest node plus the level (a level below 1 counts as 1), so nodes on different grid
   * points do not overlap.
   */
  public void compact(int level, EdgeSet edges) {
    // Quietly off when disabled or the graph has no coordinates.
    if (!enabled || !(context.getGraph() instanceof layout.edge.Graph)) return;
    layout.edge.Graph g = (layout.edge.Graph) context.getGraph();
    Graph work = new Graph();
    Map<Node, Node> copies = new HashMap<>();
    Map<Node, layout.geom.Point> at = new HashMap<>();
    // Fixed seed, so the nudged positions and the result repeat from run to run.
    java.util.Random random = new java.util.Random(0);
    for (Node v : g.getNodeArray()) {
      copies.put(v, work.createNode());
      at.put(copies.get(v), LayoutPipeline.nudged(g.getCenter(v), random));
    }
    List<Edge> drawn = new ArrayList<>();
    for (Edge e : g.getEdgeArray()) {
      // Drawn: forward edges whose ends A treats alike, both null or both not.
      if (!context.isReversed(e) && (layerAssignment == null
          || (layerAssignment.A(e.source()) == null) == (layerAssignment.A(e.target()) == null))) drawn.add(e);
    }
    Map<Edge, List<Edge>> pieces = LayoutPipeline.planarize(drawn, copies, at, work);
    GraphMap map = LayoutPipeline.planarMap(work, at);
    Map<Edge, Integer> costs = new HashMap<>();
    Edge first = null;
    for (Edge e : drawn) {
      for (Edge p : pieces.get(e)) {
        // Piece and reverse both cost the whole edge's length; edgeLengths must hold every drawn
        // edge.
        costs.put(p, edgeLengths.getInt(e));
        costs.put(map.getReverse(p), edgeLengths.getInt(e));
      }
      // Row start: first piece of the first level edge leaving a node A gives null for; null if
      // none.
      if (first == null && layerAssignment != null && layerAssignment.A(e.source()) == null
          && g.getCenterY(e.source()) == g.getCenterY(e.target())) first = pieces.get(e).get(0);
    }
    KandinskyRouter router = new KandinskyRouter();
    router.setContext(map);
    router.setFirstEdge(first);
    router.setCostFunction(new Measure() {
      @Override
      public int getCost(Object arc) {
        // Only pieces and their reverses have costs; another arc would unbox null.
        return costs.get(arc);
      }
    });
    router.setStrategy(new ForwardCompactor());
    router.route();
    double unit = 0;
    for (Node v : g.getNodeArray()) unit = Math.max(unit, Math.max(g.getWidth(v), g.getHeight(v)));
    // Largest node 40 by 30: level 0 gives unit 41, level 5 gives 45.
    unit += Math.max(1, level);
    for (Node v : g.getNodeArray()) g.setCenter(v, scaled(router.getPosition(copies.get(v)), unit));
    for (Edge e : drawn) {
      ItemList points = new ItemList();
      for (Edge p : pieces.get(e)) {
        // Each later piece adds its start, a crossing, before its bends; ends stay at node
        // centers.
        if (p != pieces.get(e).get(0)) points.add(scaled(router.getPosition(p.source()), unit));
        for (layout.geom.Point b : router.getBends(p)) points.add(scaled(b, unit));
      }
      g.setPoints(e, points);
    }
  }

  private static layout.geom.Point scaled(layout.geom.Point p, double unit) {
    // Grid point (2, 3) at unit 41 lands at (82, 123).
    return new layout.geom.Point(p.getX() * unit, p.getY() * unit);
  }
}
