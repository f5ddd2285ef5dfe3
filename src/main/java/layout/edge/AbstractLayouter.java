package layout.edge;

import graph.base.Edge;
import graph.base.Embedding;
import graph.base.NodeCursor;
import graph.base.Node;
import graph.centrality.ComponentSplitter;
import layout.edge.transform.GraphTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Base of the layouters. {@link #doLayout} checks {@link #isApplicable}, runs the work hook
 * ({@link #prepare}, which by default calls {@link #layout}, which by default calls
 * {@link #applyLayout}: a subclass overrides one of them; one whose work needs a connected graph
 * runs it on each component alone through {@link #layoutComponents}) and then finishes the
 * drawing: with
 * auto grid on, node centers snap to the grid of the spacing; normalized, the drawing is moved
 * so that its bounds start at the origin. A reversible layouter puts the nodes back where they
 * were when the run fails.
 */
public abstract class AbstractLayouter implements Layouter, GraphView {
  private boolean autoGrid;
  private boolean normalized;
  private boolean reversible = true;
  private double spacing;
  private Object model = new ColorPreviewModel();

  public AbstractLayouter() {
  }

  /** Puts the settings of this base back to their defaults. */
  public void init() {
    // Also replaces a model set with setModel by a new ColorPreviewModel.
    autoGrid = false;
    normalized = false;
    reversible = true;
    spacing = 0;
    model = new ColorPreviewModel();
  }

  public boolean canLayout(Graph graph) {
    return isApplicable(graph);
  }

  protected boolean isApplicable(Graph graph) {
    return true;
  }

  public void doLayout(Graph graph) {
    // Fails before anything in graph has changed.
    if (!canLayout(graph)) {
      throw new IllegalArgumentException("graph cannot be laid out by " + getClass().getName());
    }
    // Top-left corners in node order. restore pairs them by that same order and stops at the
    // shorter of the two.
    List<double[]> before = reversible ? corners(graph) : null;
    try {
      prepare(graph);
    } catch (RuntimeException ex) {
      // Only a RuntimeException restores. Only node locations come back; edges keep what prepare
      // did to them.
      if (before != null) restore(graph, before);
      throw ex;
    }
    // Mirroring, snapping and normalizing run only after prepare succeeds, in this order.
    if (reversed) mirror(graph);
    // For example, with spacing 10 a centre at 14 goes to 10 and one at 15 goes to 20.
    if (autoGrid && spacing > 0) snapToGrid(graph);
    // An empty graph is left alone. Otherwise nodes and bend points shift by the top-left corner
    // of the bounds, e.g. bounds at (40, -10) move everything by (-40, 10).
    if (normalized && graph.nodeCount() > 0) {
      java.awt.Rectangle r = graph.getBounds();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        graph.setLocation(v, graph.getX(v) - r.x, graph.getY(v) - r.y);
      }
      for (graph.base.EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        PolylineLayout pl = graph.getEdgeLayout(ec.edge());
        for (int i = 0; i < pl.pointCount(); i++) {
          pl.setPoint(i, pl.getPoint(i).getX() - r.x, pl.getPoint(i).getY() - r.y);
        }
      }
    }
  }

  /**
   * Runs work on every connected component of graph as if it were alone (the others hidden), then
   * places the components clear of each other: side by side from the place of the first, left to
   * right, a node size apart. The nodes and edges come back in their order.
   */
  public static void layoutComponents(Graph graph, Consumer<Graph> work) {
    Embedding comp = graph.createNodeMap();
    int count = ComponentSplitter.assignComponents(graph, comp);
    // With zero or one component, work runs on the whole graph and nothing is hidden.
    if (count < 2) {
      graph.disposeNodeMap(comp);
      work.accept(graph);
      return;
    }
    Node[] nodes = graph.getNodeArray();
    Edge[] edges = graph.getEdgeArray();
    double gap = 0, x = 0, y = 0;
    // The gap is the largest node width or height, e.g. nodes of 30x20 and 50x10 give 50.
    for (Node v : nodes) gap = Math.max(gap, Math.max(graph.getWidth(v), graph.getHeight(v)));
    try {
      for (int c = 0; c < count; c++) {
        show(graph, nodes, edges, comp, c);
        work.accept(graph);
        java.awt.Rectangle r = graph.getBounds();
        // The first component's top-left corner is the anchor. Later components are moved to its
        // top, to the right of the previous one.
        if (c == 0) {
          x = r.x;
          y = r.y;
        }
        GraphTransform.translate(graph, x - r.x, y - r.y);
        // For example, if the first bounds have x 0 and width 100 and the gap is 50, the next
        // component starts at 150.
        x += r.width + gap;
      }
    } finally {
      // Everything is shown again even when work throws.
      show(graph, nodes, edges, comp, -1);
      graph.disposeNodeMap(comp);
    }
  }

  /** Shows the nodes of component c (all for -1) and their edges, in their order; hides the others. */
  private static void show(Graph graph, Node[] nodes, Edge[] edges, Embedding comp, int c) {
    // All nodes are hidden first and then shown in array order, so the node order stays as before.
    for (Node v : nodes) graph.hideNode(v);
    for (Node v : nodes) {
      if (c < 0 || comp.getInt(v) == c) graph.showNode(v);
    }
    for (Edge e : edges) {
      // An edge goes with its source's component. Its target is in the same component.
      if (c < 0 || comp.getInt(e.source()) == c) graph.showEdge(e);
    }
  }

  /** The work of the layouter. */
  protected void prepare(Graph graph) {
    // A subclass overrides one of prepare, layout or applyLayout. Overriding prepare skips the
    // other two unless it calls super.
    layout(graph);
  }

  protected void layout(Graph graph) {
    applyLayout(graph);
  }

  private void snapToGrid(Graph graph) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      graph.setPosition(v, Math.round(graph.getCenterX(v) / spacing) * spacing,
          Math.round(graph.getCenterY(v) / spacing) * spacing);
    }
  }

  private static List<double[]> corners(Graph graph) {
    List<double[]> l = new ArrayList<>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      l.add(new double[] {graph.getX(nc.node()), graph.getY(nc.node())});
    }
    return l;
  }

  private static void restore(Graph graph, List<double[]> corners) {
    int i = 0;
    // Stops at the shorter of the nodes and the saved corners.
    for (NodeCursor nc = graph.nodes(); nc.ok() && i < corners.size(); nc.next(), i++) {
      graph.setLocation(nc.node(), corners.get(i)[0], corners.get(i)[1]);
    }
  }

  // ---- mirroring and previews
  private boolean reversed;
  private boolean preview;
  private boolean readOnly;
  private GraphView view;
  private final LayoutSettings settings = new LayoutSettings();

  /** Whether {@link #doLayout} mirrors the drawing top-down when done. */
  public void setReversed(boolean reversed) { this.reversed = reversed; }

  private static void mirror(Graph graph) {
    layout.edge.transform.GraphTransform t = new layout.edge.transform.GraphTransform();
    t.setMode(layout.edge.transform.GraphTransform.MIRROR_X);
    t.apply(graph);
  }

  public boolean isPreview() { return preview; }
  public void setPreview(boolean preview) { this.preview = preview; }
  /** A read-only layouter never changes what it paints. */
  public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
  public GraphView getView() { return view; }
  public void setView(GraphView view) { this.view = view; }
  public LayoutSettings getSettings() { return settings; }

  /**
   * Shows graph in the view: a read-only layouter shows it as it is; a previewing layouter in
   * real time shows its layout of graph and then puts the old layout back; otherwise it lays out
   * graph and shows it.
   */
  public void paint(Graph graph) {
    // When read-only, or previewing without real time, the graph is painted without a layout.
    if (readOnly || (preview && !settings.isRealTime())) {
      if (view != null) view.paint(graph);
      return;
    }
    if (!preview) {
      doLayout(graph);
      if (view != null) view.paint(graph);
      return;
    }
    // Node bounds and edge points are kept by object, so they can be put back after the preview.
    java.util.Map<Object, Object> old = new java.util.HashMap<>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      old.put(v, new double[] {graph.getX(v), graph.getY(v), graph.getWidth(v), graph.getHeight(v)});
    }
    for (graph.base.EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      graph.base.Edge e = ec.edge();
      old.put(e, new Object[] {graph.getSourcePoint(e), graph.getPoints(e), graph.getTargetPoint(e)});
    }
    try {
      doLayout(graph);
      if (view != null) view.paint(graph);
    } finally {
      for (java.util.Map.Entry<Object, Object> en : old.entrySet()) {
        if (en.getKey() instanceof Node) {
          double[] b = (double[]) en.getValue();
          graph.getNodeLayout(en.getKey()).setSize(b[2], b[3]);
          graph.setLocation((Node) en.getKey(), b[0], b[1]);
        } else {
          Object[] p = (Object[]) en.getValue();
          graph.base.Edge e = (graph.base.Edge) en.getKey();
          graph.setSourcePoint(e, (layout.geom.Point) p[0]);
          graph.setPoints(e, (graph.base.ItemList) p[1]);
          graph.setTargetPoint(e, (layout.geom.Point) p[2]);
        }
      }
    }
  }

  public void setAutoGrid(boolean autoGrid) { this.autoGrid = autoGrid; }
  public void setNormalized(boolean normalized) { this.normalized = normalized; }
  public void setReversible(boolean reversible) { this.reversible = reversible; }
  public void setSpacing(double spacing) { this.spacing = spacing; }

  /** The settings object the layouter hands to its engine. */
  public Object getModel() { return model; }
  public void setModel(Object model) { this.model = model; }
}
