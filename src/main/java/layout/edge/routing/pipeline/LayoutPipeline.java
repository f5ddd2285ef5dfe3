package layout.edge.routing.pipeline;

import app.layout.orthogonal.DefaultPortRouter;
import app.layout.orthogonal.GraphMap;
import app.layout.orthogonal.PortRouter;
import graph.base.Edge;
import graph.base.ItemList;
import graph.base.Node;
import graph.layout.orthogonal.ForwardCompactor;
import graph.layout.orthogonal.LayoutConfig;
import graph.layout.orthogonal.RouterBase;
import graphkit.layout.ortho.shape.ShapeGraph;
import layout.edge.Graph;
import layout.edge.routing.base.LayoutStage;
import layout.geom.Point;
import layout.routing.shape.OptionTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phases of an orthogonal layout: the drawing of the input gives the planar map (the
 * darts round a node in counterclockwise order of their directions, every crossing of two straight
 * edges a dummy node); the compactor stage ({@link RouterBase}) computes the orthogonal shape
 * with the fewest bends and its grid coordinates; the grid is scaled so that the nodes keep
 * their minimum spacing, and the port router places the edge ends. Nodes of degree more than
 * four cannot be drawn by the plain bend network; the graph must be connected.
 */
public class LayoutPipeline {
  private int gridSize = 25;
  private PortRouter router;
  private LayoutStage compactor;
  private LayoutConfig config;
  private OptionTarget result;

  public void setGridSize(int gridSize) {
    this.gridSize = gridSize;
  }

  public void setRouter(PortRouter router) {
    this.router = router;
  }

  /** The stage that computes shape and coordinates; a {@link RouterBase}. */
  public void setCompactor(LayoutStage compactor) {
    this.compactor = compactor;
  }

  public void setConfig(LayoutConfig config) {
    this.config = config;
  }

  public OptionTarget getResult() {
    return result;
  }

  public void layout(Graph g) {
    PortRouter ports = router != null ? router : new DefaultPortRouter();
    LayoutConfig conf = config != null ? config : new LayoutConfig();
    RouterBase stage;
    if (compactor != null) {
      stage = (RouterBase) compactor;
    } else {
      stage = new RouterBase();
      stage.setStrategy(new ForwardCompactor());
    }

    // the planar map of the drawing
    graph.base.Graph work = new graph.base.Graph();
    Map<Node, Node> copies = new HashMap<>();
    Map<Node, Point> at = new HashMap<>();
    for (Node v : g.getNodeArray()) {
      Node w = work.createNode();
      copies.put(v, w);
      at.put(w, new Point(g.getCenterX(v), g.getCenterY(v)));
    }
    List<Edge> edges = new ArrayList<>();
    for (Edge e : g.getEdgeArray()) {
      if (!e.isSelfLoop()) edges.add(e);
    }
    Map<Edge, List<Edge>> pieces = planarize(edges, copies, at, work);
    GraphMap map = new GraphMap(work);
    for (Node w : work.getNodeArray()) {
      final Point p = at.get(w);
      w.sortOutEdges((a, b) -> Double.compare(direction(p, at.get(((Edge) b).target())),
          direction(p, at.get(((Edge) a).target()))));
    }
    map.update();
    ShapeGraph shape = new ShapeGraph(map);
    for (Node w : work.getNodeArray()) {
      if (!copies.containsValue(w)) shape.setNodeType(w, ShapeGraph.DUMMY);
    }
    stage.setContext(shape);
    stage.run();

    // grid points, turned so that the first edge leaves to the preferred side
    Map<Node, Point> grid = new HashMap<>();
    for (Node w : work.getNodeArray()) grid.put(w, stage.getPosition(w));
    Map<Edge, List<Point>> paths = new HashMap<>();
    for (Edge e : edges) {
      List<Point> path = new ArrayList<>();
      List<Edge> ps = pieces.get(e);
      for (int k = 0; k < ps.size(); k++) {
        path.addAll(stage.getBends(ps.get(k)));
        if (k + 1 < ps.size()) {
          Point x = grid.get(ps.get(k).target());
          path.add(new Point(x.x, x.y));
        }
      }
      paths.put(e, path);
    }
    int turns = 0;
    if (ports.getPreferredSide() >= 0 && !edges.isEmpty()) {
      turns = (ports.getPreferredSide() - shape.getSide(pieces.get(edges.get(0)).get(0)).ordinal() + 4) % 4;
    }
    List<Point> all = new ArrayList<>(grid.values());
    for (List<Point> path : paths.values()) all.addAll(path);
    for (Point p : all) {
      for (int k = 0; k < turns; k++) {
        double x = p.x;
        p.x = -p.y;
        p.y = x;
      }
    }
    double minX = 0, minY = 0, maxX = 0, maxY = 0;
    boolean first = true;
    for (Point p : all) {
      if (first || p.x < minX) minX = p.x;
      if (first || p.y < minY) minY = p.y;
      if (first || p.x > maxX) maxX = p.x;
      if (first || p.y > maxY) maxY = p.y;
      first = false;
    }

    // scale: one grid unit keeps the largest node apart from its neighbours
    double unit = conf.isCompact() ? 0 : gridSize;
    for (Node v : g.getNodeArray()) {
      unit = Math.max(unit, Math.max(g.getWidth(v), g.getHeight(v)) + conf.getMinSpacing());
    }
    for (Node v : g.getNodeArray()) {
      Point p = grid.get(copies.get(v));
      g.setCenter(v, (p.x - minX) * unit, (p.y - minY) * unit);
    }
    for (Edge e : edges) {
      ItemList points = new ItemList();
      for (Point p : paths.get(e)) points.add(new Point((p.x - minX) * unit, (p.y - minY) * unit));
      g.setPoints(e, points);
      Point afterSource = points.isEmpty() ? g.getPosition(e.target()) : (Point) points.first();
      Point beforeTarget = points.isEmpty() ? g.getPosition(e.source()) : (Point) points.last();
      ports.placePorts(g, e, afterSource, beforeTarget);
    }
    result = new OptionTarget(stage.getScore(), (int) (maxX - minX), (int) (maxY - minY));
  }

