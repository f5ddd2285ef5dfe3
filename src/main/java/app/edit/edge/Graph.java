package app.edit.edge;

import app.diagram.group.GroupHierarchy;
import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.ItemIterator;
import graph.base.ItemList;
import graph.base.Node;
import graph.base.NodeCursor;
import layout.edge.EdgePort;
import layout.edge.LabelLayout;
import layout.edge.NodeLayout;
import layout.edge.PolylineLayout;
import layout.geom.Point;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The view graph: a layout graph whose nodes carry a {@link NodeRealizer} and whose edges carry
 * an {@link EdgeLayout}; it keeps the marks (selection) of nodes and edges, layers painted with
 * it, change listeners and update brackets. The other names of a member are synonyms that the
 * callers use.
 */
public class Graph extends layout.edge.Graph {
  /**
   * One set holds the marks of both nodes and edges.
   */
  private final Set<Object> marked = new HashSet<>();
  private final List<Layer> layers = new ArrayList<>();
  private final List<StateChangeListener> changeListeners = new ArrayList<>();
  private final Defaults defaults = new Defaults();
  private EditorView editorView;
  private URL url;
  /**
   * Depth of nested update brackets; fireChange stays silent while it is above zero.
   */
  private int updateDepth;
  private byte editState;

  public Graph() {
  }

  /** The realizers that new nodes and edges copy. */
  public static class Defaults {
    private final NodeRealizer nodeRealizer = new NodeRealizer();
    private final EdgeLayout edgeLayout = new EdgeLayout();

    /**
     * Each call returns a fresh copy, so no two items share a realizer with each other or with the
     * defaults.
     */
    public NodeRealizer newRealizer() { return nodeRealizer.copy(); }
    public EdgeLayout newLayout() { return edgeLayout.copy(); }
  }

  public Defaults getDefaults() { return defaults; }

  // ---- nodes and edges with their realizers
  public Node createNode() { return createNode(defaults.newRealizer()); }

  public Node createNode(NodeRealizer r) { return new RealizedNode(this, r); }
  public Node addNode(NodeRealizer r) { return createNode(r); }

  public Edge createEdge(Node v, Edge e1, Node w, Edge e2, int d1, int d2) {
    // Each new edge gets its own copy of the default layout.
    return new EdgeView(this, v, e1, w, e2, d1, d2, defaults.newLayout());
  }

  public Edge createEdge(Node v, Node w, EdgeLayout el) {
    // el is used as passed, not copied.
    return new EdgeView(this, v, null, w, null, AFTER, AFTER, el);
  }
  public Edge addEdge(Node v, Node w, EdgeLayout el) { return createEdge(v, w, el); }

  /** The node of this graph that stands for v: v itself where it belongs here, else null. */
  public Node findNode(Node v) { return contains(v) ? v : null; }

  /**
   * Creates and binds a realizer from the defaults on first read. Returns null for nodes that are
   * not RealizedNode, so the members below that dereference the result throw NullPointerException
   * for such nodes.
   */
  public NodeRealizer getNodeRealizer(Node v) {
    if (v instanceof RealizedNode) {
      RealizedNode rn = (RealizedNode) v;
      if (rn.binding == null) {
        rn.binding = defaults.newRealizer();
        rn.binding.setNode(v);
      }
      return rn.binding;
    }
    return null;
  }
  public NodeRealizer getRealizer(Node v) { return getNodeRealizer(v); }
  public NodeRealizer realizerOf(Node v) { return getNodeRealizer(v); }
  public NodeRealizer f(Node v) { return getNodeRealizer(v); }
  public NodeRealizer realizerFor(Node v) { return getNodeRealizer(v); }
  /** The text of the first label of v. */
  public String getNodeLabel(Node v) { return getNodeRealizer(v).getLabelText(); }
  public String e(Node v) { return getNodeLabel(v); }
  public String getLabel(Node v) { return getNodeLabel(v); }
  public void setLabel(Node v, String text) { getNodeRealizer(v).setLabelText(text); }

  /** Sets the text of the first label of e, adding a label where e has none. */
  public void setLabel(Edge e, String text) {
    EdgeLayout el = getEdgeLayout(e);
    if (el.labelCount() > 0) el.getLabel(0).setText(text); else el.addLabel(new EdgeLabel(text));
    fireChange();
  }
  /**
   * i indexes getNodeArray(); an index outside 0..nodeCount()-1 throws.
   */
  public NodeRealizer nodeAt(int i) { return getNodeRealizer(getNodeArray()[i]); }

