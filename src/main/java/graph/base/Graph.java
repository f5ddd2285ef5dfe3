package graph.base;

import app.graph.GraphChangeEvent;
import app.graph.GraphListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A directed graph. Nodes and edges keep dense indices (their positions); node and edge maps
 * created by the graph grow with it; data providers are registered by key; listeners are told
 * of created and removed nodes and edges. The other names of a member are synonyms that the
 * callers use.
 */
public class Graph {
  /** Placement of a new edge relative to a neighbour edge in {@link #createEdge(Node, Edge, Node, Edge, int, int)}. */
  public static final int AFTER = 0;
  public static final int BEFORE = 1;

  private final List<Node> nodes = new ArrayList<>();
  private final List<Edge> edges = new ArrayList<>();
  private int nodeSlots, edgeSlots;
  private final Map<Object, Object> dataProviders = new HashMap<>();
  private final List<GraphListener> listeners = new ArrayList<>();
  private final Map<Edge, Edge[]> hiddenAfter = new HashMap<>();
  /** The group hierarchy that holds this graph, if any: kept here, it lives as long as the graph. */
  public Object groupHierarchy;

  public Graph() {
  }

  // ---- creation
  public Node createNode() {
    return new Node(this);
  }
  public boolean isEmpty() { return nodeCount() == 0; }
  public Node newNode() { return createNode(); }
  public Node o() { return createNode(); }

  /** Called by the node constructor: gives the node its index and slot. */
  void register(Node v) {
    v.graph = this;
    v.index = nodes.size();
    v.slot = nodeSlots++;
    nodes.add(v);
    fire(GraphChangeEvent.NODE_CREATION);
  }

  public Edge createEdge(Node v, Node w) {
    return createEdge(v, null, w, null, AFTER, AFTER);
  }
  public Edge A(Node v, Node w) { return createEdge(v, w); }

  /**
   * Creates an edge from v to w, placed in v's out-list beside e1 and in w's in-list beside
   * e2 ({@link #BEFORE} or {@link #AFTER}); a null neighbour appends at the end.
   */
  public Edge createEdge(Node v, Edge e1, Node w, Edge e2, int d1, int d2) {
    return new Edge(this, v, e1, w, e2, d1, d2);
  }

  public Edge insertEdge(Node v, Edge e1, Node w, Object data, int d1, int d2) {
    return createEdge(v, e1, w, null, d1, d2);
  }

  /** Called by the edge constructor: links the edge into its end nodes and the graph. */
  void link(Edge e, Edge e1, Edge e2, int d1, int d2) {
    e.graph = this;
    e.source.linkOut(e, e1, d1 == BEFORE);
    e.target.linkIn(e, e2, d2 == BEFORE);
    e.index = edges.size();
    e.slot = edgeSlots++;
    edges.add(e);
    fire(GraphChangeEvent.EDGE_CREATION);
  }

  // ---- removal
  public void removeNode(Node v) {
    if (!contains(v)) return;
    fire(GraphChangeEvent.PRE_NODE_REMOVAL);
    for (Edge e : v.edgeArray()) removeEdge(e);
    nodes.remove(v.index);
    for (int i = v.index; i < nodes.size(); i++) nodes.get(i).index = i;
    v.graph = null;
    fire(GraphChangeEvent.POST_NODE_REMOVAL);
  }

  public void removeEdge(Edge e) {
    if (e == null || e.graph != this || !contains(e)) return;
    fire(GraphChangeEvent.PRE_EDGE_REMOVAL);
    unlink(e);
    fire(GraphChangeEvent.POST_EDGE_REMOVAL);
  }
  public void H(Edge e) { removeEdge(e); }
  public void C(Node v) { removeNode(v); }

  private void unlink(Edge e) {
    e.source.unlinkOut(e);
    e.target.unlinkIn(e);
    edges.remove(e.index);
    for (int i = e.index; i < edges.size(); i++) edges.get(i).index = i;
  }

  /** Takes an edge out of the graph but keeps it, with its data, for {@link #showEdge}. */
  public void hideEdge(Edge e) {
    if (!contains(e)) return;
    hiddenAfter.put(e, new Edge[] {e.prevOut, e.prevIn});
    unlink(e);
  }

  /**
   * Puts a hidden edge back: in its nodes' lists after the edges it followed when it was hidden,
   * where these are still there, else at the ends.
   */
  public void showEdge(Edge e) {
    if (contains(e)) return;
    Edge[] after = hiddenAfter.remove(e);
    Edge out = after == null ? null : after[0], in = after == null ? null : after[1];
    if (after != null && out == null) e.source.linkOut(e, e.source.firstOut, true);
    else e.source.linkOut(e, contains(out) && out.source == e.source ? out : null, false);
    if (after != null && in == null) e.target.linkIn(e, e.target.firstIn, true);
    else e.target.linkIn(e, contains(in) && in.target == e.target ? in : null, false);
    e.index = edges.size();
    edges.add(e);
    fire(GraphChangeEvent.EDGE_REINSERTION);
  }

