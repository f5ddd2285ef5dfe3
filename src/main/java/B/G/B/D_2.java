package B.G.B;

import B.G.B.B.L;
import B.I.LA;
import app.braid.layout.BaseLayouter;
import app.connector.ConnectorOptimizer;
import app.layout.orthogonal.GraphMap;
import app.layering.AdvancedGTLayerer;
import app.layering.LayerRegion;
import app.layering.NodeColors;
import app.layering.SwimlaneLayout;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.ItemList;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import graphkit.layout.ortho.shape.ShapeGraph;
import graphkit.layout.ortho.shape.Side;
import layout.edge.Graph;
import layout.edge.routing.pipeline.LayoutPipeline;
import layout.geom.Point;

import java.awt.geom.Rectangle2D;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The swimlane upward layout: a layered layout in which the fixed edges point upward, the nodes
 * of each swimlane (a column region of the partition) stay in that lane's strip, and the drawing
 * is finally turned to the chosen direction. Each lane gets four border nodes at its corners
 * (north west, north east, south east, south west).
 */
public class D_2 extends BaseLayouter {

  /**
   * Gap between nodes and at strip edges; lane corners also sit this far beyond the drawing.
   */
  private static final double GAP = 20;

  private L direction = L.G;
  private Embedding lanes;
  private NodeColors partition;
  private EdgeMap fixed;
  private boolean useSwimlanes, optimizeLaneOrder, hideUndirected, markInconsistent;
  private int laneAssignment;
  private int grid;
  private Node root;
  private ConnectorOptimizer optimizer;
  /**
   * Filled four per lane in corner order; doLayout later reads it back in groups of four.
   */
  private final NodeList borderNodes = new NodeList();
  private LA result;
  private String statistics = "";
  /**
   * x range [left, right] of each lane in the upward drawing; filled by placeNodes.
   */
  private final Map<LayerRegion, double[]> strips = new HashMap<>();

  public void A(L direction) { this.direction = direction; }
  public void B(AdvancedGTLayerer layerer) { setLayerer(layerer); }
  /** Weight heuristic of the crossing reduction: 0 barycenter, 1 median. */
  public void M(byte heuristic) { getOrderer().setHeuristicMode(heuristic); }
  public void j(int maxIterations) { getOrderer().setMaxIterations(maxIterations); }
  public void h(int passes) { getOrderer().setPassLimit(passes); }
  /** The lane (a LayerRegion) of each node. */
  public void D(Embedding lanes) { this.lanes = lanes; }
  public void C(NodeColors partition) { this.partition = partition; }
  /** The edges (true) that must point upward. */
  public void C(EdgeMap fixed) { this.fixed = fixed; }
  public void Ñ(boolean optimize) { optimizeLaneOrder = optimize; }
  /** The lane of a long edge's bends: 0 its source's, 1 its target's, 2 the middle one. */
  public void k(int assignment) { laneAssignment = assignment; }
  public void Ø(boolean use) { useSwimlanes = use; }
  /** Edges that need not point upward take no part in the layering and are drawn straight. */
  public void Ô(boolean hide) { hideUndirected = hide; }
  /** Lists the fixed edges that could not point upward in the statistics. */
  public void Ö(boolean mark) { markInconsistent = mark; }
  public void l(int grid) { this.grid = grid; }
  public void Õ(boolean labeling) { setLabelingEnabled(labeling); }
  public void c(boolean labeling) { setLabelingEnabled(labeling); }
  public void D(B.G.v labeler) { setLabeler(labeler); }
  public void r(Node root) { this.root = root; }
  public void B(ConnectorOptimizer optimizer) { this.optimizer = optimizer; }
  /** Weights of crossings, bends and length for choosing connector edges. */
  public void B(int crossing, int bend, int length) {
    // The optimizer must be set first through B(ConnectorOptimizer); the same holds for m and g.
    optimizer.setCrossingWeight(crossing);
    optimizer.setBendWeight(bend);
    optimizer.setEdgeWeight(length);
  }
  public void m(int percent) { optimizer.setThreshold(percent); }
  public void g(double unitLength) { optimizer.setUnitLength(unitLength); }

