package app.edit.edge;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * The zoomable view of a view graph: a Swing component whose canvas ({@link DiagramPainter})
 * paints the background layer, the bottom layers, the graph (through its {@link Drawable}) and
 * the top layers. The view point is the world point at the canvas's upper left corner; world
 * coordinates times the zoom give canvas pixels. Fires "Graph2D", "Zoom" and "ViewPoint".
 */
public class Diagram extends JComponent implements EditorView, app.anim.Viewable {
  private Graph graph;
  private double zoom = 1;
  private double viewX, viewY;
  private Drawable drawable = new Renderer();
  private BackgroundLayer background;
  private boolean antialiased = true;
  private double gridSpacing = 10;
  private final List<Layer> bottomLayers = new ArrayList<>();
  private final List<Layer> topLayers = new ArrayList<>();
  private final DiagramPainter canvas;

  /** A view of graph; the second argument is not used. */
  public Diagram(Graph graph, Object unused) {
    setLayout(new BorderLayout());
    // createPainter runs inside this constructor, so a subclass override sees its own fields
    // before they are initialised.
    canvas = createPainter();
    add(canvas, BorderLayout.CENTER);
    // A null graph is replaced by an empty one, so graph is never null after construction;
    // setGraph(null) would throw at setEditorView.
    setGraph(graph != null ? graph : new Graph());
  }

  public Diagram(Graph graph) {
    this(graph, null);
  }

  /** A second view of the graph of other, at the same zoom and view point. */
  public Diagram(Diagram other) {
    this(other.getGraph(), null);
    // Assigned directly, so no Zoom or ViewPoint change fires for the copy.
    zoom = other.zoom;
    viewX = other.viewX;
    viewY = other.viewY;
  }

  /** The canvas of this view; subclasses paint differently. */
  DiagramPainter createPainter() { return new DiagramPainter(this); }

  // ---- the graph
  public Graph getGraph() { return graph; }

  public void setGraph(Graph g) {
    Graph old = graph;
    graph = g;
    g.setEditorView(this);
    // Setting the same graph again fires nothing, because firePropertyChange skips equal values.
    firePropertyChange("Graph2D", old, g);
    repaint();
  }

  public Drawable getDrawable() { return drawable; }
  public void setBackgroundLayer(BackgroundLayer b) { background = b; repaint(); }
  /** The distance of the grid points that edit modes snap to. */
  public double getGridSpacing() { return gridSpacing; }
  public void setGridSpacing(double s) { gridSpacing = s; }

  /** The component that fires the view's property changes. */
  public JComponent getPropertySource() { return this; }

  public void setAntialiased(boolean a) { antialiased = a; repaint(); }

  // ---- zoom and view point
  public double getZoom() { return zoom; }

  public void setZoom(double z) {
    double old = zoom;
    zoom = z;
    // Zoom must not be zero: the world conversions and getCenter divide by it.
    firePropertyChange("Zoom", old, z);
    repaint();
  }

  /** The world point at the upper left corner of the canvas. */
  public Point getViewPoint() { return new Point((int) Math.floor(viewX), (int) Math.floor(viewY)); }
  public Point2D getViewPoint2D() { return new Point2D.Double(viewX, viewY); }
  public Point getViewOrigin() { return getViewPoint(); }
  public Point getViewLocation() { return getViewPoint(); }
  public void setViewLocation(int x, int y) { setViewPoint(x, y); }

  public void setViewPoint(double x, double y) {
    Point2D old = getViewPoint2D();
    viewX = x;
    viewY = y;
    firePropertyChange("ViewPoint", old, getViewPoint2D());
    repaint();
  }

  /** The world point at the centre of the canvas. */
  public Point2D getCenter() {
    // The view point plus half the canvas in world units. A canvas of 800 x 600 at zoom 2 with
    // view point (100, 50) gives (300, 200).
    return new Point2D.Double(viewX + canvas.getWidth() / 2.0 / zoom, viewY + canvas.getHeight() / 2.0 / zoom);
  }
  public Point2D getViewCenter() { return getCenter(); }

  public void setCenter(double x, double y) {
    setViewPoint(x - canvas.getWidth() / 2.0 / zoom, y - canvas.getHeight() / 2.0 / zoom);
  }

  public void moveBy(double dx, double dy) { setViewPoint(viewX + dx, viewY + dy); }

  /** Zooms and moves so that the world rectangle fills the canvas. */
  public void setWorldRect(double x, double y, double w, double h) {
    doLayout();   // the canvas takes this view's size, which it may not have yet
    // The minimum of 1 keeps the zoom finite while the canvas is unsized, and 1e-9 guards empty
    // rectangles. A canvas of 800 x 600 and a rectangle of 400 x 100 give zoom min(2, 6) = 2.
    int cw = Math.max(1, canvas.getWidth()), ch = Math.max(1, canvas.getHeight());
    setZoom(Math.min(cw / Math.max(w, 1e-9), ch / Math.max(h, 1e-9)));
    // Must come after setZoom, because the offset from centre to view point depends on the zoom.
    setCenter(x + w / 2, y + h / 2);
  }

