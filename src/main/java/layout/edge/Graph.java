package layout.edge;

import graph.base.BaseGraph;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.Embedding;
import graph.base.ItemIterator;
import graph.base.ItemList;
import graph.base.Node;
import graph.base.NodeCursor;
import layout.base.GraphView;
import layout.geom.Point;
import layout.util.GraphCopier;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A graph with a layout: every node has a {@link NodeLayout} (upper left corner and size),
 * every edge a {@link PolylineLayout} (bend points, and end points as offsets from the node
 * centers), and nodes and edges may carry label layouts. Subclasses decide where the layouts
 * are kept. The graph is its own {@link GraphView} and {@link LayoutResult}, its nodes and edges
 * being the keys. The other names of a member are synonyms that the callers use.
 */
public abstract class Graph extends BaseGraph implements GraphView, LayoutResult {

  public Graph() {
  }

  /** How this graph, made as a copy ({@link GraphMapper#GraphMapper(Graph, ItemIterator)}), copies nodes and edges. */
  protected GraphCopier.CopyFactory createCallbacks() {
    // Each copy gets a new factory.
    return new LayoutGraphCopy.Factory();
  }

  // ---- where the layouts are kept
  public abstract NodeLayout getNodeData(Node v);
  public abstract PolylineLayout getEdgeData(Edge e);
  public abstract LabelLayout[] getNodePorts(Node v);
  public abstract EdgePort[] getEdgePorts(Edge e);
  public abstract Node getNodeOfPort(LabelLayout port);
  public abstract Edge getEdgeOfPort(EdgePort port);

  public Node createNodeInstance() { return createNode(); }

  // ---- layouts as records
  public NodeLayout getNodeLayout(Object v) { return getNodeData((Node) v); }
  public PolylineLayout getEdgeLayout(Object e) { return getEdgeData((Edge) e); }
  /** Gives v the location and size of l; a graph that keeps layout records takes l itself. */
  public void setNodeLayout(Node v, NodeLayout l) {
    // Copies the values into v's own layout; l is not kept.
    getNodeData(v).setSize(l.getWidth(), l.getHeight());
    getNodeData(v).setLocation(l.getX(), l.getY());
  }
  /** Gives e the path of l; a graph that keeps layout records takes l itself. */
  public void setEdgeLayout(Edge e, PolylineLayout l) {
    PolylineLayout d = getEdgeData(e);
    // l is copied before d is cleared. When l is d itself, clearing would otherwise empty l before
    // its points are read.
    l = new DefaultPolyline(l);
    d.clearPoints();
    for (int i = 0; i < l.pointCount(); i++) d.addPoint(l.getPoint(i).getX(), l.getPoint(i).getY());
    d.setSourcePoint(l.getSourcePoint());
    d.setTargetPoint(l.getTargetPoint());
  }
  public LabelLayout[] getNodeLabels(Object v) { return getNodePorts((Node) v); }
  public EdgePort[] getEdgeLabels(Object e) { return getEdgePorts((Edge) e); }
  public LabelLayout[] getLabelLayouts(Node v) { return getNodePorts(v); }
  public EdgePort[] getEdgeLayouts(Edge e) { return getEdgePorts(e); }
  public Node getNode(LabelLayout port) { return getNodeOfPort(port); }
  public Edge getEdge(EdgePort port) { return getEdgeOfPort(port); }

  // ---- node geometry
  public double getX(Node v) { return getNodeData(v).getX(); }
  public double getY(Node v) { return getNodeData(v).getY(); }
  public double getWidth(Node v) { return getNodeData(v).getWidth(); }
  public double getHeight(Node v) { return getNodeData(v).getHeight(); }

  public double getCenterX(Node v) {
    NodeLayout nl = getNodeData(v);
    return nl.getX() + nl.getWidth() / 2;
  }

  public double getCenterY(Node v) {
    NodeLayout nl = getNodeData(v);
    return nl.getY() + nl.getHeight() / 2;
  }

  /** The center of v. */
  public Point getPosition(Node v) { return new Point(getCenterX(v), getCenterY(v)); }
  public Point getCenter(Node v) { return getPosition(v); }

  /** The upper left corner of v. */
  public Point getLocation(Node v) { return new Point(getX(v), getY(v)); }