  /** Puts a hidden edge back at the ends of its nodes' lists. */
  public void appendEdge(Edge e) {
    if (contains(e)) return;
    hiddenAfter.remove(e);
    e.source.linkOut(e, null, false);
    e.target.linkIn(e, null, false);
    e.index = edges.size();
    edges.add(e);
    fire(GraphChangeEvent.EDGE_REINSERTION);
  }
  public void unhideEdge(Edge e) { showEdge(e); }
  public void restoreEdge(Edge e) { showEdge(e); }
  public void I(Edge e) { hideEdge(e); }

  /** Takes a node and its edges out of the graph but keeps them for {@link #showNode}. */
  public void hideNode(Node v) {
    if (!contains(v)) return;
    for (Edge e : v.edgeArray()) hideEdge(e);
    nodes.remove(v.index);
    for (int i = v.index; i < nodes.size(); i++) nodes.get(i).index = i;
  }

  /** Puts a hidden node back at the end of the node list; its edges stay hidden. */
  public void showNode(Node v) {
    if (contains(v)) return;
    v.index = nodes.size();
    nodes.add(v);
  }

  /** Puts a removed node back at the end of the node list; it keeps its slot, so its map values stay. */
  public void reInsertNode(Node v) {
    v.graph = this;
    showNode(v);
  }

  /** Puts a removed edge back at the ends of its nodes' lists. */
  public void reInsertEdge(Edge e) { appendEdge(e); }

  /** Turns e around: its source becomes its target. */
  public void reverseEdge(Edge e) {
    e.source.unlinkOut(e);
    e.target.unlinkIn(e);
    Node v = e.source;
    e.source = e.target;
    e.target = v;
    e.source.linkOut(e, null, false);
    e.target.linkIn(e, null, false);
    e.invalidate();
    fire(GraphChangeEvent.EDGE_CHANGE);
  }

  /** Moves e within its source's out-list beside ref ({@link #BEFORE} or {@link #AFTER}); a null ref appends. */
  public void moveOutEdge(Edge e, Edge ref, int d) {
    if (ref == e) return;
    e.source.unlinkOut(e);
    e.source.linkOut(e, ref, d == BEFORE);
  }

  /** Moves e within its target's in-list beside ref ({@link #BEFORE} or {@link #AFTER}); a null ref appends. */
  public void moveInEdge(Edge e, Edge ref, int d) {
    if (ref == e) return;
    e.target.unlinkIn(e);
    e.target.linkIn(e, ref, d == BEFORE);
  }

  /** Sorts the in-edges and the out-edges of every node (a null comparator keeps that order). */
  @SuppressWarnings("rawtypes")
  public void setPortComparators(java.util.Comparator inComp, java.util.Comparator outComp) {
    for (Node v : nodes) v.sortEdges(inComp, outComp);
  }

  /** Moves e beside e1 in its source's out-list (d1) and beside e2 in its target's in-list (d2). */
  public void moveEdge(Edge e, Edge e1, Edge e2, int d1, int d2) {
    moveOutEdge(e, e1, d1);
    moveInEdge(e, e2, d2);
  }

  public void reconnectEdge(Edge e, Node v, Node w) { changeEdge(e, v, w); }

  /** Moves e to the new ends v and w. */
  public void changeEdge(Edge e, Node v, Node w) {
    e.source.unlinkOut(e);
    e.target.unlinkIn(e);
    e.source = v;
    e.target = w;
    v.linkOut(e, null, false);
    w.linkIn(e, null, false);
    e.invalidate();
    fire(GraphChangeEvent.EDGE_CHANGE);
  }

  public void clear() {
    for (int i = edges.size() - 1; i >= 0; i--) removeEdge(edges.get(i));
    for (int i = nodes.size() - 1; i >= 0; i--) removeNode(nodes.get(i));
  }

  // ---- queries
  public boolean contains(Node v) {
    return v != null && v.graph == this && v.index < nodes.size() && nodes.get(v.index) == v;
  }
  public boolean J(Node v) { return contains(v); }

  public boolean contains(Edge e) {
    return e != null && e.graph == this && e.index < edges.size() && edges.get(e.index) == e;
  }

  /** Whether there is an edge from v to w. */
  public boolean containsEdge(Node v, Node w) {
    for (Edge e = v.firstOut; e != null; e = e.nextOut) if (e.target == w) return true;
    return false;
  }
  public boolean B(Node v, Node w) { return containsEdge(v, w); }

  public NodeCursor nodes() { return new NodeArrayCursor(nodes.toArray()); }
  public NodeCursor getNodeCursor() { return nodes(); }
  public NodeCursor v() { return nodes(); }
  public EdgeCursor edges() { return new EdgeArrayCursor(edges.toArray()); }
  public EdgeCursor m() { return edges(); }