  // Settings of the upward planarization and routing stages (crossing/bend trade-off, time and
  // iteration limits, visibility postprocessing, randomization, rerouting). This layered runner
  // has no such stages; they are kept for the module only. The connectors and the removal of the
  // selected edges take effect on the finished drawing (placeConnectors).
  private final Map<String, Object> plannerSettings = new HashMap<>();
  public void Ò(boolean reducedDummies) { plannerSettings.put("reducedDummies", reducedDummies); }
  public void f(double crossingsVsBends) { plannerSettings.put("crossingsVsBends", crossingsVsBends); }
  public void f(int visibilityHeuristic) { plannerSettings.put("visibility", visibilityHeuristic); }
  public void E(int seconds) { plannerSettings.put("maxDuration", seconds); }
  public void Ù(boolean randomize) { plannerSettings.put("randomize", randomize); }
  public void e(int maxBadCount) { plannerSettings.put("maxBadCount", maxBadCount); }
  public void g(int maxBadLoops) { plannerSettings.put("maxBadLoops", maxBadLoops); }
  public void i(int reroutings) { plannerSettings.put("reroutings", reroutings); }
  public void Ú(boolean removeSelected) { plannerSettings.put("removeSelected", removeSelected); }
  public void Ó(boolean connectors) { plannerSettings.put("connectors", connectors); }

  /** The border nodes made by the last layout. */
  public NodeList ǉ() { return borderNodes; }
  public LA ǚ() { return result; }
  public String ǘ() { return statistics; }

  @Override
  protected boolean isDirected(Graph graph, Edge e) {
    // Without fixed, no edge counts as directed.
    return fixed != null && fixed.getBool(e);
  }