  /** Puts the center of v at (x, y). */
  public void setPosition(Node v, double x, double y) {
    NodeLayout nl = getNodeData(v);
    // The center is turned into the corner: center (50, 50) and size 30 x 20 give the corner (35,
    // 40).
    nl.setLocation(x - nl.getWidth() / 2, y - nl.getHeight() / 2);
  }
  public void setCenter(Node v, double x, double y) { setPosition(v, x, y); }
  public void setCenter(Node v, Point p) { setPosition(v, p.getX(), p.getY()); }

  /** Puts the upper left corner of v at (x, y). */
  public void setLocation(Node v, double x, double y) { getNodeData(v).setLocation(x, y); }
  public void setLocation(Node v, Point p) { setLocation(v, p.getX(), p.getY()); }

  /** Resizes v around its center. */
  public void setSize(Node v, double width, double height) {
    // The center is read before resizing. Example: a 30 x 30 node at (0, 0) resized to 10 x 10
    // moves to (10, 10), so its center stays at (15, 15).
    double cx = getCenterX(v), cy = getCenterY(v);
    NodeLayout nl = getNodeData(v);
    nl.setSize(width, height);
    nl.setLocation(cx - width / 2, cy - height / 2);
  }

  // ---- edge geometry
  /** The source end of e as an offset from the center of its source. */
  public Point getSourcePoint(Edge e) { return getEdgeData(e).getSourcePoint(); }
  public Point getTargetPoint(Edge e) { return getEdgeData(e).getTargetPoint(); }
  public void setSourcePoint(Edge e, Point p) { getEdgeData(e).setSourcePoint(p); }
  /** Puts the source end of e at the absolute point p. */
  public void setSourcePointAbs(Edge e, Point p) { setSourcePoint(e, new Point(p.x - getCenterX(e.source()), p.y - getCenterY(e.source()))); }
  public void setTargetPointAbs(Edge e, Point p) { setTargetPoint(e, new Point(p.x - getCenterX(e.target()), p.y - getCenterY(e.target()))); }
  public void setTargetPoint(Edge e, Point p) { getEdgeData(e).setTargetPoint(p); }

  /** The source end of e in absolute coordinates. */
  public Point getSourcePointAbs(Edge e) {
    Point p = getSourcePoint(e);
    // Example: center (15, 15) plus offset (15, 0) gives (30, 15), the middle of the right border
    // of a 30 x 30 node at (0, 0).
    return new Point(getCenterX(e.source()) + p.getX(), getCenterY(e.source()) + p.getY());
  }

  public Point getTargetPointAbs(Edge e) {
    Point p = getTargetPoint(e);
    return new Point(getCenterX(e.target()) + p.getX(), getCenterY(e.target()) + p.getY());
  }

  /** The bend points of e. */
  public ItemList getPoints(Edge e) {
    // A new list on every call, so changing it leaves the edge as it is.
    ItemList l = new ItemList();
    PolylineLayout pl = getEdgeData(e);
    for (int i = 0; i < pl.pointCount(); i++) l.add(pl.getPoint(i));
    return l;
  }

  /** Replaces the bend points of e by the points of the list. */
  public void setPoints(Edge e, ItemList points) {
    // Every element must be a Point, or the cast throws ClassCastException. The values are copied,
    // not the Point objects.
    PolylineLayout pl = getEdgeData(e);
    pl.clearPoints();
    for (ItemIterator it = points.iterator(); it.hasNext(); it.next()) {
      Point p = (Point) it.current();
      pl.addPoint(p.getX(), p.getY());
    }
  }

  public ItemList getPathPoints(Edge e) { return getPoints(e); }

  /** Source end, bend points and target end of e, in absolute coordinates. */
  public ItemList getPolyline(Edge e) {
    ItemList l = getPoints(e);
    // Safe to extend, since getPoints returns a new list.
    l.addFirst(getSourcePointAbs(e));
    l.add(getTargetPointAbs(e));
    return l;
  }

