package graph.layout.orthogonal;

import app.compaction.Compactor;
import app.compaction.RectangleCompaction;
import app.compaction.TimedSolver;
import app.layout.orthogonal.ComponentCursor;
import app.layout.orthogonal.Face;
import app.layout.orthogonal.FaceMap;
import app.layout.orthogonal.GraphMap;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graphkit.layout.ortho.shape.ShapeGraph;
import graphkit.layout.ortho.shape.Side;
import layout.edge.routing.base.LayoutStage;
import layout.geom.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Orthogonalisation by bend minimisation (Tamassia's network): every unit of flow from a vertex
 * into a face widens an angle by 90 degrees, every unit from a face into a neighbouring face
 * is a bend. {@link #run()} computes the shape of the context (angles, bends and sides) and,
 * with a compaction strategy, the grid coordinates of its nodes and bends.
 * Subclasses build other networks in {@link #createNetwork} and read them in
 * {@link #solveNetwork}.
 */
public class RouterBase implements LayoutStage {
  /**
   * Zero-cost arcs: the supply arcs and the vertex-face arcs; only bends and hooks cost 1.
   */
  protected static final int DEFAULT_WEIGHT = 0;

  /** The shape worked on and its graph. */
  protected ShapeGraph GraphUtil;
  protected Graph graph;

  // network arcs by dart
  protected EdgeMap faceArcs;
  protected EdgeMap hookArcs;
  protected EdgeMap leftArcs;
  protected EdgeMap rightArcs;
  protected EdgeMap vertexFaceArcs;
  protected EdgeMap prevLink;
  protected EdgeMap next2The3Down;

  protected int totalBends;
  /** Only a node of more than four darts may send two of them out on one side (angle 0). */
  protected boolean highDegreeOnly = true;

  private boolean initialized;
  private Compactor strategy;
  private final Map<Node, Point> positions = new HashMap<>();
  private final Map<Edge, List<Point>> bends = new HashMap<>();
  /** The node of the context whose port box each node of the compaction graph is, by index. */
  protected final List<Node> boxOwners = new ArrayList<>();

  public void setContext(ShapeGraph context) {
    this.GraphUtil = context;
    this.graph = context.getGraph();
  }

  /** The routing options of the caller (the port-shape stage hands its own on). */
  protected layout.edge.routing.options.OptionTarget options;
  public void setOptions(layout.edge.routing.options.OptionTarget options) {
    this.options = options;
  }

  private boolean eliminateCrossings;
  private Compactor refinement = new RectangleCompaction();

  /**
   * The refinement of the faces before compaction (rectangular by default); null for none, where
   * the strategy must keep the segments that no edge relates apart itself.
   */
  public void setRefinement(Compactor refinement) {
    this.refinement = refinement;
  }

  public Compactor getRefinement() {
    return refinement;
  }

  /** Whether the router tries to eliminate edge crossings. */
  public void setEliminateCrossings(boolean eliminateCrossings) {
    this.eliminateCrossings = eliminateCrossings;
  }

  /** The compaction that turns the shape into coordinates; without one, run stops at the shape. */
  public void setStrategy(Compactor strategy) {
    this.strategy = strategy;
  }

  public Compactor getStrategy() {
    return strategy;
  }

  protected void setInitialized(boolean initialized) {
    this.initialized = initialized;
  }

  /** Whether the shape of the context has been computed. */
  public boolean isInitialized() {
    return initialized;
  }

  /** The number of bends of the last shape. */
  public int getScore() {
    return totalBends;
  }

  public void run() {
    // Cleared first, so a run that throws before the shape is done leaves isInitialized false.
    setInitialized(false);
    EdgeMap shapes = graph.createEdgeMap();
    computeShape(shapes);
    // The bend strings are read only here, so the map can be freed right after.
    GraphUtil.assignDirections(shapes, graph.firstEdge(), startSide());
    graph.disposeEdgeMap(shapes);
    if (strategy != null) {
      compact();
    }
  }

  /** The side of the first edge of the context, from which the sides of all darts follow. */
  protected Side startSide() {
    return Side.START;
  }

  /** Builds and solves the network; the bend strings of the darts go to edgeTitles. */
  protected void computeShape(EdgeMap edgeTitles) {
    Graph net = new Graph();
    EdgeMap weights = net.createEdgeMap();
    ArrayList bounds = new ArrayList();
    ArrayList groups = new ArrayList();
    Node[] st = new Node[2];
    Embedding names = net.createNodeMap();
    totalBends = 0;
    // totalBends is reset first because solveNetwork adds to it.
    int supply = createNetwork(net, weights, bounds, st, names, groups);
    solveNetwork(net, supply, weights, st, bounds, groups, edgeTitles, names);
    setInitialized(true);
  }

  /**
   * The plain network: a vertex supplies 4 minus its degree, an inner face of k darts 4 - k,
   * the outer face takes k + 4; vertex-face arcs carry up to 3 extra units of angle, face-face
   * arcs the bends at cost 1; at a node of more than four darts a face-vertex arc (a hook) of
   * capacity 1 takes an angle down to 0. Returns the supply of s; nodes receives s and t.
   */
  protected int createNetwork(Graph g, EdgeMap weights, ArrayList indexList, Node[] nodes,
                              Embedding nodeCoords, ArrayList edgeBends) {
    vertexFaceArcs = graph.createEdgeMap();
    hookArcs = graph.createEdgeMap();
    faceArcs = graph.createEdgeMap();
    Node s = g.createNode();
    Node t = g.createNode();
    nodes[0] = s;
    nodes[1] = t;
    int supply = 0;
    Map<Node, Node> vertexNodes = new HashMap<>();
    for (Node v : graph.getNodeArray()) {
      Node n = g.createNode();
      nodeCoords.set(n, "V(" + v + ")");
      vertexNodes.put(v, n);
      // Degree counts darts. One dart gives supply 3, four darts give 0, six darts give -2, which
      // goes to t and must be met by the hooks.
      supply += link(g, weights, indexList, s, t, n, 4 - v.outDegree());
    }
    FaceMap faceNodes = GraphUtil.createFaceMap();
    Face outer = GraphUtil.outerFace();
    int i = 0;
    for (ComponentCursor fc = GraphUtil.faces(); fc.ok(); fc.next()) {
      Face f = fc.face();
      Node n = g.createNode();
      nodeCoords.set(n, "F(" + (i++) + ")");
      faceNodes.set(f, n);
      // A square inner face balances; a triangle supplies 1; an outer face of 3 darts demands 7.
      supply += link(g, weights, indexList, s, t, n, f == outer ? -(f.size() + 4) : 4 - f.size());
    }
    for (Edge e : graph.getEdgeArray()) {
      Node fn = (Node) faceNodes.get(GraphUtil.faceOf(e));
      Edge a = g.createEdge(vertexNodes.get(e.source()), fn);
      weights.set(a, DEFAULT_WEIGHT);
      // Capacity 3, and the angle is this flow plus 1, so at most 4 right angles (360 degrees).
      indexList.add(new WeightedEdge(a, 3));
      vertexFaceArcs.set(e, a);
      // By default hooks exist only at nodes of more than four darts, the only place an angle of 0
      // is allowed.
      if (!highDegreeOnly || e.source().outDegree() > 4) {
        a = g.createEdge(fn, vertexNodes.get(e.source()));
        weights.set(a, 1);
        indexList.add(new WeightedEdge(a, 1));
        hookArcs.set(e, a);
      }
      // No bound is recorded for this arc, so the bends on a dart are not capped here.
      a = g.createEdge(fn, (Node) faceNodes.get(GraphUtil.faceOf(GraphUtil.reverse(e))));
      weights.set(a, 1);
      faceArcs.set(e, a);
    }
    return supply;
  }

  /** Joins n to s (positive supply) or t (negative); returns what s gives. */
  private static int link(Graph g, EdgeMap weights, ArrayList indexList, Node s, Node t, Node n,
                          int supply) {
    // A supply of zero adds no arc. Only positive supply counts toward what s gives, so the sum
    // returned by createNetwork is the total flow.
    if (supply > 0) {
      Edge a = g.createEdge(s, n);
      weights.set(a, DEFAULT_WEIGHT);
      indexList.add(new WeightedEdge(a, supply));
      return supply;
    }
    if (supply < 0) {
      Edge a = g.createEdge(n, t);
      weights.set(a, DEFAULT_WEIGHT);
      indexList.add(new WeightedEdge(a, -supply));
    }
    return 0;
  }

  /** Solves the plain network and reads angles and bend strings off the flow. */
  protected double solveNetwork(Graph net, int supply, EdgeMap weights, Node[] nodes,
                                ArrayList indexList, ArrayList edgeBends, EdgeMap edgeTitles,
                                Embedding nodeCoords) {
    EdgeMap flow = net.createEdgeMap();
    double cost = BendSolver.solve(net, nodes[0], nodes[1], weights, flow, supply, indexList,
        edgeBends, next2The3Down, prevLink);
    for (Edge e : graph.getEdgeArray()) {
      StringBuffer buff = new StringBuffer();
      // Flow into this dart's face from the reverse face gives '>' bends; flow out of it gives '<'
      // bends.
      appendBends(buff, flow.getInt(faceArcs.get(GraphUtil.reverse(e))), '>');
      appendBends(buff, flow.getInt(faceArcs.get(e)), '<');
      totalBends += buff.length();
      edgeTitles.set(e, buff.toString());
      Object hook = hookArcs.get(e);
      // Flow 1 without a hook gives angle 2 (180 degrees). Flow 0 with hook flow 1 gives angle 0.
      GraphUtil.setAngle(e, flow.getInt(vertexFaceArcs.get(e)) - (hook == null ? 0 : flow.getInt(hook)) + 1);
    }
    // The bends of an edge are counted once on each of its two darts, so the sum is halved.
    totalBends /= 2;
    // These maps are created in createNetwork; an override of one must keep the other in step.
    graph.disposeEdgeMap(vertexFaceArcs);
    graph.disposeEdgeMap(hookArcs);
    graph.disposeEdgeMap(faceArcs);
    net.disposeEdgeMap(flow);
    return cost;
  }

  /** Appends count copies of c. */
  protected void appendBends(StringBuffer buff, int count, char c) {
    for (int i = 0; i < count; i++) {
      buff.append(c);
    }
  }

  // ---- coordinates

  /**
   * Replaces the bends by nodes and every node by its port box, compacts the drawing with the
   * strategy (after a rectangular refinement of its faces) and keeps the grid coordinates of the
   * nodes (the middle of their boxes) and bends; a dart that leaves its box elsewhere gets its
   * port, and the corner on the way there from the middle, as its first bends.
   */
  protected void compact() {
    Graph plain = new Graph();
    Map<Node, Node[]> boxes = new HashMap<>();
    Map<Edge, Node> portOf = new HashMap<>();
    GraphMap map = GraphUtil.getGraphMap();
    Map<Edge, List<Node>> chains = new HashMap<>();
    List<Edge> segments = new ArrayList<>();
    List<Side> sides = new ArrayList<>();
    boxOwners.clear();
    for (Node v : graph.getNodeArray()) {
      boxes.put(v, portBox(GraphUtil, v, plain, portOf, segments, sides));
      while (boxOwners.size() < plain.nodeCount()) boxOwners.add(v);
    }
    for (Edge e : graph.getEdgeArray()) {
      // Each edge is chained once, from its non-reversed dart.
      if (map.isReversed(e)) continue;
      chains.put(e, addChain(plain, portOf.get(e), portOf.get(map.getReverse(e)),
          GraphUtil.getSide(e), GraphUtil.getShape(e), segments, sides));
    }
    Embedding grid = solve(plain, segments, sides, refinement, strategy);

    positions.clear();
    bends.clear();
    for (Node v : graph.getNodeArray()) {
      Point p = (Point) grid.get(boxes.get(v)[0]), q = (Point) grid.get(boxes.get(v)[1]);
      // The node sits at the middle of its box, flipped to y down.
      positions.put(v, down(new Point((p.x + q.x) / 2, (p.y + q.y) / 2)));
    }
    for (Map.Entry<Edge, List<Node>> entry : chains.entrySet()) {
      Edge e = entry.getKey();
      List<Point> points = new ArrayList<>();
      for (Node b : entry.getValue()) points.add(down((Point) grid.get(b)));
      Point first = down((Point) grid.get(portOf.get(e)));
      Point last = down((Point) grid.get(portOf.get(map.getReverse(e))));
      // The port lies off the middle, so the route runs middle, elbow, port. Both are prepended,
      // the elbow last, so it ends up first.
      if (!first.equals(positions.get(e.source()))) {
        points.add(0, first);
        points.add(0, elbow(positions.get(e.source()), first, GraphUtil.getSide(e)));
      }
      // At the target end the order is reversed: port, then elbow, then the middle.
      if (!last.equals(positions.get(e.target()))) {
        points.add(last);
        points.add(elbow(positions.get(e.target()), last, GraphUtil.getSide(map.getReverse(e))));
      }
      bends.put(e, points);
    }
    plain.disposeNodeMap(grid);
  }

  /**
   * Adds to plain the segments of an edge from u to w that follow its shape string ('<' a right
   * turn, '>' a left turn), starting on side, with a new node per bend; records each segment
   * with its side and returns the bend nodes in order.
   */
  public static List<Node> addChain(Graph plain, Node u, Node w, Side side, String shape,
      List<Edge> segments, List<Side> sides) {
    List<Node> chain = new ArrayList<>();
    // One segment more than bends: the shape "<>" gives 3 segments and 2 bend nodes. The last
    // segment ends at w.
    for (int k = 0; k <= shape.length(); k++) {
      Node next = k < shape.length() ? plain.createNode() : w;
      segments.add(plain.createEdge(u, next));
      sides.add(side);
      if (k < shape.length()) {
        chain.add(next);
        // '<' moves the side one ordinal forward and '>' one back (adding 3 is -1 modulo 4).
        side = Side.values()[(side.ordinal() + (shape.charAt(k) == '<' ? 1 : 3)) % 4];
      }
      u = next;
    }
    return chain;
  }

  /** Compacts plain, whose segments run on the given sides, into grid coordinates of its nodes (y up). */
  public static Embedding solve(Graph plain, List<Edge> segments, List<Side> sides,
      Compactor refinement, Compactor strategy) {
    ShapeGraph shape = new ShapeGraph(plain);
    for (int k = 0; k < segments.size(); k++) shape.setSide(segments.get(k), sides.get(k));
    shape.embedBySides();
    TimedSolver solver = new TimedSolver();
    solver.setModel(shape);
    solver.setRefinement(refinement);
    solver.setExtension(strategy);
    Embedding grid = plain.createNodeMap();
    solver.solve(grid);
    return grid;
  }

  /** The corner between the middle c of a box and its port p that a dart leaves to side. */
  private static Point elbow(Point c, Point p, Side side) {
    // A dart leaving north or south meets the port's column at the middle's height; one leaving
    // east or west meets the port's row.
    return side == Side.NORTH || side == Side.SOUTH ? new Point(p.x, c.y) : new Point(c.x, p.y);
  }

  /** A compaction point (y up) in screen coordinates (y down). */
  private static Point down(Point p) {
    // Only y is negated. The scale stays in grid units.
    return new Point(p.x, -p.y);
  }

  /** The grid position (y down) of a node of the context after {@link #run()} with a strategy. */
  public Point getPosition(Node v) {
    return positions.get(v);
  }

  /** The grid positions of the bends of an edge (not a reverse dart), from source to target. */
  public List<Point> getBends(Edge e) {
    return bends.get(e);
  }

  /** The darts of v by side, each in the order of the rotation (counterclockwise). */
  private static List<List<Edge>> bySide(ShapeGraph context, Node v) {
    List<Edge> darts = new ArrayList<>();
    for (EdgeCursor c = v.outEdges(); c.ok(); c.next()) darts.add(c.edge());
    // The sweep starts at a change of side, so the darts of one side are not split across the
    // wrap-around. If all darts share one side, it starts at 0.
    int n = darts.size(), start = 0;
    for (int i = 0; i < n; i++) {
      if (context.getSide(darts.get(i)) != context.getSide(darts.get((i + n - 1) % n))) {
        start = i;
        break;
      }
    }
    List<List<Edge>> sides = new ArrayList<>();
    for (int s = 0; s < 4; s++) sides.add(new ArrayList<>());
    for (int i = 0; i < n; i++) {
      Edge d = darts.get((start + i) % n);
      sides.get(context.getSide(d).ordinal()).add(d);
    }
    return sides;
  }

  /**
   * The port nodes of v: the border of a box as wide as the south or north side and as high as
   * the east or west side hold darts (counterclockwise, the darts of the south side run west to
   * east, of the east side south to north, of the north side east to west, of the west side north
   * to south); a box one port wide or high is a row. Adds the border segments; returns the south
   * west and the north east corner.
   */
  public static Node[] portBox(ShapeGraph context, Node v, Graph plain, Map<Edge, Node> portOf,
                               List<Edge> segments, List<Side> sides) {
    List<List<Edge>> darts = bySide(context, v);
    // At least one column and one row, even for a node with no darts on a side.
    int w = Math.max(1, Math.max(darts.get(0).size(), darts.get(2).size()));
    int h = Math.max(1, Math.max(darts.get(1).size(), darts.get(3).size()));
    Node[][] at = new Node[w][h];
    for (int x = 0; x < w; x++) {
      for (int y = 0; y < h; y++) {
        // Only border cells get nodes; the interior of the box stays null.
        if (x == 0 || y == 0 || x == w - 1 || y == h - 1) at[x][y] = plain.createNode();
      }
    }
    for (int x = 1; x < w; x++) {
      // A box one row high has one row of segments, not two on the same nodes.
      for (int y : h > 1 ? new int[] {0, h - 1} : new int[] {0}) {
        segments.add(plain.createEdge(at[x - 1][y], at[x][y]));
        sides.add(Side.EAST);
      }
    }
    for (int y = 1; y < h; y++) {
      for (int x : w > 1 ? new int[] {0, w - 1} : new int[] {0}) {
        segments.add(plain.createEdge(at[x][y - 1], at[x][y]));
        sides.add(Side.NORTH);
      }
    }
    // Corner cells are shared by two sides, and in a 1x1 box all darts share one port.
    for (int i = 0; i < darts.get(2).size(); i++) portOf.put(darts.get(2).get(i), at[i][0]);
    for (int i = 0; i < darts.get(1).size(); i++) portOf.put(darts.get(1).get(i), at[w - 1][i]);
    for (int i = 0; i < darts.get(0).size(); i++) portOf.put(darts.get(0).get(i), at[w - 1 - i][h - 1]);
    for (int i = 0; i < darts.get(3).size(); i++) portOf.put(darts.get(3).get(i), at[0][h - 1 - i]);
    // The middle of these two corners is the node's position.
    return new Node[] {at[0][0], at[w - 1][h - 1]};
  }
}