  @Override
  public void doLayout(Graph graph) {
    // Lanes take effect only with the flag, a partition and a lane map all set.
    boolean swimlanes = useSwimlanes && partition != null && lanes != null;
    if (swimlanes) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        LayerRegion r = (LayerRegion) lanes.get(nc.node());
        // Nodes without a lane join no region; placeNodes puts them in the first column.
        if (r != null) r.addNode(nc.node());
      }
      // Runs before the layout, so placeNodes sees the new column order.
      if (optimizeLaneOrder) SwimlaneLayout.orderSwimlanes(graph, partition, true);
    }
    if (root != null) getLayerer().setFirstNode(root);
    boolean turned = direction.dx != 0;
    // For a quarter turn, widths and heights are swapped before the layout and swapped back
    // afterwards.
    if (turned) swapSizes(graph);
    layOut(graph);
    // Absent settings count as false.
    boolean removal = Boolean.TRUE.equals(plannerSettings.get("removeSelected"));
    if (removal || Boolean.TRUE.equals(plannerSettings.get("connectors"))) {
      // the connector nodes take their places in a second layout: in the lane of their
      // neighbour, their edges pointing as the edge that they stand for was drawn (an edge
      // drawn downward is turned for that layout)
      List<Node> connectors = placeConnectors(graph, removal);
      List<Edge> removed = new ArrayList<>(), down = new ArrayList<>();
      for (EdgeCursor ec = optimizer.getSelectedEdges().edges(); ec.ok(); ec.next()) removed.add(ec.edge());
      for (Node c : connectors) {
        // e is the connector's first edge; the cross layer holds the index of the edge c stands
        // for in removed.
        Edge e = c.edges().edge(), r = removed.get(optimizer.getCrossLayer().getInt(c));
        // y grows downward, so this edge was drawn downward; e is reversed for the second layout.
        if (graph.getCenterY(r.target()) > graph.getCenterY(r.source())) {
          graph.reverseEdge(e);
          down.add(e);
        }
        // Fixed connector edges point upward in the second layout.
        if (fixed != null) fixed.setBool(e, true);
        // A connector joins its neighbour's lane only when the neighbour has one.
        if (swimlanes && lanes.get(e.opposite(c)) != null) {
          lanes.set(c, lanes.get(e.opposite(c)));
          ((LayerRegion) lanes.get(c)).addNode(c);
        }
      }
      layOut(graph);
      for (Edge e : down) turn(graph, e);
    }

    // Bounds before the corner nodes exist; turn moves the final drawing to start at this point.
    Rectangle2D upward = graph.getBounds();
    borderNodes.clear();
    Map<LayerRegion, Rectangle2D> laneBounds = new HashMap<>();
    if (swimlanes) {
      Rectangle2D all = graph.getBounds();
      for (Map.Entry<LayerRegion, double[]> s : strips.entrySet()) {
        // Strips come from the placeNodes of the last layOut.
        double[] x = s.getValue();
        // corners kept half a unit inside the strip, so neighbouring lanes share no corner place
        double[][] corners = {{x[0] + 0.5, all.getMinY() - GAP}, {x[1] - 0.5, all.getMinY() - GAP},
            {x[1] - 0.5, all.getMaxY() + GAP}, {x[0] + 0.5, all.getMaxY() + GAP}};
        for (double[] c : corners) {
          Node b = graph.createNode();
          // 1x1 corners barely widen the bounds.
          graph.setSize(b, 1, 1);
          graph.setPosition(b, c[0], c[1]);
          s.getKey().addNode(b);
          borderNodes.add(b);
        }
      }
    }

    // Includes the corners, so the turn moves lanes and nodes together.
    Rectangle2D drawn = graph.getBounds();
    // Sizes are swapped back before turning, so they match the turned drawing.
    if (turned) swapSizes(graph);
    turn(graph, drawn, upward);
    if (swimlanes) {
      // The cursor advances inside the inner loop, taking one group of four corners per lane.
      for (NodeCursor nc = borderNodes.nodes(); nc.ok(); ) {
        Node[] c = new Node[4];
        for (int i = 0; i < 4; i++, nc.next()) c[i] = nc.node();
        LayerRegion lane = null;
        // The lane is the region that holds the first corner.
        for (Map.Entry<LayerRegion, double[]> s : strips.entrySet())
          if (s.getKey().getNodes().contains(c[0])) lane = s.getKey();
        // After a turn the corners no longer sit in order; their box reassigns them to the right
        // corners.
        Rectangle2D r = new Rectangle2D.Double(graph.getCenterX(c[0]), graph.getCenterY(c[0]), 0, 0);
        for (Node b : c) r.add(graph.getCenterX(b), graph.getCenterY(b));
        // corners in the order north west, north east, south east, south west
        graph.setPosition(c[0], r.getMinX(), r.getMinY());
        graph.setPosition(c[1], r.getMaxX(), r.getMinY());
        graph.setPosition(c[2], r.getMaxX(), r.getMaxY());
        graph.setPosition(c[3], r.getMinX(), r.getMaxY());
        laneBounds.put(lane, r);
      }
    }
    result = new LA(graph.getBounds(), laneBounds);

    int wrong = 0;
    StringBuilder marked = new StringBuilder();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (!isDirected(graph, e)) continue;
      double dx = graph.getCenterX(e.target()) - graph.getCenterX(e.source());
      double dy = graph.getCenterY(e.target()) - graph.getCenterY(e.source());
      // A dot product of 0 or less counts as wrong: for G, a target 10 below its source gives -10.
      if (dx * direction.dx + dy * direction.dy <= 0) {
        wrong++;
        if (markInconsistent) marked.append(' ').append(e);
      }
    }
    // Each marked edge adds a space and its text.
    statistics = "nodes " + graph.nodeCount() + ", edges " + graph.edgeCount() + ", lanes " + strips.size()
        + ", fixed edges against the direction " + wrong + marked;

  }

  /** The upward drawing; edges that need not point upward are drawn straight if so set. */
  private void layOut(Graph graph) {
    EdgeSet hidden = new EdgeSet();
    if (hideUndirected) {
      // Hidden edges miss the layering; they return afterwards with no bends, so they are drawn
      // straight.
      for (Edge e : graph.getEdgeArray())
        if (!isDirected(graph, e)) {
          hidden.add(e);
          graph.hideEdge(e);
        }
    }
    // Cleared before every layout, so strips hold only that layout's lanes.
    strips.clear();
    super.doLayout(graph);
    for (EdgeCursor ec = hidden.edges(); ec.ok(); ec.next()) {
      graph.showEdge(ec.edge());
      graph.setPoints(ec.edge(), new ItemList());
    }
  }

  /**
   * Turns edges into pairs of connector nodes: the optimizer chooses them on the planar map of the
   * drawing (every crossing of two straight edges a dummy node), or takes the edges selected for
   * removal. Then the drawing is the graph's again: the crossings go, the other edges come back.
   * Returns the connector nodes.
   */
  private List<Node> placeConnectors(Graph graph, boolean removal) {
    List<Edge> edges = new ArrayList<>();
    // Self-loops stay out of the planarization.
    for (Edge e : graph.getEdgeArray()) if (!e.isSelfLoop()) edges.add(e);
    // Original nodes map to themselves; nodes missing from same later are crossing dummies.
    Map<Node, Node> same = new HashMap<>();
    Map<Node, Point> at = new HashMap<>();
    for (Node v : graph.getNodeArray()) {
      same.put(v, v);
      at.put(v, graph.getCenter(v));
    }
    Map<Edge, List<Edge>> pieces = LayoutPipeline.planarize(edges, same, at, graph);
    for (Edge e : edges) {
      // A single piece means the edge is crossed by no other.
      if (pieces.get(e).size() == 1) graph.removeEdge(pieces.get(e).get(0));
      else graph.hideEdge(e);
    }
    GraphMap map = LayoutPipeline.planarMap(graph, at);
    ShapeGraph shape = new ShapeGraph(map);
    for (Edge e : edges) if (pieces.get(e).size() > 1) map.fireSplit(e, pieces.get(e).toArray(new Edge[0]));
    for (Node v : graph.getNodeArray()) {
      // Only crossing dummies get the dummy type, size 1 and their point from at.
      if (same.containsKey(v)) continue;
      shape.setNodeType(v, ShapeGraph.DUMMY);
      graph.setSize(v, 1, 1);
      graph.setCenter(v, at.get(v));
    }
    // straight darts leave to the side nearest to their drawn direction; the angles follow
    for (Edge e : graph.getEdgeArray()) {
      // Reversed darts are skipped; each edge takes its side once.
      if (map.isReversed(e)) continue;
      Point p = at.get(e.source()), q = at.get(e.target());
      // Ties go to EAST and to the horizontal side: dx 3, dy -5 gives NORTH.
      Side h = q.x >= p.x ? Side.EAST : Side.WEST, v = q.y > p.y ? Side.SOUTH : Side.NORTH;
      shape.setSide(e, Math.abs(q.x - p.x) >= Math.abs(q.y - p.y) ? h : v);
    }
    for (Edge e : graph.getEdgeArray()) shape.setAngle(e, shape.getAngle(e));
    optimizer.setNetwork(graph);
    optimizer.setLayout(shape);
    // When edges are removed, the optimizer's present selection is used without optimizing.
    if (!removal) optimizer.optimize(new EdgeSet(edges));
    try {
      optimizer.rerouteConnectors();
    } catch (MalformedURLException ex) {
      // The checked exception is wrapped, so doLayout declares no throws.
      throw new IllegalStateException(ex);
    }
    for (Edge e : graph.getEdgeArray()) {
      boolean connector = optimizer.getBendLayer().getBool(e.source()) || optimizer.getBendLayer().getBool(e.target());
      // Removes reversed darts and every edge that is neither original nor at a connector.
      if (map.isReversed(e) || !connector && !edges.contains(e)) graph.removeEdge(e);
    }
    List<Node> connectors = new ArrayList<>();
    for (Node v : graph.getNodeArray()) {
      // Crossing dummies that are not connectors are removed.
      if (optimizer.getBendLayer().getBool(v)) connectors.add(v);
      else if (!same.containsKey(v)) graph.removeNode(v);
    }
    // Hidden originals return unless they are selected, since connectors replace those.
    for (Edge e : edges) if (!graph.contains(e) && !optimizer.getSelectedEdges().contains(e)) graph.showEdge(e);
    return connectors;
  }

  /** Places the nodes of each layer in their lanes' strips, lanes side by side in column order. */
  @Override
  protected void placeNodes(Graph graph, NodeList[] layers, Map<Node, Edge> dummyOf) {
    // The superclass places the nodes first; only x is changed below and y is kept.
    super.placeNodes(graph, layers, dummyOf);
    if (!useSwimlanes || partition == null || lanes == null) return;
    TreeMap<Integer, LayerRegion> columns = new TreeMap<>();
    for (java.util.Iterator it = partition.nodeIterator(); it.hasNext(); ) {
      LayerRegion r = (LayerRegion) it.next();
      // Lanes are ordered by getX; a lane with an equal x replaces the earlier one.
      columns.put(r.getX(), r);
    }
    // Without lanes the superclass placement stands.
    if (columns.isEmpty()) return;
    Map<LayerRegion, Double> width = new HashMap<>();
    List<Map<LayerRegion, List<Node>>> rows = new ArrayList<>();
    for (NodeList layer : layers) {
      Map<LayerRegion, List<Node>> row = new HashMap<>();
      for (NodeCursor nc = layer.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        row.computeIfAbsent(laneOf(graph, v, dummyOf, columns), k -> new ArrayList<>()).add(v);
      }
      for (Map.Entry<LayerRegion, List<Node>> cell : row.entrySet()) {
        // Cell width is GAP plus width+GAP per node: two nodes of 30 give 20+50+50 = 120.
        double w = GAP;
        for (Node v : cell.getValue()) w += graph.getWidth(v) + GAP;
        // A lane is as wide as its widest cell over all layers.
        width.merge(cell.getKey(), w, Math::max);
      }
      rows.add(row);
    }
    double x = 0;
    for (LayerRegion lane : columns.values()) {
      // A lane with no nodes gets 2*GAP = 40.
      double w = width.getOrDefault(lane, 2 * GAP);
      // Strips lie side by side from x = 0: widths 120 and 40 give [0, 120] and [120, 160].
      strips.put(lane, new double[] {x, x + w});
      x += w;
    }
    for (Map<LayerRegion, List<Node>> row : rows)
      for (Map.Entry<LayerRegion, List<Node>> cell : row.entrySet()) {
        double at = strips.get(cell.getKey())[0] + GAP;
        for (Node v : cell.getValue()) {
          // Nodes are placed left to right in layer order, each centered in its own width.
          graph.setPosition(v, at + graph.getWidth(v) / 2, graph.getCenterY(v));
          at += graph.getWidth(v) + GAP;
        }
      }
  }

  /** The lane of a node; a dummy of a long edge takes its lane from the edge's ends. */
  private LayerRegion laneOf(Graph graph, Node v, Map<Node, Edge> dummyOf, TreeMap<Integer, LayerRegion> columns) {
    Edge e = dummyOf.get(v);
    if (e == null) {
      LayerRegion r = (LayerRegion) lanes.get(v);
      // A node without a lane goes to the first column; columns is not empty here.
      return r != null ? r : columns.firstEntry().getValue();
    }
    // The ends of a dummy's edge may be dummies themselves.
    LayerRegion s = laneOf(graph, e.source(), dummyOf, columns), t = laneOf(graph, e.target(), dummyOf, columns);
    if (laneAssignment == 0) return s;
    if (laneAssignment == 1) return t;
    // The mean lies between two keys, so floorEntry never returns null: lanes at 0 and 4 take the
    // one at 2 or below.
    return columns.floorEntry((s.getX() + t.getX()) / 2).getValue();
  }

  private static void swapSizes(Graph graph) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
      graph.setSize(nc.node(), graph.getHeight(nc.node()), graph.getWidth(nc.node()));
  }

  /**
   * Turns the upward drawing to the chosen direction, moved so that it starts, lane corners
   * included, where the nodes of the upward drawing did, and snaps the nodes to the grid.
   */
  private void turn(Graph graph, Rectangle2D drawn, Rectangle2D upward) {
    // Turning by a multiple of 90 degrees maps opposite corners to opposite corners, so the mins
    // give the turned box.
    double[] lo = direction.turn(drawn.getMinX(), drawn.getMinY()), hi = direction.turn(drawn.getMaxX(), drawn.getMaxY());
    // Shifts the turned drawing so its box starts where the upward nodes started.
    double dx = upward.getMinX() - Math.min(lo[0], hi[0]), dy = upward.getMinY() - Math.min(lo[1], hi[1]);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      double[] p = direction.turn(graph.getCenterX(v), graph.getCenterY(v));
      p[0] += dx;
      p[1] += dy;
      // Corners are not snapped, so lane bounds stay exact; grid 10 moves 23.4 to 20.
      if (grid > 0 && !borderNodes.contains(v)) {
        p[0] = Math.round(p[0] / grid) * grid;
        p[1] = Math.round(p[1] / grid) * grid;
      }
      graph.setPosition(v, p[0], p[1]);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      // Bends are turned and shifted like the nodes, but never snapped to the grid.
      ItemList bends = graph.getPoints(ec.edge()), turned = new ItemList();
      for (int i = 0; i < bends.size(); i++) {
        Point b = (Point) bends.get(i);
        double[] p = direction.turn(b.x, b.y);
        turned.add(new Point(p[0] + dx, p[1] + dy));
      }
      graph.setPoints(ec.edge(), turned);
    }
  }
}