  // ---- the whole drawing
  /** The smallest rectangle that holds all nodes and bend points. */
  public Rectangle getBounds() {
    // The extremes start reversed, so the first value replaces them. -Double.MAX_VALUE is used
    // because Double.MIN_VALUE is the smallest positive double.
    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      NodeLayout nl = getNodeData(nc.node());
      minX = Math.min(minX, nl.getX());
      minY = Math.min(minY, nl.getY());
      maxX = Math.max(maxX, nl.getX() + nl.getWidth());
      maxY = Math.max(maxY, nl.getY() + nl.getHeight());
    }
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      PolylineLayout pl = getEdgeData(ec.edge());
      // Only bends are counted, not the edge ends.
      for (int i = 0; i < pl.pointCount(); i++) {
        Point p = pl.getPoint(i);
        minX = Math.min(minX, p.getX());
        minY = Math.min(minY, p.getY());
        maxX = Math.max(maxX, p.getX());
        maxY = Math.max(maxY, p.getY());
      }
    }
    // With no nodes and no bends, the rectangle is (0, 0, -1, -1).
    if (minX > maxX) return new Rectangle(0, 0, -1, -1);
    // floor and ceil make the rectangle cover fractional coordinates: minX 2.5 and maxX 7.2 give x
    // = 2, width 6.
    int x = (int) Math.floor(minX), y = (int) Math.floor(minY);
    return new Rectangle(x, y, (int) Math.ceil(maxX) - x, (int) Math.ceil(maxY) - y);
  }
  public Rectangle getSize() { return getBounds(); }

  // ---- the graph as a view of itself
  public Iterator nodeObjects() { return list(nodes()).iterator(); }
  public Iterator edgeObjects() { return list(edges()).iterator(); }
  public Object getSource(Object e) { return ((Edge) e).source(); }
  public Object getTarget(Object e) { return ((Edge) e).target(); }

  /** The key of v: the node itself here; graphs that mirror another graph map it to that graph's object. */
  public Object getNodeKey(Node v) { return v; }
  public Object getEdgeKey(Edge e) { return e; }

  /**
   * The keys of the present nodes, in a list of their own; a key that is a node or edge no longer
   * in its graph (one removed from the graph that this one mirrors) is left out.
   */
  public List<Object> nodeKeysSnapshot() {
    List<Object> l = new ArrayList<>();
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) addPresent(l, getNodeKey(nc.node()));
    return l;
  }

  public List<Object> edgeKeysSnapshot() {
    List<Object> l = new ArrayList<>();
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) addPresent(l, getEdgeKey(ec.edge()));
    return l;
  }

  private static void addPresent(List<Object> l, Object key) {
    // A removed node has no graph.
    if (key instanceof Node && ((Node) key).getGraph() == null) return;
    // An edge counts only while its graph still contains it.
    if (key instanceof Edge && !((Edge) key).getGraph().contains((Edge) key)) return;
    l.add(key);
  }

  private static List<Object> list(ItemIterator it) {
    List<Object> l = new ArrayList<>();
    // Collects the items up front, so the returned iterator does not walk the graph.
    for (; it.hasNext(); it.next()) l.add(it.current());
    return l;
  }

  // ---- edge paths as bend lists
  public PolylineLayout getEdgeBends(Edge e) { return getEdgeData(e); }
  public void removeEdgeBends(Edge e) { getEdgeData(e).clearPoints(); }

  /** Gives e the bend points of bends. */
  public void setEdgeBends(Edge e, PolylineLayout bends) {
    PolylineLayout pl = getEdgeData(e);
    // When bends is this edge's own layout, clearing would empty it before it is read, so the edge
    // is left as it is.
    if (pl == bends) return;
    pl.clearPoints();
    for (int i = 0; i < bends.pointCount(); i++) pl.addPoint(bends.getPoint(i).x, bends.getPoint(i).y);
  }

  // ---- maps
  public int nodeIdBound() { return nodeCapacity(); }
  public int edgeIdBound() { return edgeCapacity(); }
  public void releaseNodeMap(Embedding map) { disposeNodeMap(map); }
  public void releaseEdgeMap(graph.base.EdgeMap map) { disposeEdgeMap(map); }
  public void disposeMap(Embedding map) { disposeNodeMap(map); }
  public void disposeMap(graph.base.EdgeMap map) { disposeEdgeMap(map); }

  // ---- the labelers' names
  public graph.base.ArcCosts getData(Object key) { return getDataProvider(key); }
  public graph.base.ArcCosts getDataMap(String key) { return getDataProvider(key); }
  // ---- the mixed orthogonal layouter's names
  public graph.base.ArcCosts getArcCosts(Object key) { return getDataProvider(key); }
  public void setAttribute(Object key, graph.base.ArcCosts provider) { addDataProvider(key, provider); }
  /** Sorts the in-edges and the out-edges of every node (a null comparator leaves them). */
  public void sortEdges(java.util.Comparator inComp, java.util.Comparator outComp) {
    for (graph.base.NodeCursor nc = nodes(); nc.ok(); nc.next()) nc.node().sortEdges(inComp, outComp);
  }

  // ---- the sifting orderer's names: ports are edge ends, numbered by edge index
  public int portCount() { return edgeCapacity(); }
  public int portSlotCount() { return edgeCapacity(); }
  /** A data provider that makes a helper object for a graph (e.g. the sifting orderer's "groupingSupport"). */
  public interface ProviderFactory extends graph.base.ArcCosts { Object create(Graph graph); }
  /**
   * The provider must be a ProviderFactory, or the cast throws ClassCastException.
   */
  public ProviderFactory dataProvider(String key) { return (ProviderFactory) getDataProvider(key); }

  /** The box of v. */
  public geom.NodeBounds getBounds(Node v) {
    NodeLayout nl = getNodeData(v);
    return new geom.NodeBounds(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
  }

  public NodeLayout getNodeShape(Node v) { return getNodeData(v); }
  /** Takes e out of the lists of its ends; {@link #route(Edge)} appends it again (to reorder edges). */
  public void unroute(Edge e) { hideEdge(e); }
  public void route(Edge e) { appendEdge(e); }
  private Embedding embedding;

  /** The node map of angles that sequencers fill (created on first use). */
  public Embedding embedding() {
    // Made on first use and kept. setEmbedding replaces it.
    if (embedding == null) embedding = createNodeMap();
    return embedding;
  }
  public void setEmbedding(Embedding embedding) { this.embedding = embedding; }

  // ---- the short names of the ring layouts: centers, sizes, maps
  public int numberOfNodes() { return nodeCount(); }
  public Node[] Å() { return getNodeArray(); }
  /**
   * Creates a new node map on every call.
   */
  public Embedding ¢() { return createNodeMap(); }
  public void A(Embedding map) { disposeNodeMap(map); }
  /**
   * S and U both give the center x, and O and N the center y. Q gives the width and X the height.
   */
  public double S(Node v) { return getCenterX(v); }
  public double U(Node v) { return getCenterX(v); }
  public double O(Node v) { return getCenterY(v); }
  public double N(Node v) { return getCenterY(v); }
  public double Q(Node v) { return getWidth(v); }
  public double X(Node v) { return getHeight(v); }
  /**
   * B(Node, Point), D and B(Node, double, double) all put the center of v at the given point.
   */
  public void B(Node v, Point p) { setPosition(v, p.getX(), p.getY()); }
  public void D(Node v, double x, double y) { setPosition(v, x, y); }
  public void B(Node v, double x, double y) { setCenter(v, x, y); }
  public ItemList L(Edge e) { return getPoints(e); }
  public void setNodeSize(Node v, double width, double height) { setSize(v, width, height); }
  /** Half the larger side of v. */
  public double getRadius(Node v) { return Math.max(getWidth(v), getHeight(v)) / 2; }
  /**
   * Makes v a square of side 2r around its center: r = 10 gives 20 x 20.
   */
  public void setNodeRadius(Node v, double r) { setSize(v, 2 * r, 2 * r); }
  /** The node of a graph with one node. */
  public Node soleNode() { return firstNode(); }
  /** An upper bound of the node indices. */
  public int augmenterSize() { return nodeCapacity(); }
  /** Sorts the in-edges and the out-edges of every node (a null comparator keeps that order). */
  public void groupByComponents(java.util.Comparator inOrder, java.util.Comparator outOrder) {
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) nc.node().sortEdges(inOrder, outOrder);
  }
  /** Moves v by (dx, dy). */
  public void C(Node v, double dx, double dy) { setPosition(v, getCenterX(v) + dx, getCenterY(v) + dy); }

  /** The layout of v, to be changed in place. */
  public NodeLayout editBounds(Node v) { return getNodeData(v); }

  /** The path of edge e as kept here: end offsets and bend points. */
  public app.layout.BaseEditor getPort(Object e) {
    Edge edge = (Edge) e;
    // The ends stay offsets from the node centers. The bends are a new list.
    return new app.layout.BaseEditor(getSourcePoint(edge), getPoints(edge), getTargetPoint(edge));
  }
  public app.layout.BaseEditor getPortPair(Edge e) { return getPort(e); }

  // ---- the edge splitter's names: points as vectors, absolute
  public Node[] nodeArray() { return getNodeArray(); }
  public void dissolveNode(Node v) { removeNode(v); }
  public PolylineLayout routeOf(Edge e) { return getEdgeData(e); }

  /** The bend points of e. */
  public graph.geom.Polyline polylineOf(Edge e) {
    java.util.List<graph.geom.Vec2> l = new ArrayList<>();
    PolylineLayout pl = getEdgeData(e);
    for (int i = 0; i < pl.pointCount(); i++) l.add(pl.pointAt(i));
    return new graph.geom.Polyline(l);
  }

  public void setEdgePath(Edge e, graph.geom.Polyline path) {
    PolylineLayout pl = getEdgeData(e);
    pl.clearPoints();
    for (graph.geom.Vec2 p : path.points()) pl.addPoint(p.x(), p.y());
  }

  /** The source end of e. */
  public graph.geom.Vec2 anchorOf(Edge e) {
    Point p = getSourcePointAbs(e);
    return new graph.geom.Vec2(p.getX(), p.getY());
  }

  /** Puts the source end of e at p. */
  public void setEdgePoint(Edge e, graph.geom.Vec2 p) {
    // Stores p as an offset from the source's center.
    setSourcePoint(e, new Point(p.x() - getCenterX(e.source()), p.y() - getCenterY(e.source())));
  }

  /** Puts the target end of e on the side of its target that d points to. */
  public void setEdgeDirection(Edge e, graph.geom.Vec2 d) {
    // The side vector is scaled by half the target's size: (-1, 0) on a 40 x 20 target gives (-20,
    // 0), the middle of the left border, and (1, 1) gives the lower right corner.
    setTargetPoint(e, new Point(d.x() * getWidth(e.target()) / 2, d.y() * getHeight(e.target()) / 2));
  }

  /** The center of v. */
  public graph.geom.Vec2 positionOf(Node v) { return new graph.geom.Vec2(getCenterX(v), getCenterY(v)); }
  public void setNodePosition(Node v, graph.geom.Vec2 p) { setPosition(v, p.x(), p.y()); }
  public void setSize(Node v, layout.geom.Point2 size) { setNodeSize(v, size); }
  public void setNodeSize(Node v, layout.geom.Point2 size) { setSize(v, size.getWidth(), size.getHeight()); }
  /** The center of v; null for no node (empty cells of OrthogonalLayouter's grid). */
  public Point P(Node v) { return v == null ? null : getPosition(v); }
  public void A(Node v, layout.geom.Point2 size) { setNodeSize(v, size); }
  // UmlLayouter's short names: hide/show nodes and edges, centers, bends, bounds
  public void F(Node v) { hideNode(v); }
  public void G(Node v) { showNode(v); }
  public void A(Edge e) { showEdge(e); }
  public Point R(Node v) { return getPosition(v); }
  public void A(Node v, Point center) { setCenter(v, center); }
  public B.J.U R(Edge e) { return new B.J.U(getPoints(e)); }
  public void B(Edge e, ItemList bends) { setPoints(e, bends); }
  // B.G.F.T's short names: sizes, absolute end points S/O, end offsets N/U, bends, reversal
  public void A(Node v, double width, double height) { setSize(v, width, height); }
  public Point S(Edge e) { return getSourcePointAbs(e); }
  public Point O(Edge e) { return getTargetPointAbs(e); }
  public void D(Edge e, Point p) { setSourcePointAbs(e, p); }
  public void B(Edge e, Point p) { setTargetPointAbs(e, p); }
  public Point N(Edge e) { return getSourcePoint(e); }
  public Point U(Edge e) { return getTargetPoint(e); }
  public void A(Edge e, Point p) { setSourcePoint(e, p); }
  public void C(Edge e, Point p) { setTargetPoint(e, p); }
  public ItemList P(Edge e) { return getPoints(e); }
  /**
   * Swaps source and target of e through reverseEdge.
   */
  public void D(Edge e) { reverseEdge(e); }
  public boolean C(Edge e) { return contains(e); }
  /**
   * Same as getBounds.
   */
  public Rectangle È() { return getBounds(); }
  public void A(Object key, graph.base.ArcCosts provider) { addDataProvider(key, provider); }
}
