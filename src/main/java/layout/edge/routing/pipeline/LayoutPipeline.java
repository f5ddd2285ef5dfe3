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
import graphlib.layout.orthogonal.LayoutRun;
import graphlib.layout.routing.edges.CostSettings;
import graphlib.layout.routing.edges.LabelStage;
import app.connector.ConnectorOptimizer;
import layout.edge.AbstractLayouter;
import layout.edge.Graph;
import layout.edge.radial.RadialStage;
import layout.edge.routing.orthogonal.EmbeddingRouter;
import layout.edge.routing.orthogonal.PlanarizationStage;
import graph.base.ArcCosts;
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
 * their minimum spacing, and the port router places the edge ends.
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

  private int nodeSpacing;
  private double edgeDistance;

  /** The least space between two nodes, above that of the nodes' spacing provider. */
  public void setNodeSpacing(int nodeSpacing) {
    this.nodeSpacing = nodeSpacing;
  }

  /** The least distance between two edges running side by side. */
  public void setEdgeDistance(double edgeDistance) {
    this.edgeDistance = edgeDistance;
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

  /**
   * Lays out every connected component of g alone and places them clear of each other; the
   * result counts the bends of all, and their grids side by side.
   */
  public void layout(Graph g) {
    // layoutConnected adds each component to the previous result, so a new layout has to start
    // from null.
    result = null;
    AbstractLayouter.layoutComponents(g, this::layoutConnected);
  }

  private void layoutConnected(Graph g) {
    // Runs before positions are read, so the planar map follows the drawing that the pre stage
    // leaves behind.
    if (preStage != null && preStageEnabled) preStage.apply(g);
    PortRouter ports = router != null ? router : new DefaultPortRouter();
    LayoutConfig conf = config != null ? config : new LayoutConfig();
    RouterBase stage;
    if (compactor != null) {
      // The compactor must be a RouterBase; any other LayoutStage fails this cast.
      stage = (RouterBase) compactor;
    } else {
      stage = new RouterBase();
      stage.setStrategy(new ForwardCompactor());
    }

    // the planar map of the drawing
    graph.base.Graph work = new graph.base.Graph();
    // Maps each input node to its copy in the work graph; crossing nodes have no entry here.
    Map<Node, Node> copies = new HashMap<>();
    Map<Node, Point> at = new HashMap<>();
    // A fixed seed gives the same nudges on every run, so the same drawing yields the same planar
    // map.
    java.util.Random random = new java.util.Random(0);
    for (Node v : g.getNodeArray()) {
      Node w = work.createNode();
      copies.put(v, w);
      at.put(w, nudged(g.getPosition(v), random));
    }
    List<Edge> edges = new ArrayList<>();
    for (Edge e : g.getEdgeArray()) {
      // Self loops neither cross nor get pieces or paths; the loop below leaves them untouched.
      if (!e.isSelfLoop()) edges.add(e);
    }
    // a lone node has no shape to route
    if (edges.isEmpty()) return;
    Map<Edge, List<Edge>> pieces = planarize(edges, copies, at, work);
    GraphMap map = planarMap(work, at);
    ShapeGraph shape = new ShapeGraph(map);
    for (Node w : work.getNodeArray()) {
      // Work nodes that are not copies of input nodes are the crossings planarize created.
      if (!copies.containsValue(w)) shape.setNodeType(w, ShapeGraph.DUMMY);
    }
    stage.setContext(shape);
    if (stage instanceof EmbeddingRouter) ((EmbeddingRouter) stage).setSketch(at);
    stage.run();

    // grid points, turned so that the first edge leaves to the preferred side
    Map<Node, Point> grid = new HashMap<>();
    // Includes the crossing nodes; their grid points become bends of the joined paths below.
    for (Node w : work.getNodeArray()) grid.put(w, stage.getPosition(w));
    Map<Edge, List<Point>> paths = new HashMap<>();
    for (Edge e : edges) {
      List<Point> path = new ArrayList<>();
      List<Edge> ps = pieces.get(e);
      // An edge with two crossings has three pieces, and its path is bends0, x1, bends1, x2,
      // bends2.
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
      // Adding 4 keeps the difference nonnegative before %; preferred side 1 and first side 3 give
      // (1 - 3 + 4) % 4 = 2 quarter turns.
      turns = (ports.getPreferredSide() - shape.getSide(pieces.get(edges.get(0)).get(0)).ordinal() + 4) % 4;
    }
    List<Point> all = new ArrayList<>(grid.values());
    for (List<Point> path : paths.values()) all.addAll(path);
    for (Point p : all) {
      // Each turn maps (x, y) to (-y, x) in place; the bounds below are taken after turning.
      for (int k = 0; k < turns; k++) {
        double x = p.x;
        p.x = -p.y;
        p.y = x;
      }
    }
    double minX = 0, minY = 0, maxX = 0, maxY = 0;
    // Starts the bounds at the first point rather than at 0, so a drawing in negative coordinates
    // keeps its true minimum.
    boolean first = true;
    for (Point p : all) {
      if (first || p.x < minX) minX = p.x;
      if (first || p.y < minY) minY = p.y;
      if (first || p.x > maxX) maxX = p.x;
      if (first || p.y > maxY) maxY = p.y;
      first = false;
    }

    // scale: one grid unit keeps the largest node apart from its neighbours and the edges on
    // neighbouring grid lines apart
    double unit = Math.max(conf.isCompact() ? 0 : gridSize, edgeDistance);
    for (Node v : g.getNodeArray()) {
      // Without a spacing provider every node uses the config's minimum spacing.
      ArcCosts spacing = g.getDataProvider(LayoutConfig.PROVIDER_KEY);
      // A 30 x 50 node with nodeSpacing 10 and provider spacing 20 needs 50 + 20 = 70 per unit.
      unit = Math.max(unit, Math.max(g.getWidth(v), g.getHeight(v))
          + Math.max(nodeSpacing, spacing != null ? spacing.getInt(v) : conf.getMinSpacing()));
    }
    for (Node v : g.getNodeArray()) {
      Point p = grid.get(copies.get(v));
      // Shifting by the minimum puts the smallest grid coordinate at 0 before scaling.
      g.setCenter(v, (p.x - minX) * unit, (p.y - minY) * unit);
    }
    for (Edge e : edges) {
      ItemList points = new ItemList();
      for (Point p : paths.get(e)) points.add(new Point((p.x - minX) * unit, (p.y - minY) * unit));
      g.setPoints(e, points);
      // With no bends, each end is pointed at the opposite node's position.
      Point afterSource = points.isEmpty() ? g.getPosition(e.target()) : (Point) points.first();
      Point beforeTarget = points.isEmpty() ? g.getPosition(e.source()) : (Point) points.last();
      ports.placePorts(g, e, afterSource, beforeTarget);
    }
    OptionTarget before = result;
    // Width and height are in grid units, not scaled ones, and truncated by the int cast.
    result = new OptionTarget(stage.getScore(), (int) (maxX - minX), (int) (maxY - minY));
    if (before != null) {
      // Components sit side by side: bends and widths add up, and the height is the larger of the
      // two.
      result = new OptionTarget(before.getBendCount() + result.getBendCount(),
          before.getWidth() + result.getWidth(), Math.max(before.getHeight(), result.getHeight()));
    }
  }

  // ---- the stages of LayoutEngine; prepare() puts them in effect for layout(Graph)
  private PlanarizationStage planarizer;
  private RadialStage preStage;
  private boolean preStageEnabled;
  private PortRouter portStage;
  private LayoutStage routerStage;
  private CompactionStage compactionStage;
  private ConnectorStage connectorStage;
  private boolean optimizationEnabled = true;
  private boolean useNodeData;

  /** The planarizer; layout(Graph) always turns the crossings of the drawing into dummy nodes. */
  public void setPlanarizer(PlanarizationStage planarizer) {
    this.planarizer = planarizer;
  }

  /** A stage that places the nodes before the planar map is read off the drawing. */
  public void setPreStage(RadialStage preStage) {
    this.preStage = preStage;
  }

  public void setPreStageEnabled(boolean enabled) {
    this.preStageEnabled = enabled;
  }

  public void setPortStage(PortRouter portStage) {
    this.portStage = portStage;
  }

  public void setRouter(LayoutStage router) {
    this.routerStage = router;
  }

  public void setCompactionStage(CompactionStage compactionStage) {
    this.compactionStage = compactionStage;
  }

  /** A stage that places the edge ends; it takes the place of the port stage. */
  public void setConnectorStage(ConnectorStage connectorStage) {
    this.connectorStage = connectorStage;
  }

  public void setOptimizationEnabled(boolean enabled) {
    this.optimizationEnabled = enabled;
  }

  public void setUseNodeData(boolean useNodeData) {
    this.useNodeData = useNodeData;
  }

  /** Hands the stages set above to the phases of layout(Graph). */
  public void prepare() {
    // The conditional has type PortRouter, so this calls setRouter(PortRouter) and sets the port
    // router, not the router stage. A connector stage wins over the port stage.
    setRouter(connectorStage != null ? connectorStage : portStage);
    // Adds a default strategy only when the router stage has none of its own.
    if (routerStage instanceof RouterBase && ((RouterBase) routerStage).getStrategy() == null) {
      ((RouterBase) routerStage).setStrategy(new ForwardCompactor());
    }
    // The router stage becomes the compactor; layoutConnected needs it to be a RouterBase or null.
    setCompactor(routerStage);
    // A null compaction stage leaves the config null, and layoutConnected then uses a new
    // LayoutConfig.
    setConfig((LayoutConfig) compactionStage);
    // without a refinement of its own the router keeps its rectangular one: the plain compaction
    // keeps only the segments apart that the edges relate
    if (routerStage instanceof RouterBase && compactionStage != null
        && ((LayoutConfig) compactionStage).getRectangleCompaction() != null) {
      ((RouterBase) routerStage).setRefinement(((LayoutConfig) compactionStage).getRectangleCompaction());
    }
  }

  // ---- a pipeline of routing stages on the planar map of the graph itself
  private final List<LayoutStage> added = new ArrayList<>();
  private LayoutStage[] chain = new LayoutStage[0];
  private boolean routeAware;

  public void setSpacing(int spacing) {
    setGridSize(spacing);
  }

  public void addStage(LayoutStage stage) {
    added.add(stage);
  }

  /** Whether the rotation round a node follows the edges' routes (their first bends). */
  public void setRouteAware(boolean routeAware) {
    this.routeAware = routeAware;
  }

  /** Fixes the stages added so far as the chain that {@link #run} runs, in the order added. */
  public void build() {
    // The chain is a snapshot; stages added later run only after the next build.
    chain = added.toArray(new LayoutStage[0]);
  }

  /**
   * Makes g its own planar map (every edge gets a reverse dart; the darts round a node run
   * counterclockwise by the directions in which the drawing leaves it) and runs the chain on its
   * shape, on every connected component alone, the components placed clear of each other. A
   * layout run gets the whole graph. The drawing must be planar; the stages must restore the graph.
   */
  public void run(final Graph g) {
    // With a layout run the whole graph goes to it at once; otherwise each component is handled
    // alone.
    if (layoutRun != null) runConnected(g);
    else AbstractLayouter.layoutComponents(g, this::runConnected);
  }

  private void runConnected(final Graph g) {
    if (layoutRun != null) {
      long start = System.currentTimeMillis();
      layoutRun.layout(g);
      if (labelsEnabled) {
        for (LabelStage stage : labelStages) stage.run(g);
      }
      // Only timed runs replace the metrics; a chain run keeps those of the last timed run.
      metrics = new StageTimes();
      metrics.totalTime = System.currentTimeMillis() - start;
      return;
    }
    // a lone node has no shape to route
    if (g.edgeCount() == 0) return;
    GraphMap map = new GraphMap(g);
    // Every node is sorted before the map is updated, so all rotations are final when update runs.
    for (Node v : g.getNodeArray()) sortByDirection(map, v, g.getPosition(v), d -> towards(g, map, d));
    map.update();
    ShapeGraph shape = new ShapeGraph(map);
    for (LayoutStage stage : chain) {
      stage.setContext(shape);
      stage.run();
    }
  }

  // ---- a timed layout run: it lays the graph out in the place of the chain, the label stages
  // annotate the result
  private LayoutRun layoutRun;
  private final List<LabelStage> labelStages = new ArrayList<>();
  private boolean labelsEnabled;
  private StageTimes metrics = new StageTimes();
  private LayoutStage ordering;
  private ConnectorOptimizer costFunction;
  private CostSettings costSettings;
  private boolean mergeNodes, preserveLayout, repeatable, skipCheck;
  private int passCount;

  /** The run that {@link #run} lays the graph out with. */
  public void setLayoutRun(LayoutRun layoutRun) {
    this.layoutRun = layoutRun;
  }

  public void addStage(LabelStage stage) {
    labelStages.add(stage);
  }

  public void setLabelsEnabled(boolean enabled) {
    this.labelsEnabled = enabled;
  }

  /** The times of the last timed run. */
  public StageTimes getMetrics() {
    return metrics;
  }

  // kept for the routing engine; the layout run (a stand-in) does not read them
  public void setOrdering(LayoutStage ordering) { this.ordering = ordering; }
  public void setCostFunction(ConnectorOptimizer costFunction) { this.costFunction = costFunction; }
  public void setCostSettings(CostSettings costSettings) { this.costSettings = costSettings; }
  public void setMergeNodes(boolean mergeNodes) { this.mergeNodes = mergeNodes; }
  public void setPreserveLayout(boolean preserveLayout) { this.preserveLayout = preserveLayout; }
  public void setRepeatable(boolean repeatable) { this.repeatable = repeatable; }
  public void setSkipCheck(boolean skipCheck) { this.skipCheck = skipCheck; }
  public void setPassCount(int passCount) { this.passCount = passCount; }

  /** The point a dart of the map leaves its source for. */
  private Point towards(Graph g, GraphMap map, Edge dart) {
    boolean reversed = map.isReversed(dart);
    Edge e = reversed ? map.getReverse(dart) : dart;
    ItemList bends = g.getPoints(e);
    // A reversed dart leaves from the edge's target, so the bend nearest that end is the last one.
    if (routeAware && !bends.isEmpty()) {
      return (Point) (reversed ? bends.last() : bends.first());
    }
    return g.getPosition(dart.target());
  }

  /** k steps of 1e-3 along the line from c to d, to the left of the line from a to b. */
  private static double[] step(Point a, Point b, Point c, Point d, int k) {
    // k = 0 gives no offset; k = 2 moves by 2e-3 along c to d, on the side that a to b sets by its
    // cross product.
    double dx = d.x - c.x, dy = d.y - c.y, len = Math.hypot(dx, dy);
    double side = (b.x - a.x) * dy - (b.y - a.y) * dx < 0 ? 1e-3 * k / len : -1e-3 * k / len;
    return new double[] {side * dx, side * dy};
  }

  /**
   * Sorts the darts of v counterclockwise by the directions from p to the points they leave for;
   * darts to one point (of parallel edges) by their edges, the other way round at the end of the
   * higher index, so that they nest as the faces of a plane map must.
   */
  private static void sortByDirection(GraphMap map, Node v, Point p, java.util.function.Function<Edge, Point> towards) {
    v.sortOutEdges((x, y) -> {
      Edge a = (Edge) x, b = (Edge) y;
      // b is compared with a, so the darts run by falling clockwise angle, which is
      // counterclockwise.
      int c = Double.compare(direction(p, towards.apply(b)), direction(p, towards.apply(a)));
      if (c != 0) return c;
      int order = Integer.compare((map.isReversed(a) ? map.getReverse(a) : a).index(),
          (map.isReversed(b) ? map.getReverse(b) : b).index());
      // The two ends of parallel edges see them in opposite order, so that they nest.
      return v.index() < a.target().index() ? order : -order;
    });
  }

  /** The clockwise angle from north of the direction from p to q. */
  private static double direction(Point p, Point q) {
    // With y growing downward, a point straight above p gives 0 and one to its right gives pi/2.
    return Math.atan2(q.x - p.x, p.y - q.y);
  }

  /**
   * The planar map of work whose darts round a node run counterclockwise by their drawn
   * directions. Its outer face is the one that runs round the drawing: traced so, it is the face
   * of the least signed area.
   */
  public static GraphMap planarMap(graph.base.Graph work, Map<Node, Point> at) {
    GraphMap map = new GraphMap(work);
    for (Node w : work.getNodeArray()) sortByDirection(map, w, at.get(w), d -> at.get(d.target()));
    map.update();
    // The shoelace sum is twice the signed area; only comparisons use it, so the factor does not
    // matter.
    double least = Double.MAX_VALUE;
    for (app.layout.orthogonal.ComponentCursor fc = map.faces(); fc.ok(); fc.next()) {
      double area = 0;
      for (graph.base.EdgeCursor ec = fc.face().edges(); ec.ok(); ec.next()) {
        Point p = at.get(ec.edge().source()), q = at.get(ec.edge().target());
        area += p.x * q.y - q.x * p.y;
      }
      if (area < least) {
        least = area;
        map.setOuterFace(fc.face());
      }
    }
    return map;
  }

  /**
   * The point p moved by less than 1e-2, other for every draw of random: nudged so, drawn edges
   * run through no node, along no other edge and not three through one crossing.
   */
  public static Point nudged(Point p, java.util.Random random) {
    // Each coordinate grows by a value in [0, 1e-2).
    return new Point(p.x + 1e-2 * random.nextDouble(), p.y + 1e-2 * random.nextDouble());
  }

  /**
   * Makes the straight-line drawing of g plane: every crossing of two edges becomes a node of
   * size 0 there, and a crossed edge is hidden, its pieces running through its crossings. The
   * nodes are {@link #nudged} first.
   * Returns the pieces of the crossed edges for {@link #joinPieces}.
   */
  public static Map<Edge, List<Edge>> splitAtCrossings(Graph g) {
    List<Edge> edges = new ArrayList<>();
    for (Edge e : g.getEdgeArray()) if (!e.isSelfLoop()) edges.add(e);
    Map<Node, Node> same = new HashMap<>();
    Map<Node, Point> at = new HashMap<>();
    java.util.Random random = new java.util.Random(0);
    for (Node v : g.getNodeArray()) {
      same.put(v, v);
      // Moves the nodes of g itself; the nudged positions stay after the call.
      g.setCenter(v, nudged(g.getPosition(v), random));
      at.put(v, g.getPosition(v));
    }
    Map<Edge, List<Edge>> pieces = planarize(edges, same, at, g);
    for (Edge e : edges) {
      // An uncrossed edge keeps its own route: its single piece is removed, and its entry dropped,
      // so the result holds only crossed edges.
      if (pieces.get(e).size() == 1) g.removeEdge(pieces.remove(e).get(0));
      else g.hideEdge(e);
    }
    for (Node x : at.keySet()) {
      // Skips the input nodes; what remains in at are the crossing nodes planarize created.
      if (same.containsKey(x)) continue;
      g.setSize(x, 0, 0);
      g.setCenter(x, at.get(x));
    }
    return pieces;
  }

  /** Shows the crossed edges again, each on the path of its pieces, and removes the crossings. */
  public static void joinPieces(Graph g, Map<Edge, List<Edge>> pieces) {
    for (Map.Entry<Edge, List<Edge>> en : pieces.entrySet()) {
      List<Edge> ps = en.getValue();
      ItemList points = new ItemList();
      for (int k = 0; k < ps.size(); k++) {
        // Between two pieces the crossing point becomes a bend of the joined edge.
        if (k > 0) points.add(g.getTargetPointAbs(ps.get(k - 1)));
        for (Object p : g.getPoints(ps.get(k)).toArray()) points.add(p);
      }
      Edge e = en.getKey();
      g.showEdge(e);
      g.setPoints(e, points);
      g.setSourcePointAbs(e, g.getSourcePointAbs(ps.get(0)));
      g.setTargetPointAbs(e, g.getTargetPointAbs(ps.get(ps.size() - 1)));
    }
    for (List<Edge> ps : pieces.values()) {
      // Every piece after the first starts at a crossing; a crossing lies on two edges, hence the
      // check before removing.
      for (Edge p : ps.subList(1, ps.size())) {
        if (g.contains(p.source())) g.removeNode(p.source());
      }
    }
  }

  /**
   * Puts the edges into the work graph; where two straight edges cross, both run through a
   * common dummy node. The k-th copy of a parallel edge crosses k small steps to its left, so
   * that the copies do not cross another edge in one point. Returns the pieces of every edge from
   * source to target.
   */
  public static Map<Edge, List<Edge>> planarize(List<Edge> edges, Map<Node, Node> copies,
                                                 Map<Node, Point> at, graph.base.Graph work) {
    Map<Edge, List<Object[]>> crossings = new HashMap<>();
    Map<Edge, Integer> copy = new HashMap<>();
    for (Edge e : edges) {
      int k = 0;
      // crossings holds only earlier edges at this point, so the third parallel copy gets k = 2,
      // in either direction.
      for (Edge f : crossings.keySet()) {
        if (e.source() == f.source() && e.target() == f.target() || e.source() == f.target() && e.target() == f.source()) k++;
      }
      copy.put(e, k);
      crossings.put(e, new ArrayList<>());
    }
    for (int i = 0; i < edges.size(); i++) {
      for (int j = i + 1; j < edges.size(); j++) {
        Edge e = edges.get(i), f = edges.get(j);
        // Edges that share an end meet at that node and are not tested for a crossing.
        if (e.source() == f.source() || e.source() == f.target()
            || e.target() == f.source() || e.target() == f.target()) continue;
        Point a = at.get(copies.get(e.source())), b = at.get(copies.get(e.target()));
        Point c = at.get(copies.get(f.source())), d = at.get(copies.get(f.target()));
        double den = (b.x - a.x) * (d.y - c.y) - (b.y - a.y) * (d.x - c.x);
        // A zero determinant means parallel or collinear lines; no crossing is recorded.
        if (den == 0) continue;
        double t = ((c.x - a.x) * (d.y - c.y) - (c.y - a.y) * (d.x - c.x)) / den;
        double u = ((c.x - a.x) * (b.y - a.y) - (c.y - a.y) * (b.x - a.x)) / den;
        // Bounds are strict, so a touch at an end point is no crossing.
        if (t <= 0 || t >= 1 || u <= 0 || u >= 1) continue;
        // Copies of e cross f at points spaced along f by e's copy number, and likewise for f
        // along e.
        double[] along = step(a, b, c, d, copy.get(e)), across = step(c, d, a, b, copy.get(f));
        Point x0 = new Point(a.x + t * (b.x - a.x) + along[0] + across[0], a.y + t * (b.y - a.y) + along[1] + across[1]);
        // t and u are recomputed as projections of the moved point, so pieces are ordered by where
        // the crossing really lies.
        t = ((x0.x - a.x) * (b.x - a.x) + (x0.y - a.y) * (b.y - a.y)) / ((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y));
        u = ((x0.x - c.x) * (d.x - c.x) + (x0.y - c.y) * (d.y - c.y)) / ((d.x - c.x) * (d.x - c.x) + (d.y - c.y) * (d.y - c.y));
        Node x = work.createNode();
        at.put(x, x0);
        crossings.get(e).add(new Object[] {Double.valueOf(t), x});
        crossings.get(f).add(new Object[] {Double.valueOf(u), x});
      }
    }
    Map<Edge, List<Edge>> pieces = new HashMap<>();
    for (Edge e : edges) {
      List<Object[]> cs = crossings.get(e);
      // Sorting by parameter makes the pieces run from source to target.
      cs.sort((p, q) -> Double.compare((Double) p[0], (Double) q[0]));
      List<Edge> path = new ArrayList<>();
      Node u = copies.get(e.source());
      for (Object[] c : cs) {
        path.add(work.createEdge(u, (Node) c[1]));
        u = (Node) c[1];
      }
      // Without crossings the edge gets a single piece from source to target.
      path.add(work.createEdge(u, copies.get(e.target())));
      pieces.put(e, path);
    }
    return pieces;
  }
}