  /** The world rectangle that the canvas shows. */
  public Rectangle getVisibleRect() {
    // getBounds rounds outward to whole numbers, so the result covers the visible world.
    return new Rectangle2D.Double(viewX, viewY, canvas.getWidth() / zoom, canvas.getHeight() / zoom).getBounds();
  }

  public double toWorldX(int vx) { return viewX + vx / zoom; }
  public double toWorldY(int vy) { return viewY + vy / zoom; }
  /**
   * Rounds to the nearest pixel. With view point 100, zoom 2 and world x 110.3, the raw value is
   * 20.6, giving 21.
   */
  public int toViewX(double wx) { return (int) Math.round((wx - viewX) * zoom); }
  public int toViewY(double wy) { return (int) Math.round((wy - viewY) * zoom); }

  public void setViewport(double x, double y, double width, double height) { setWorldRect(x, y, width, height); }

  /** Repaints after a change of the graph. */
  public void refreshViewport() { repaint(); }
  public void update() { repaint(); }
  public void updateView() { repaint(); }

  // ---- layers
  private int layerChanges;

  /**
   * A layer added without a flag goes on top. layerChanges lets paintTopLayers notice a layer that
   * changes the lists while it paints.
   */
  public void addLayer(Layer l) { topLayers.add(l); layerChanges++; repaint(); }
  public void addLayer(Layer l, boolean top) { (top ? topLayers : bottomLayers).add(l); layerChanges++; repaint(); }

  public void removeLayer(Layer l) {
    // Removes the layer from both lists, whichever one holds it.
    topLayers.remove(l);
    bottomLayers.remove(l);
    layerChanges++;
    repaint();
  }

  public List<Layer> getTopLayers() { return topLayers; }
  public List<Layer> getBottomLayers() { return bottomLayers; }
  /**
   * Only the top layers, as the live list.
   */
  public List<Layer> getLayers() { return topLayers; }

  // A layer may move itself behind the others while it paints (removing and adding itself): it is
  // then painted once more at its new place.
  private void paintTopLayers(Graphics2D w) {
    // Identity sets, so that distinct layers that are equal by equals() are still told apart.
    java.util.Set<Layer> painted = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    java.util.Set<Layer> moved = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    for (int i = 0; i < topLayers.size(); i++) {
      Layer l = topLayers.get(i);
      if (!painted.add(l)) continue;
      int before = layerChanges;
      l.paint(w);
      if (layerChanges != before) {
        // A moved layer is painted again at most once, since moved remembers it. A layer that
        // moves itself on every paint therefore cannot loop forever.
        if (topLayers.contains(l) && moved.add(l)) painted.remove(l);
        // After the loop's i++ this restarts at index 0, because the list changed under the index.
        i = -1;
      }
    }
  }

  // ---- edit modes
  private final List<AbstractEditMode> modes = new ArrayList<>();
  private int drawMode;
  private double snapDistance;
  private double detailThreshold;
  private double rotation;
  private int verticalPolicy, horizontalPolicy;

  /** Installs mode: it gets the mouse and key events of the canvas. */
  public void addMode(AbstractEditMode mode) {
    // Null and already installed modes are ignored.
    if (mode == null || modes.contains(mode)) return;
    modes.add(mode);
    mode.setDiagram(this);
    canvas.addMouseListener(mode);
    canvas.addMouseMotionListener(mode);
    canvas.addKeyListener(mode);
    if (mode instanceof java.awt.event.MouseWheelListener) canvas.addMouseWheelListener((java.awt.event.MouseWheelListener) mode);
    // Activated last, once the mode knows its view and gets events.
    mode.activate(true);
  }

  /** Removes mode after it finished its gesture. */
  public void removeMode(AbstractEditMode mode) {
    if (!modes.remove(mode)) return;
    // The mode finishes its gesture while it is still attached to the canvas.
    mode.finish();
    canvas.removeMouseListener(mode);
    canvas.removeMouseMotionListener(mode);
    canvas.removeKeyListener(mode);
    if (mode instanceof java.awt.event.MouseWheelListener) canvas.removeMouseWheelListener((java.awt.event.MouseWheelListener) mode);
    mode.activate(false);
  }

  /** Makes mode the only mode of this view. */
  public void setEditMode(AbstractEditMode mode) {
    // Iterates over a copy because removeMode changes modes; setEditMode(null) leaves no mode.
    for (AbstractEditMode m : new ArrayList<>(modes)) removeMode(m);
    addMode(mode);
  }

  public List<AbstractEditMode> getModes() { return modes; }

  /** How the graph is drawn while a mode works (0 normal, 1 dragging, 3 creating an edge). */
  public void setDrawMode(int m) { drawMode = m; repaint(); }
  public void setDrawingMode(int m) { setDrawMode(m); }
  public void setMode(int m) { setDrawMode(m); }

