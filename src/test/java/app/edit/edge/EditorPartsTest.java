/*
 * Tests editor parts that plug into a Diagram view, driven by the mouse helpers from
 * EditModesTest: a handle mode, dispatch of clicks to floating components, the sub-modes of a
 * selection tool, a ModeManager switching, pushing and popping modes, an overview panel that shows
 * and moves the main view, clipboard actions with grid snapping, and a node painted by a component
 * factory. Context is the minimal EditorContext the manager and the actions need.
 */
package app.edit.edge;

import static app.edit.edge.EditModesTest.drag;
import static app.edit.edge.EditModesTest.node;
import static app.edit.edge.EditModesTest.send;
import static app.edit.edge.EditModesTest.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graph.base.Node;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ChangeListener;
import layout.geom.Point;
import org.junit.jupiter.api.Test;

/** Handles, floating components, the mode manager, the overview and the clipboard actions. */
class EditorPartsTest {
  /** An editor context around one view. */
  static class Context implements EditorContext {
    final Diagram view;
    /**
     * Set through setModeManager; the ModeManager constructor fills it, as the test of the manager
     * asserts.
     */
    ModeManager manager;
    /**
     * Collects every edge change event passed to the context.
     */
    final List<EditorEvent> listeners = new ArrayList<>();
    Context(Diagram view) { this.view = view; }
    public void onEdgeChanged(EditorEvent e) { listeners.add(e); }
    public EditorView getView() { return view; }
    public ModeManager getSettings() { return manager; }
    public void setModeManager(ModeManager m) { manager = m; }
  }

  static BufferedImage paint(JComponent c) {
    // BufferedImage rejects a width or height of zero, so the component must have a size first.
    BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    c.paint(g);
    g.dispose();
    return img;
  }

  @Test
  void handleInteractionDragsTheHandleOfARegisteredElement() {
    Diagram d = view(new Graph());
    // At zoom 2 every pixel is half a world unit, which the drag assertion uses.
    d.setZoom(2);
    List<Point> drags = new ArrayList<>();
    Handle handle = new Handle() {
      boolean active;
      public boolean isActive() { return active; }
      public boolean isDraggable() { return true; }
      public boolean accepts(MapMouseEvent e) { return true; }
      public void initialize() { active = true; }
      // Records world coordinates, so the test can tell whether pixels were converted.
      public void drag(MapMouseEvent e) { drags.add(new Point(e.getX(), e.getY())); }
      public void release() { active = false; }
      public void addChangeListener(ChangeListener l) { }
      public void removeChangeListener(ChangeListener l) { }
    };
    // a handle that fails to initialize and can't be dragged does not hide the others
    Handle stuck = new Handle() {
      public boolean isActive() { return false; }
      public boolean isDraggable() { return false; }
      public boolean accepts(MapMouseEvent e) { return false; }
      public void initialize() { }
      public void drag(MapMouseEvent e) { }
      public void release() { }
      public void addChangeListener(ChangeListener l) { }
      public void removeChangeListener(ChangeListener l) { }
    };
    HandleInteraction mode = new HandleInteraction();
    // The handle for x below 50, the stuck handle for x above 100, and none in between.
    mode.addHandler((StyledElement) (view, x, y, hit) -> x < 50 ? handle : x > 100 ? stuck : null);
    d.addMode(mode);
    // The move first meets the stuck handle; it never becomes active, so the press that follows
    // still reaches the working handle.
    send(d.getCanvas(), MouseEvent.MOUSE_MOVED, 300, 20, 0);
    drag(d, 20, 20, 40, 60);
    assertSame(handle, mode.getActive());
    // The second recorded drag came from pixel 40,60, which at zoom 2 is world 20,30.
    assertEquals(new Point(20, 30), drags.get(1));   // world = pixels / zoom
    mode.releaseActive();
    assertFalse(handle.isActive());
  }

