package app.braid.layout;

import app.layering.AdvancedGTLayerer;
import app.layering.LayeredLayouter;
import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.ItemList;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import graph.layout.hierarchic.LayoutKeys;
import layout.edge.Graph;
import layout.geom.Point;
import planar.staugment.EdgeConstraints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Layered layout of a layout graph: layers by AdvancedGTLayerer, order in the layers and
 * coordinates by LayeredLayouter, long edges routed through their layers as bends. An edge whose
 * PortDescriptor (under {@link PortDescriptor#groupKeyValue}) has shape 2 is directed: its target
 * is placed in a layer above its source, unless the edge closes a cycle with the directed edges
 * before it, flipped ones (class generalizations) first. An optional labeler places the edge
 * labels afterwards.
 */
public class BaseLayouter implements layout.edge.Layouter {

  private AdvancedGTLayerer layerer;
  private LayeredLayouter orderer;
  private short layeringMode;
  /**
   * 2 is the default: layers only as far apart as their nodes allow.
   */
  private short postprocessingMode = 2;
  private boolean crossingReduction = true;
  private boolean labelingEnabled;
  private B.G.E.A_2 labeler;
  private double layerDistance = 60;

  public BaseLayouter() {
    setupLayout(false);
  }

  /** Builds fresh layering and ordering stages; enable turns on their repeated improvement passes. */
  public void setupLayout(boolean enable) {
    // Fresh objects replace any stage given by setLayerer or changed through the getters; settings
    // made in doLayout are applied again at each run.
    layerer = new AdvancedGTLayerer();
    orderer = new LayeredLayouter();
    orderer.setIterate(enable);
  }

  /** 0: edges may be turned to break cycles; 1: tight, every edge keeps its direction. */
  public void setLayeringMode(short mode) {
    layeringMode = mode;
  }

  /** 2: layers as close as their nodes allow; 3: layers on a grid of the layer distance. */
  public void setPostprocessingMode(short mode) {
    postprocessingMode = mode;
  }

  public void setCrossingReduction(boolean enabled) {
    crossingReduction = enabled;
  }

  public void setLabelingEnabled(boolean enabled) {
    labelingEnabled = enabled;
  }

  public void setLabeler(B.G.E.A_2 labeler) {
    this.labeler = labeler;
  }

  /** The layering stage; replaced by {@link #setupLayout}. */
  protected AdvancedGTLayerer getLayerer() {
    return layerer;
  }

  protected void setLayerer(AdvancedGTLayerer layerer) {
    this.layerer = layerer;
  }

  /** The ordering and coordinate stage; replaced by {@link #setupLayout}. */
  protected LayeredLayouter getOrderer() {
    return orderer;
  }

  /** Whether e must point upward: its PortDescriptor has shape 2. */
  protected boolean isDirected(Graph graph, Edge e) {
    PortDescriptor d = descriptor(graph, e);
    // No provider, or no descriptor for e, makes the edge undirected.
    return d != null && d.getShape() == 2;
  }

  /** Whether e is forced, as the edge splitter calls it: its PortDescriptor is flipped. */
  private static boolean isForced(Graph graph, Edge e) {
    PortDescriptor d = descriptor(graph, e);
    return d != null && d.isFlipped();
  }

  private static PortDescriptor descriptor(Graph graph, Edge e) {
    ArcCosts groups = graph.getDataProvider(PortDescriptor.groupKeyValue);
    return groups == null ? null : (PortDescriptor) groups.get(e);
  }

  /**
   * Gives the nodes of the ordered layers (top first) their coordinates; dummyOf maps each dummy
   * node of a long edge to that edge.
   */
  protected void placeNodes(Graph graph, NodeList[] layers, Map<Node, Edge> dummyOf) {
    orderer.assignCoordinates(graph, layers, null);
    if (postprocessingMode == 3) {
      for (int i = 0; i < layers.length; i++)
        for (NodeCursor nc = layers[i].nodes(); nc.ok(); nc.next())
          graph.setPosition(nc.node(), graph.getCenterX(nc.node()), i * layerDistance);
    }
  }

  public double getLayerDistance() {
    return layerDistance;
  }

  public void doLayout(Graph graph) {
    // the edges of a group at a node (equal PortDescriptors, as UML hyperedges) meet at one dummy
    // node there, which takes part in the layout and gives them a common bend
    ArcCosts groups = graph.getDataProvider(PortDescriptor.groupKeyValue);
    EdgeSplitter splitter = new EdgeSplitter();
    Embedding dummies = graph.createNodeMap(), marks = graph.createNodeMap();
    if (groups != null) {
      // Groups are split before the layering, so their dummy nodes get layers like any other node.
      splitter.splitGroups(graph, dummies, groups, marks);
      // The split groups stand in during the layout; the original provider goes back at the end.
      graph.addDataProvider(PortDescriptor.groupKeyValue, splitter.getEdgeGroups());
    }

    // directed edges point upward: turn them for the layering, which puts sources above targets.
    // Each must keep its direction unless it closes a cycle with the directed edges taken before
    // it, the forced ones first, then in their order (a loop in a process, a dependency against a
    // generalization): the layering may turn that one back.
    EdgeMap costs = graph.createEdgeMap(), free = graph.createEdgeMap();
    List<Edge> turned = new ArrayList<>();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (isDirected(graph, e)) {
        graph.reverseEdge(e);
        turned.add(e);
        // Forced edges get cost 2 and other directed edges 1; undirected edges get no cost.
        costs.setDouble(e, isForced(graph, e) ? 2 : 1);
      }
    }
    B.F.Q.A(graph, free, costs);
    EdgeConstraints hard = new EdgeConstraints();
    // Only directed edges that did not come back free are held in direction; the layerer may turn
    // the free ones back.
    for (Edge e : turned) if (!free.getBool(e)) hard.setConstraint(e, 1);
    graph.disposeEdgeMap(costs);
    graph.disposeEdgeMap(free);
    layerer.setConstraints(hard);
    // Any mode other than 1 lets the layerer turn edges to break cycles.
    layerer.setTight(layeringMode == 1);
    Embedding rank = graph.createNodeMap();
    EdgeSet reversed = new EdgeSet();
    // The layerer's own turns collect in reversed and are undone after the layout.
    int layerCount = layerer.assignLayers(graph, rank, reversed);

    // long edges run through one dummy node per layer they cross
    List<Edge> longEdges = new ArrayList<>();
    List<Node[]> paths = new ArrayList<>();
    Map<Node, Edge> dummyOf = new HashMap<>();
    for (Edge e : graph.getEdgeArray()) {
      int s = rank.getInt(e.source()), t = rank.getInt(e.target());
      // Only edges that span more than one layer are split. Ranks 1 and 4 give two dummies, at
      // layers 2 and 3, joined by three new edges.
      if (t - s <= 1) continue;
      Node[] path = new Node[t - s - 1];
      Node prev = e.source();
      for (int i = 0; i < path.length; i++) {
        path[i] = graph.createNode();
        // Size 1 by 1 keeps the dummies from taking room in their layers.
        graph.setSize(path[i], 1, 1);
        rank.setInt(path[i], s + 1 + i);
        dummyOf.put(path[i], e);
        graph.createEdge(prev, path[i]);
        prev = path[i];
      }
      graph.createEdge(prev, e.target());
      // Hidden, not removed, so the edge and its data survive; it is shown again once its bends
      // are known.
      graph.hideEdge(e);
      longEdges.add(e);
      paths.add(path);
    }

    Embedding none = graph.createNodeMap();
    // One empty map answers all four keys, so the orderer finds no long-edge, partner or exclusion
    // data of its own.
    Object[] keys = {LayoutKeys.LONG_EDGE, LayoutKeys.EXCLUDED, LayoutKeys.PARTNER, LayoutKeys.LONG_EDGE_FLAG};
    for (Object key : keys) graph.addDataProvider(key, none);
    orderer.setEdgeLabels(none);
    orderer.setRebalance(crossingReduction);
    orderer.setLayerGap(layerDistance);
    NodeList[] layers = orderer.layer(graph, rank, layerCount);
    placeNodes(graph, layers, dummyOf);
    // The keys are removed before the map they point to is disposed.
    for (Object key : keys) graph.removeDataProvider(key);
    graph.disposeNodeMap(none);

    // Every visible edge starts over with both ends at the node centres and no bends.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      graph.setSourcePoint(ec.edge(), new Point(0, 0));
      graph.setTargetPoint(ec.edge(), new Point(0, 0));
      graph.setPoints(ec.edge(), new ItemList());
    }
    for (int i = 0; i < longEdges.size(); i++) {
      Edge e = longEdges.get(i);
      ItemList bends = new ItemList();
      for (Node d : paths.get(i)) {
        // The bend is read before its dummy is removed, in path order from source to target.
        bends.add(graph.getCenter(d));
        graph.removeNode(d);
      }
      graph.showEdge(e);
      graph.setPoints(e, bends);
    }
    graph.disposeNodeMap(rank);

    // give the edges turned here or by the layerer their own direction back
    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) turn(graph, ec.edge());
    for (Edge e : turned) turn(graph, e);

    if (groups != null) {
      // Group cleanup runs only once every edge has its original direction again.
      splitter.cleanup(graph, dummies);
      graph.addDataProvider(PortDescriptor.groupKeyValue, groups);
      splitter.releaseMaps(graph);
    }
    graph.disposeNodeMap(dummies);
    graph.disposeNodeMap(marks);

    // Labeling comes last, so it sees the final bends and the original groups.
    if (labelingEnabled && labeler != null) labeler.label(graph);
  }

  /** Reverses e with its bends. */
  protected static void turn(Graph graph, Edge e) {
    ItemList bends = graph.getPoints(e);
    ItemList back = new ItemList();
    // Bends a, b, c become c, b, a, so the path still runs from the new source to the new target.
    for (int i = bends.size() - 1; i >= 0; i--) back.add(bends.get(i));
    graph.reverseEdge(e);
    graph.setPoints(e, back);
  }
}