  public void setViewCursor(java.awt.Cursor c) { canvas.setCursor(c); }
  /** Back to the default cursor after a gesture. */
  public void clear() { setViewCursor(java.awt.Cursor.getDefaultCursor()); }

  public void setViewCenter(double x, double y) { setCenter(x, y); }

  /** The distance within which modes snap to handle points (0: their default). */
  public double getSnapDistance() { return snapDistance; }

  /** Below this zoom the drawable may leave out details. */
  public void setDetailThreshold(double t) { detailThreshold = t; }

  /** Scroll bar policies (javax.swing.ScrollPaneConstants): this view shows none. */
  public void setScrollBarPolicy(int vertical, int horizontal) {
    // Only stored; this view has no scroll bars.
    verticalPolicy = vertical;
    horizontalPolicy = horizontal;
  }
  public void setMargins(int vertical, int horizontal) { setScrollBarPolicy(vertical, horizontal); }

  public void addOverlay(Layer l) { addLayer(l); }
  public void removeOverlay(Layer l) { removeLayer(l); }
  public void add(Layer l) { addLayer(l); }
  public void remove(Layer l) { removeLayer(l); }

  /** The graph, whose realizers the modes read. */
  public Graph getModel() { return getGraph(); }

  public java.awt.Dimension getCanvasSize() { return canvas.getSize(); }
  /** Where components painted for nodes are added while they paint. */
  public java.awt.Container getContainer() { return canvas; }

  /** Repaints the world rectangle (x, y, w, h). */
  public void repaint(double x, double y, double w, double h) {
    int vx = toViewX(x), vy = toViewY(y);
    // Rounded outward with a 1-pixel margin on each side so that antialiased edges are covered.
    // World (10, 10, 5, 5) at zoom 2 and view point (0, 0) gives the canvas rectangle (19, 19, 12,
    // 12).
    canvas.repaint(vx - 1, vy - 1, (int) Math.ceil(w * zoom) + 2, (int) Math.ceil(h * zoom) + 2);
  }
  public void repaint(Rectangle2D r) { repaint(r.getX(), r.getY(), r.getWidth(), r.getHeight()); }

  // a view copying another: its graph, zoom per axis, rotation, size and place
  public void setDiagram(Diagram d) { setGraph(d.getGraph()); }
  public double getScaleX() { return zoom; }
  public double getScaleY() { return zoom; }
  public void setScaleX(double s) { setZoom(s); }
  public void setScaleY(double s) { setZoom(s); }
  /** Rotation (radians) of the painted graph about the view centre. */
  public void setRotation(double r) { rotation = r; repaint(); }
  public void setWidth(int w) { setSize(w, getHeight()); }
  public void setHeight(int h) { setSize(getWidth(), h); }
  public void setX(int x) { setLocation(x, getY()); }
  public void setY(int y) { setLocation(getX(), y); }

  /** Centres the view of this component's own size on (x, y). */
  public void setPosition(double x, double y) { setViewPoint(x - getWidth() / 2.0 / zoom, y - getHeight() / 2.0 / zoom); }

  // ---- components
  public DiagramPainter getCanvasComponent() { return canvas; }
  public JComponent getCanvas() { return canvas; }
  public JComponent getComponent() { return this; }
  public Frame getFrame() {
    java.awt.Window w = SwingUtilities.getWindowAncestor(this);
    return w instanceof Frame ? (Frame) w : null;
  }

  /**
   * Paints the view into g in canvas pixels: background, bottom layers, graph (both passes of the
   * drawable), top layers. g must have a clip or it gets the canvas size.
   */
  public void paint(Graphics2D g) {
    // Graphics from printing or image rendering may come without a clip.
    if (g.getClip() == null) g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    if (background != null) {
      Rectangle c = g.getClipBounds();
      background.paint(g, c.x, c.y, c.width, c.height);
    }
    // Works on a copy so that the transform and hints do not leak into g; the copy is disposed in
    // finally.
    Graphics2D w = (Graphics2D) g.create();
    try {
      if (antialiased) w.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // The rotation comes first, so it turns the result in canvas pixels about the component's
      // centre.
      if (rotation != 0) w.rotate(rotation, getWidth() / 2.0, getHeight() / 2.0);
      // Scale then translate gives pixel = (world - view point) * zoom, the same as toViewX
      // without its rounding.
      w.scale(zoom, zoom);
      w.translate(-viewX, -viewY);
      for (Layer l : bottomLayers) l.paint(w);
      drawable.paint(w, graph);
      drawable.paintReversed(w, graph);
      // The graph's own layers paint above the graph and below the view's top layers.
      for (graph.base.ItemIterator it = graph.getLayerIterator(); it.ok(); it.next()) ((Layer) it.current()).paint(w);
      paintTopLayers(w);
    } finally {
      w.dispose();
    }
  }
}