  /**
   * Throws ClassCastException for nodes that are not RealizedNode. nodeChanged invalidates the
   * paths of v's edges for the new realizer.
   */
  public void setRealizer(Node v, NodeRealizer r) {
    ((RealizedNode) v).binding = r;
    r.setNode(v);
    nodeChanged(v);
  }

  /**
   * Creates the layout from the defaults on first read and gives it the edge as owner; returns
   * null for edges that are not EdgeView.
   */
  public EdgeLayout getEdgeLayout(Edge e) {
    if (e instanceof EdgeView) {
      EdgeView ev = (EdgeView) e;
      if (ev.layout == null) {
        ev.layout = defaults.newLayout();
        ev.layout.setOwner(ev);
      }
      return ev.layout;
    }
    return null;
  }
  public EdgeLayout edgeLayout(Edge e) { return getEdgeLayout(e); }
  public EdgeLayout getLayout(Edge e) { return getEdgeLayout(e); }
  public EdgeLayout getEdgeRealizer(Edge e) { return getEdgeLayout(e); }
  public EdgeLayout getShape(Edge e) { return getEdgeLayout(e); }
  public EdgeLayout edgeAt(Edge e) { return getEdgeLayout(e); }
  public EdgeLayout edgeAt(int i) { return getEdgeLayout(getEdgeArray()[i]); }
  public int lastIndex() { return edgeCount() - 1; }

  /**
   * Throws ClassCastException for edges that are not EdgeView.
   */
  public void setEdgeLayout(Edge e, EdgeLayout el) {
    ((EdgeView) e).layout = el;
    el.setOwner((EdgeView) e);
    fireChange();
  }

  public boolean isEmpty() { return nodeCount() == 0; }

  /** All bends of all edges, in edge order. */
  public PortCursor bends() { return new ShapeVertexIterator(this); }

  // ---- node geometry through the realizers
  public double getX(Node v) { return getNodeRealizer(v).getX(); }
  public double getY(Node v) { return getNodeRealizer(v).getY(); }
  public double getWidth(Node v) { return getNodeRealizer(v).getWidth(); }
  public double getHeight(Node v) { return getNodeRealizer(v).getHeight(); }

  // ---- marks and selection
  public boolean isNodeMarked(Node v) { return marked.contains(v); }
  public boolean isEdgeMarked(Edge e) { return marked.contains(e); }
  public boolean isSelected(Node v) { return isNodeMarked(v); }
  public boolean isSelected(Edge e) { return isEdgeMarked(e); }

  public void setNodeMarked(Node v, boolean b) {
    // add and remove return true only when the set changed, so repeating the same state fires
    // nothing.
    if (b ? marked.add(v) : marked.remove(v)) {
      nodeChanged(v);
      // Change listeners are told before selection listeners.
      fireSelection(v);
    }
  }
  public void setSelected(Node v, boolean b) { setNodeMarked(v, b); }
  public void setNodeSelected(Node v, boolean b) { setNodeMarked(v, b); }

  public void setEdgeMarked(Edge e, boolean b) {
    if (b ? marked.add(e) : marked.remove(e)) {
      fireChange();
      fireSelection(e);
    }
  }
  public void setSelected(Edge e, boolean b) { setEdgeMarked(e, b); }
  public void setEdgeSelected(Edge e, boolean b) { setEdgeMarked(e, b); }

  // ---- selection listeners: told of each node or edge whose selection state changed
  private final List<StateChangeListener> selectionListeners = new ArrayList<>();
  public void addSelectionListener(StateChangeListener l) { selectionListeners.add(l); }

  private void fireSelection(Object subject) {
    StateChange c = new StateChange(this, subject);
    // Iterates over a copy, so a listener may add or remove listeners during the call.
    for (StateChangeListener l : new ArrayList<>(selectionListeners)) l.selectionChanged(c);
  }