  /** The clockwise angle from north of the direction from p to q. */
  private static double direction(Point p, Point q) {
    return Math.atan2(q.x - p.x, p.y - q.y);
  }

  /**
   * Puts the edges into the work graph; where two straight edges cross, both run through a
   * common dummy node. Returns the pieces of every edge from source to target.
   */
  private static Map<Edge, List<Edge>> planarize(List<Edge> edges, Map<Node, Node> copies,
                                                 Map<Node, Point> at, graph.base.Graph work) {
    Map<Edge, List<Object[]>> crossings = new HashMap<>();
    for (Edge e : edges) crossings.put(e, new ArrayList<>());
    for (int i = 0; i < edges.size(); i++) {
      for (int j = i + 1; j < edges.size(); j++) {
        Edge e = edges.get(i), f = edges.get(j);
        if (e.source() == f.source() || e.source() == f.target()
            || e.target() == f.source() || e.target() == f.target()) continue;
        Point a = at.get(copies.get(e.source())), b = at.get(copies.get(e.target()));
        Point c = at.get(copies.get(f.source())), d = at.get(copies.get(f.target()));
        double den = (b.x - a.x) * (d.y - c.y) - (b.y - a.y) * (d.x - c.x);
        if (den == 0) continue;
        double t = ((c.x - a.x) * (d.y - c.y) - (c.y - a.y) * (d.x - c.x)) / den;
        double u = ((c.x - a.x) * (b.y - a.y) - (c.y - a.y) * (b.x - a.x)) / den;
        if (t <= 0 || t >= 1 || u <= 0 || u >= 1) continue;
        Node x = work.createNode();
        at.put(x, new Point(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y)));
        crossings.get(e).add(new Object[] {Double.valueOf(t), x});
        crossings.get(f).add(new Object[] {Double.valueOf(u), x});
      }
    }
    Map<Edge, List<Edge>> pieces = new HashMap<>();
    for (Edge e : edges) {
      List<Object[]> cs = crossings.get(e);
      cs.sort((p, q) -> Double.compare((Double) p[0], (Double) q[0]));
      List<Edge> path = new ArrayList<>();
      Node u = copies.get(e.source());
      for (Object[] c : cs) {
        path.add(work.createEdge(u, (Node) c[1]));
        u = (Node) c[1];
      }
      path.add(work.createEdge(u, copies.get(e.target())));
      pieces.put(e, path);
    }
    return pieces;
  }
}