  @Test
  void floatingDispatcherHandsAClickToTheComponentUnderIt() {
    Diagram d = view(new Graph());
    JLabel floating = new JLabel("x");
    floating.setSize(60, 20);
    List<java.awt.Point> clicks = new ArrayList<>();
    floating.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) { clicks.add(e.getPoint()); }
    });
    FloatingEventDispatcher mode = new FloatingEventDispatcher();
    // The label is placed at 50,50 and is 60 by 20, so it covers 50..110 by 50..70.
    mode.addFloatingComponent(floating, AffineTransform.getTranslateInstance(50, 50));
    d.addMode(mode);
    try {
      // The first click lands inside the label at local 15,8; the second, at 5,5, misses it and
      // records nothing.
      send(d.getCanvas(), MouseEvent.MOUSE_CLICKED, 65, 58, 0);
      send(d.getCanvas(), MouseEvent.MOUSE_CLICKED, 5, 5, 0);
    } finally {
      // Removing the mode in finally keeps it off the view even when dispatch throws.
      d.removeMode(mode);
    }
    assertEquals(List.of(new java.awt.Point(15, 8)), clicks);
  }

  @Test
  void selectionToolHandsADragOnTheBackgroundToTheRectangleModeAndAClickToTheReleaseMode() {
    Graph g = new Graph();
    Node a = node(g, 10, 10, 20, 20), b = node(g, 100, 100, 20, 20);
    Diagram d = view(g);
    List<String> clicks = new ArrayList<>();
    // Each sub-mode is replaced; only the release mode records where a click was let go.
    SelectionTool tool = new SelectionTool() {
      protected AbstractEditMode createPressMode() { return new MoveTool(); }
      protected AbstractEditMode createDragMode() { return new MoveTool(); }
      protected AbstractEditMode createRectangleMode() { return new BaseFilter(); }
      protected AbstractEditMode createReleaseMode() {
        return new MoveTool() {
          public void onRelease(double x, double y) { clicks.add(x + "," + y); }
        };
      }
    };
    d.addMode(tool);
    // The rectangle from 0,0 to 50,50 covers a at 10..30 but not b at 100..120, and no top layer
    // is left once it is released.
    drag(d, 0, 0, 1, 1, 50, 50);   // a move of 1 px is no drag yet
    assertTrue(g.isSelected(a));
    assertFalse(g.isSelected(b));
    assertTrue(d.getTopLayers().isEmpty());
    assertTrue(clicks.isEmpty());
    // A 1 pixel move is still a click, so the release mode receives the release point 71,80.
    drag(d, 70, 80, 71, 80);
    assertEquals(List.of("71.0,80.0"), clicks);
  }

  @Test
  void modeManagerSwitchesPushesAndPopsModes() {
    Diagram d = view(new Graph());
    Context ctx = new Context(d);
    ModeManager m = new ModeManager(ctx);
    assertSame(m, ctx.manager);
    List<Object> fired = new ArrayList<>();
    m.addChangeListener(e -> fired.add(e.getNewValue()));
    MoveTool move = new MoveTool();
    EdgeEditor editor = new EdgeEditor(ctx);
    // setMode installs just that mode on the view; pushMode replaces it while remembering it.
    m.setMode(move);
    assertEquals(List.of(move), d.getModes());
    m.pushMode(editor);
    assertEquals(List.of(editor), d.getModes());
    editor.cancel();   // a pushed mode that ends returns to the mode before
    assertSame(move, m.getMode());
    assertEquals(List.of(move), d.getModes());
    // One event each for setMode, pushMode and the return after cancel, in that order.
    assertEquals(List.of(move, editor, move), fired);

    Diagram other = view(new Graph());
    // The current mode moves from the old view to the new one.
    m.onViewChanged(other);
    assertTrue(d.getModes().isEmpty());
    assertEquals(List.of(move), other.getModes());
  }

  @Test
  void overviewShowsTheGraphAndTheViewportAndDraggingMovesTheView() {
    Graph g = new Graph();
    node(g, 0, 0, 40, 40);
    // The nodes span 0..1000 by 0..800.
    node(g, 960, 760, 40, 40);
    Diagram main = view(g);
    main.setCenter(200, 150);
    OverviewPanel overview = new OverviewPanel(main);
    overview.setSize(200, 160);   // fits the graph with a margin of 20 as soon as it has a size
    overview.doLayout();
    // With a margin of 20 the graph needs 1040 by 840; 200/1040 is about 0.192 and 160/840 about
    // 0.190, so the smaller, height-bound zoom wins.
    assertEquals(160.0 / 840, overview.getZoom(), 1e-9);
    assertTrue(overview.getVisibleRect().contains(g.getBounds()));
    BufferedImage img = paint(overview.getCanvasComponent());
    int left = overview.toViewX(0), top = overview.toViewY(0);
    // With the main view centred at 200,150 and 400 pixels wide, its left edge lies at world x 0,
    // where this pixel falls.
    assertEquals(Color.lightGray.getRGB(), img.getRGB(left, top + 5));   // border of the viewport

    Point2Px p = new Point2Px(overview, 200, 150);
    Point2Px q = new Point2Px(overview, 300, 200);
    // Dragging from the pixel of 200,150 to that of 300,200 moves the main centre by the same
    // world offset.
    drag(overview, p.x, p.y, q.x, q.y);
    // One overview pixel is about 5.25 world units at this zoom, so rounding allows an error of 6.
    assertEquals(300, main.getCenter().getX(), 6);
    assertEquals(200, main.getCenter().getY(), 6);

    // the right arrow moves the view by half its width (400 pixels at zoom 1)
    overview.putClientProperty("Overview.AllowKeyboardNavigation", Boolean.TRUE);
    double x = main.getCenter().getX();
    KeyEvent right = new KeyEvent(overview.getCanvasComponent(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
    // The key listeners are called directly, not dispatched, so focus does not matter.
    for (KeyListener k : overview.getCanvasComponent().getKeyListeners()) k.keyPressed(right);
    assertEquals(x + 200, main.getCenter().getX(), 1e-9);
  }

  /** The overview pixel of a world point. */
  static class Point2Px {
    final int x, y;
    Point2Px(Diagram d, double wx, double wy) { x = d.toViewX(wx); y = d.toViewY(wy); }
  }

  @Test
  void clipboardActionsCopyCutAndPasteOnTheGrid() {
    Graph g = new Graph();
    Node a = node(g, 13, 7, 20, 20), b = node(g, 60, 7, 20, 20);
    g.createEdge(a, b);
    Diagram d = view(g);
    EditActionController c = new EditActionController(new Context(d));
    // Copy stays disabled until something is selected.
    assertFalse(c.getCopyAction().isEnabled());
    g.setSelected(a, true);
    g.setSelected(b, true);
    assertTrue(c.getCopyAction().isEnabled());
    c.getCopyAction().actionPerformed(null);
    assertFalse(c.isEmpty());
    // The offset of the paste point from a's corner is 57 - 13 = 44 and 44 - 7 = 37.
    c.getPasteAction().putValue("PASTE_LOCATION", new Point(57, 44));
    c.getPasteAction().actionPerformed(null);
    assertEquals(4, g.nodeCount());
    assertEquals(2, g.edgeCount());
    // moved by the grid multiple (40, 30) of the offset (44, 37), and selected
    Node pasted = g.getNodeArray()[2];
    assertEquals(53, g.getNodeRealizer(pasted).getX(), 1e-9);
    assertEquals(37, g.getNodeRealizer(pasted).getY(), 1e-9);
    assertTrue(g.isSelected(pasted));
    assertFalse(g.isSelected(a));

    g.unselectAll();
    g.setSelected(a, true);
    c.getCutAction().actionPerformed(null);
    // Cutting a removes it and its edge to b, leaving 3 nodes and 1 edge.
    assertEquals(3, g.nodeCount());
    assertFalse(g.contains(a));

    // the actions listen to the graph: creating nodes and edges still works
    Node n = g.createNode();
    g.createEdge(b, n);
    assertEquals(4, g.nodeCount());
    // The new node and edge bring the counts to 4 and 2.
    assertEquals(2, g.edgeCount());

    GraphTreeModel tree = new GraphTreeModel(g);
    // The root's children are the graph's nodes in node array order.
    assertEquals(4, tree.getChildCount(tree.getRoot()));
    assertSame(g.getNodeArray()[1], tree.getChild(tree.getRoot(), 1));
  }

  @Test
  void boxNodePaintsTheComponentOfItsFactoryInTheNode() {
    List<Object> items = new ArrayList<>();
    ComponentFactory factory = (view, realizer, item, canEdit) -> {
      items.add(item);
      JLabel l = new JLabel();
      l.setOpaque(true);
      l.setBackground(Color.green);
      return l;
    };
    // Registers the box style in the shared registry, where it stays for later tests.
    Map props = StyledNode.getRegistry().newTypeMap();
    props.put(StyledNode.Painter.class, new BoxNode(factory, BoxNode.NO_OP_ACCESSOR));
    StyledNode.getRegistry().register("box", props);
    Graph g = new Graph();
    StyledNode r = new StyledNode("box");
    r.setFrame(20, 20, 60, 40);
    r.setUserData("payload");
    g.createNode(r);
    Diagram d = view(g);
    BufferedImage img = paint(d.getCanvasComponent());
    // The node is centred at 50,40, so the opaque green label from the factory fills that pixel.
    assertEquals(Color.green.getRGB(), img.getRGB(50, 40));
    // The factory is called once, with the node's user data as the item.
    assertEquals(List.of("payload"), items);
  }
}
