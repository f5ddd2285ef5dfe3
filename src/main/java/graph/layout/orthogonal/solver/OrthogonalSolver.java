package graph.layout.orthogonal.solver;

import app.layout.orthogonal.GraphMap;
import graph.base.Edge;
import graph.base.ItemList;
import graph.base.Node;
import graph.layout.orthogonal.ForwardCompactor;
import graph.layout.orthogonal.LayoutConfig;
import graph.layout.orthogonal.RouterBase;
import graphkit.layout.ortho.shape.ShapeGraph;
import layout.edge.Graph;
import layout.edge.routing.pipeline.LayoutPipeline;
import layout.geom.Point;

import java.util.List;

/**
 * Draws a layout graph orthogonally. With the embedding kept, the given planar map of the
 * graph is drawn as it is (its nodes, crossings included, get grid positions, its edges the
 * bends of the router); otherwise the {@link LayoutPipeline} embeds the drawing anew.
 */
public class OrthogonalSolver {
  private boolean keepEmbedding;
  private GraphMap map;
  private RouterBase router = new RouterBase();
  private LayoutConfig config = new LayoutConfig();

  public void setKeepEmbedding(boolean keepEmbedding) {
    this.keepEmbedding = keepEmbedding;
  }

  public void setGraphMap(GraphMap map) {
    this.map = map;
  }

  public void setRouter(RouterBase router) {
    this.router = router;
  }

  public void setConfig(LayoutConfig config) {
    this.config = config;
  }

  public void doLayout(Graph g) {
    // A default compaction is set so that run also produces coordinates, not just the shape.
    if (router.getStrategy() == null) {
      router.setStrategy(new ForwardCompactor());
    }
    // Without a map, the keep-embedding flag has nothing to keep, so the pipeline embeds the
    // graph.
    if (!keepEmbedding || map == null) {
      LayoutPipeline pipeline = new LayoutPipeline();
      pipeline.setGridSize(config.getGridSize());
      pipeline.setCompactor(router);
      pipeline.setConfig(config);
      pipeline.layout(g);
      return;
    }
    router.setContext(new ShapeGraph(map));
    router.run();
    // One grid step is at least the grid size and at least the largest node side plus the minimum
    // spacing. Grid 10, a 30x20 node and spacing 10 give a unit of 40.
    double unit = config.getGridSize();
    for (Node v : g.getNodeArray()) {
      unit = Math.max(unit, Math.max(g.getWidth(v), g.getHeight(v)) + config.getMinSpacing());
    }
    for (Node v : g.getNodeArray()) {
      Point p = router.getPosition(v);
      g.setCenter(v, p.x * unit, p.y * unit);
    }
    for (Edge e : g.getEdgeArray()) {
      List<Point> bends = router.getBends(e);
      // Bends exist only for edges that are non-reversed darts of the map; other edges keep their
      // points.
      if (bends == null) continue;
      ItemList points = new ItemList();
      for (Point p : bends) points.add(new Point(p.x * unit, p.y * unit));
      g.setPoints(e, points);
    }
  }
}