  public int nodeCount() { return nodes.size(); }
  public int getNodeCount() { return nodeCount(); }
  public int numberOfNodes() { return nodeCount(); }
  public int N() { return nodeCount(); }
  public int Â() { return nodeCount(); }
  public int edgeCount() { return edges.size(); }
  public int n() { return nodeCount(); }
  public int r() { return edgeCount(); }

  /** An upper bound of node indices (indices are dense, so the node count). */
  public int nodeCapacity() { return nodes.size(); }
  public int nodeIndexBound() { return nodeCapacity(); }
  public int edgeCapacity() { return edges.size(); }
  public int maxNodeIndex() { return nodeCapacity(); }

  public Node firstNode() { return nodes.isEmpty() ? null : nodes.get(0); }
  public Node lastNode() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }
  public Edge firstEdge() { return edges.isEmpty() ? null : edges.get(0); }

  public Node[] getNodeArray() { return nodes.toArray(new Node[0]); }
  public Edge[] getEdgeArray() { return edges.toArray(new Edge[0]); }
  public Edge[] edgeArray() { return getEdgeArray(); }
  public Edge[] x() { return getEdgeArray(); }

  // ---- maps
  // maps created and not yet disposed of (weakly held)
  private final Map<Object, Boolean> liveNodeMaps = new java.util.WeakHashMap<>();
  private final Map<Object, Boolean> liveEdgeMaps = new java.util.WeakHashMap<>();
  public Embedding[] getNodeMaps() { return liveNodeMaps.keySet().toArray(new Embedding[0]); }
  public EdgeMap[] getEdgeMaps() { return liveEdgeMaps.keySet().toArray(new EdgeMap[0]); }
  public Embedding createNodeMap() { ItemMap m = new ItemMap(); liveNodeMaps.put(m, Boolean.TRUE); return m; }
  public Embedding createEmbedding() { return createNodeMap(); }
  public Embedding getEmbedding() { return createNodeMap(); }
  public Embedding newEmbedding() { return createNodeMap(); }
  public Embedding newMark() { return createNodeMap(); }
  public Embedding ¢() { return createNodeMap(); }
  public EdgeMap Ç() { return createEdgeMap(); }
  public EdgeMap createEdgeMap() { ItemMap m = new ItemMap(); liveEdgeMaps.put(m, Boolean.TRUE); return m; }
  public EdgeMap getEdgeMap() { return createEdgeMap(); }

  /** Releases a map created by this graph; the map holds nothing afterwards. */
  public void disposeNodeMap(Embedding map) { if (map instanceof ItemMap) ((ItemMap) map).clear(); liveNodeMaps.remove(map); }
  public void disposeEmbedding(Embedding map) { disposeNodeMap(map); }
  public void dispose(Embedding map) { disposeNodeMap(map); }
  public void release(Embedding map) { disposeNodeMap(map); }
  public void releaseEmbedding(Embedding map) { disposeNodeMap(map); }
  public void A(Embedding map) { disposeNodeMap(map); }
  public void disposeEdgeMap(EdgeMap map) { if (map instanceof ItemMap) ((ItemMap) map).clear(); liveEdgeMaps.remove(map); }
  public void restoreEdgeMap(EdgeMap map) { disposeEdgeMap(map); }
  public void dispose(EdgeMap map) { disposeEdgeMap(map); }
  public void A(EdgeMap map) { disposeEdgeMap(map); }

  // ---- data providers
  public ArcCosts getDataProvider(Object key) { return (ArcCosts) dataProviders.get(key); }
  public ArcCosts G(Object key) { return getDataProvider(key); }
  public void addDataProvider(Object key, ArcCosts provider) { dataProviders.put(key, provider); }
  public void setDataProvider(Object key, ArcCosts provider) { addDataProvider(key, provider); }
  public void removeDataProvider(Object key) { dataProviders.remove(key); }
  public void J(Object key) { removeDataProvider(key); }
  public Object[] getDataProviderKeys() { return dataProviders.keySet().toArray(); }

  // ---- listeners
  public void addGraphListener(GraphListener l) { listeners.add(l); }
  public void removeGraphListener(GraphListener l) { listeners.remove(l); }

  /** Tells the listeners that a batch of changes begins; pair it with {@link #endUpdate()}. */
  public void beginUpdate() { fire(GraphChangeEvent.PRE_EVENT); }
  /** Unmarks all items; a core graph marks none (the view graph overrides this). */
  public void clearSelection() { }
  public void endUpdate() { fire(GraphChangeEvent.POST_EVENT); }

  protected void fire(byte type) {
    if (listeners.isEmpty()) return;
    GraphChangeEvent ev = new GraphChangeEvent(this, type);
    for (GraphListener l : new ArrayList<>(listeners)) l.handleCommand(ev);
  }

  public String toString() {
    return "graph (" + nodeCount() + " nodes, " + edgeCount() + " edges)";
  }
}