  public NodeCursor selectedNodes() {
    ItemList l = new ItemList();
    // The result follows the node order of the graph, not the order in which items were marked.
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) if (isNodeMarked(nc.node())) l.add(nc.node());
    return new graph.base.NodeList(l).nodes();
  }
  // UpwardModule's short names
  public NodeCursor û() { return selectedNodes(); }
  public EdgeCursor ô() { return selectedEdges(); }
  public EdgeLayout X(Edge e) { return getEdgeLayout(e); }
  public void A(Node v, double width, double height) { setSize(v, width, height); }
  public void A(Node v, NodeRealizer r) { setRealizer(v, r); }
  public void J(String key) { removeDataProvider(key); }
  public boolean C(Edge e) { return contains(e); }
  public void ú() { updateViews(); }
  /** The edge maps and node maps registered as data providers. */
  public EdgeMap[] w() {
    List<EdgeMap> maps = new ArrayList<>();
    for (Object key : getDataProviderKeys()) if (getDataProvider(key) instanceof EdgeMap) maps.add((EdgeMap) getDataProvider(key));
    return maps.toArray(new EdgeMap[0]);
  }
  public graph.base.Embedding[] s() {
    List<graph.base.Embedding> maps = new ArrayList<>();
    for (Object key : getDataProviderKeys()) if (getDataProvider(key) instanceof graph.base.Embedding) maps.add((graph.base.Embedding) getDataProvider(key));
    return maps.toArray(new graph.base.Embedding[0]);
  }
  public void setLabelText(Node v, String text) { setLabel(v, text); }
  // SketchDrivenLayouter's names: data, marks as 'visible', corners, bounds
  public void setData(Object key, ArcCosts provider) { addDataProvider(key, provider); }
  public void removeData(Object key) { removeDataProvider(key); }
  public Object[] getDataKeys() { return getDataProviderKeys(); }
  public void setVisible(Edge e, boolean marked) { setSelected(e, marked); }
  public void setVisible(EdgeCursor ec, boolean marked) { for (; ec.ok(); ec.next()) setSelected(ec.edge(), marked); }
  /** Whether v is in the graph and not hidden. */
  public boolean isVisible(Node v) { return contains(v); }
  public boolean hasEdge(Edge e) { return contains(e); }
  public double getCornerX(Node v) { return getX(v); }
  public double getCornerY(Node v) { return getY(v); }
  public geom.NodeBounds getNodeBounds(Node v) { return getBounds(v); }
  public void applyChanges() { updateViews(); }


  public EdgeCursor selectedEdges() {
    ItemList l = new ItemList();
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) if (isEdgeMarked(ec.edge())) l.add(ec.edge());
    return new graph.base.EdgeSet(l).edges();
  }

  public void unselectAll() {
    if (marked.isEmpty()) return;
    // The copy is taken before clearing so that each formerly marked item still gets its own
    // selection event, after the single change event.
    List<Object> was = new ArrayList<>(marked);
    marked.clear();
    fireChange();
    for (Object o : was) fireSelection(o);
  }
  public void clearSelection() { unselectAll(); }

  public void removeNode(Node v) {
    // The edges are read from v before super.removeNode, while v still lists them, so their marks
    // go too.
    for (Edge e : v.edgeArray()) marked.remove(e);
    marked.remove(v);
    super.removeNode(v);
    fireChange();
  }

  public void removeEdge(Edge e) {
    marked.remove(e);
    super.removeEdge(e);
    fireChange();
  }

  // ---- changes and listeners
  public void addChangeListener(StateChangeListener l) { changeListeners.add(l); }
  public void removeChangeListener(StateChangeListener l) { changeListeners.remove(l); }

  /** Tells the change listeners that the graph changed, unless inside an update bracket. */
  public void fireChange() {
    // Changes inside a bracket are dropped here; the outermost endUpdate fires one change instead.
    if (updateDepth > 0) return;
    StateChange c = new StateChange(this);
    for (StateChangeListener l : new ArrayList<>(changeListeners)) l.onUpdate(c);
  }

  /** Tells the listeners that v changed; the paths of its edges are rebuilt from its new place. */
  public void nodeChanged(Node v) {
    // Each edge of v is invalidated so that its path is rebuilt from v's new place.
    for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) getEdgeLayout(ec.edge()).invalidate();
    fireChange();
  }
  public void nodeChanged(app.edit.edge.Node bend) { fireChange(); }

  public void beginUpdate() {
    updateDepth++;
    super.beginUpdate();
  }

  /** Closes an update bracket; the outermost one tells the change listeners. */
  public void endUpdate() {
    super.endUpdate();
    // The depth never drops below zero; an unmatched endUpdate fires nothing.
    if (updateDepth > 0 && --updateDepth == 0) fireChange();
  }
  public void beginChange() { beginUpdate(); }
  public void endChange() { endUpdate(); }
  public void beginEdit() { beginUpdate(); }
  public void endEdit() { endUpdate(); }
  /**
   * Like any fireChange, this is silent inside an update bracket.
   */
  public void commitChanges() { fireChange(); }

  /** Tells the listeners that a property of a node label changed. */
  public void fireLabelChange(CroppingLabel label, String property, String oldValue, String newValue) {
    fireChange();
  }

  public byte getEditState() { return editState; }
  public void setEditState(byte s) { editState = s; }

  public void updateView() {
    // Does nothing while no view is set.
    if (editorView != null) editorView.update();
  }
  public void updateViews() { updateView(); }

  public EditorView getEditorView() { return editorView; }
  /** The view that shows the graph, or null. */
  public Diagram getDiagram() { return editorView instanceof Diagram ? (Diagram) editorView : null; }

  /** Where the graph was read from or is written to. */
  public URL getUrl() { return url; }
  public void setUrl(URL u) { url = u; }
  public void setEditorView(EditorView v) { editorView = v; }

  // ---- layers painted with the graph
  public void addLayer(Layer l) { layers.add(l); }
  public void removeLayer(Layer l) { layers.remove(l); }
  public ItemIterator getLayerIterator() { return new ItemList(layers).cursor(); }
  /** A path stroke is painted with the graph while it is drawn. */
  public void beginStroke(Animations.PathStroke s) { addLayer(s); }
  public void endStroke(Animations.PathStroke s) { removeLayer(s); }

  public GroupHierarchy groupHierarchy() { return GroupHierarchy.forGraph(this); }

  // ---- data
  public ArcCosts getEdgeData(Object key) { return getDataProvider(key); }
  /** Styles: data providers that tell layouters and painters about the items. */
  public ArcCosts getStyle(Object key) { return getDataProvider(key); }
  public void setStyle(Object key, ArcCosts style) { addDataProvider(key, style); }
  public void removeStyle(Object key) { removeDataProvider(key); }

  // ---- bounds
  /** The union of the node and edge bounds; empty for an empty graph. */
  public Rectangle getBounds() {
    Rectangle2D.Double r = new Rectangle2D.Double();
    // Starts from the first item's bounds, because adding to the initial empty rectangle would
    // pull the union to (0,0).
    boolean first = true;
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      Rectangle2D.Double b = new Rectangle2D.Double();
      getNodeRealizer(nc.node()).computeBounds(b);
      if (first) r.setRect(b); else r.add(b);
      first = false;
    }
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      Rectangle2D b = getEdgeLayout(ec.edge()).getBounds();
      if (first) r.setRect(b); else r.add(b);
      first = false;
    }
    // Rounds outward to whole pixels: x from 0.5 to 2.3 gives x = 0, width = 3. An empty graph
    // gives (0,0,0,0).
    return r.getBounds();
  }
  public Rectangle getBoundingBox() { return getBounds(); }
  public Rectangle computeBounds() { return getBounds(); }
  public Rectangle getLayoutBounds() { return getBounds(); }
  public Rectangle getVisibleRect() { return getBounds(); }

  /** Moves all nodes and bends so that the bounds start at (x, y). */
  public void moveTo(double x, double y) {
    Rectangle b = getBounds();
    // Measured from the rounded corner: with bounds at (10,20), moveTo(0,0) gives dx = -10, dy =
    // -20.
    double dx = x - b.x, dy = y - b.y;
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      NodeRealizer r = getNodeRealizer(nc.node());
      r.setLocation(r.getX() + dx, r.getY() + dy);
    }
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      EdgeLayout el = getEdgeLayout(ec.edge());
      for (int i = 0; i < el.bendCount(); i++) {
        app.edit.edge.Node p = el.getBend(i);
        p.setPosition(p.getX() + dx, p.getY() + dy);
      }
    }
    // One change for the whole move, after all nodes and bends have been shifted.
    fireChange();
  }

  /** The first edge, or null. */
  public Edge getEdge() { return firstEdge(); }

  /** The nodes, edges, bends and labels at (x, y) (only the first one with firstOnly). */
  public ItemList getItemsAt(double x, double y, boolean firstOnly) {
    HitTest h = new HitTest(this, x, y, firstOnly);
    ItemList l = new ItemList();
    ItemIterator[] its = { h.nodeHitIterator(), h.edgeHitIterator(), h.bendHitIterator(), h.labelHitIterator(), h.segmentHitIterator(), h.portHitIterator() };
    // The list holds nodes first, then edges, bends, labels, segments and ports.
    for (ItemIterator it : its) for (; it.ok(); it.next()) l.add(it.current());
    return l;
  }
  /** The node labels at (x, y) (only the first one with firstOnly). */
  public ItemList itemsAt(double x, double y, boolean firstOnly) {
    ItemList l = new ItemList();
    for (ItemIterator it = new HitTest(this, x, y, firstOnly).segmentHitIterator(); it.ok(); it.next()) l.add(it.current());
    return l;
  }

  // ---- edits
  private final javax.swing.undo.UndoManager undoManager = new javax.swing.undo.UndoManager();

  /** Records an undoable edit of the graph. */
  public void addEdit(javax.swing.undo.UndoableEdit edit) { undoManager.addEdit(edit); }
  public javax.swing.undo.UndoManager getUndoManager() { return undoManager; }

  /** Records an edit that puts back copies of the realizers the nodes have now. */
  public void backupNodeRealizers(NodeCursor nc) {
    final List<Node> vs = new ArrayList<>();
    final List<NodeRealizer> rs = new ArrayList<>();
    for (; nc.ok(); nc.next()) {
      vs.add(nc.node());
      // Copies are taken now, so later edits of the live realizers do not reach the backup.
      rs.add(getNodeRealizer(nc.node()).copy());
    }
    addEdit(new javax.swing.undo.AbstractUndoableEdit() {
      public void undo() {
        super.undo();
        // setRealizer fires a change for each restored node.
        for (int i = 0; i < vs.size(); i++) setRealizer(vs.get(i), rs.get(i));
      }
    });
  }

  /** Records an edit that puts back copies of the layouts the edges have now. */
  public void backupEdgeRealizers(EdgeCursor ec) {
    final List<Edge> es = new ArrayList<>();
    final List<EdgeLayout> ls = new ArrayList<>();
    for (; ec.ok(); ec.next()) {
      es.add(ec.edge());
      // Copies are taken now, so later edits of the live layouts do not reach the backup.
      ls.add(getEdgeLayout(ec.edge()).copy());
    }
    addEdit(new javax.swing.undo.AbstractUndoableEdit() {
      public void undo() {
        super.undo();
        // setEdgeLayout fires a change for each restored edge.
        for (int i = 0; i < es.size(); i++) setEdgeLayout(es.get(i), ls.get(i));
      }
    });
  }

  // ---- the layout graph's records, read from the realizers
  public NodeLayout getNodeData(Node v) { return getNodeRealizer(v); }

  public PolylineLayout getEdgeData(Edge e) {
    final EdgeLayout el = getEdgeLayout(e);
    // The returned record reads and writes el directly; it is not a snapshot.
    return new PolylineLayout() {
      public int pointCount() { return el.pointCount(); }
      public Point getPoint(int i) {
        app.edit.edge.Node b = el.getBend(i);
        return new Point(b.getX(), b.getY());
      }
      public void setPoint(int i, double x, double y) { el.getBend(i).setPosition(x, y); }
      public void addPoint(double x, double y) { el.addPoint(x, y); }
      public void clearPoints() { el.clearBends(); }
      public Point getSourcePoint() { return offset(el.getSourcePort(), el.getSourceRealizer()); }
      public Point getTargetPoint() { return offset(el.getTargetPort(), el.getTargetRealizer()); }
      public void setSourcePoint(Point p) { place(el.getSourcePort(), el.getSourceRealizer(), p); }
      public void setTargetPoint(Point p) { place(el.getTargetPort(), el.getTargetRealizer(), p); }
    };
  }

  // ports and the layout graph both hold offsets from the node's centre
  private static Point offset(Port p, NodeRealizer r) {
    return new Point(p.getX(), p.getY());
  }

  private static void place(Port p, NodeRealizer r, Point c) {
    p.setLocation(c.getX(), c.getY());
  }

  public LabelLayout[] getNodePorts(Node v) {
    NodeRealizer r = getNodeRealizer(v);
    LabelLayout[] a = new LabelLayout[r.labelCount()];
    for (int i = 0; i < a.length; i++) a[i] = r.getLabel(i);
    return a;
  }

  public EdgePort[] getEdgePorts(Edge e) {
    EdgeLayout el = getEdgeRealizer(e);
    EdgePort[] a = new EdgePort[el.labelCount()];
    for (int i = 0; i < a.length; i++) a[i] = el.getLabel(i);
    return a;
  }

  public Node getNodeOfPort(LabelLayout port) {
    NodeRealizer r = ((CroppingLabel) port).getNode();
    return r == null ? null : r.getNode();
  }

  public Edge getEdgeOfPort(EdgePort port) { return ((EdgeLabel) port).getEdge(); }
}
