/*
 * Dispatches synthetic mouse, key and wheel events to a sized Diagram, then checks the graph, view
 * or mode state that each edit mode leaves. The static helpers build a 400×300 view, add framed
 * nodes and replay press–drag–release gestures, stamping every event from the shared when counter;
 * ImageBackgroundTest reuses view. Timer-driven modes get real time through Thread.sleep. An empty
 * invokeAndWait then lets the Swing event queue run what is already queued before the assertions.
 */
package app.edit.edge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graph.base.Edge;
import graph.base.Node;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import javax.swing.JComponent;
import org.junit.jupiter.api.Test;

/** The edit modes on a real, headless Diagram: mouse events go to its canvas. */
class EditModesTest {
  /**
   * Event timestamp, advanced after every event so each event is later than the previous one;
   * being static, it keeps growing across tests.
   */
  static long when = 1;

  /**
   * Sizing and laying out the view first gives the canvas a real size before any event reaches it.
   */
  static Diagram view(Graph g) {
    Diagram d = new Diagram(g);
    d.setSize(400, 300);
    d.doLayout();
    return d;
  }

  static Node node(Graph g, double x, double y, double w, double h) {
    NodeRealizer r = new NodeRealizer();
    r.setFrame(x, y, w, h);
    return g.createNode(r);
  }

  static void send(Component c, int id, int x, int y, int modifiers) {
    // Each event is a single-click button-1 event; the modifiers carry the button-down mask only
    // when the caller passes it.
    c.dispatchEvent(new MouseEvent(c, id, when++, modifiers, x, y, 1, false, MouseEvent.BUTTON1));
  }

  /**
   * xy holds x, y pairs and needs an even count of at least two: the first pair is pressed, every
   * later pair including the last is dragged to, and the button is released at the last pair with
   * no modifiers.
   */
  static void drag(Diagram d, int... xy) {
    Component c = d.getCanvas();
    send(c, MouseEvent.MOUSE_PRESSED, xy[0], xy[1], MouseEvent.BUTTON1_DOWN_MASK);
    for (int i = 2; i < xy.length; i += 2) send(c, MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1], MouseEvent.BUTTON1_DOWN_MASK);
    send(c, MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1], 0);
  }

  @Test
  void edgeEditorCreatesAnOrthogonalEdgeAndEscAborts() {
    Graph g = new Graph();
    Node a = node(g, 0, 0, 40, 40), b = node(g, 200, 100, 40, 40);
    Diagram d = view(g);
    EdgeEditor mode = new EdgeEditor();
    mode.setAutoOrthogonal(true);
    d.addMode(mode);
    Component c = d.getCanvas();
    // Press inside a (0..40) with no modifiers; the edge already exists once the drag reaches b
    // (200..240 × 100..140), before any release.
    send(c, MouseEvent.MOUSE_PRESSED, 20, 20, 0);
    send(c, MouseEvent.MOUSE_DRAGGED, 100, 60, 0);
    send(c, MouseEvent.MOUSE_DRAGGED, 220, 120, 0);
    assertEquals(1, g.edgeCount());
    Edge e = g.firstEdge();
    assertSame(a, e.source());
    assertSame(b, e.target());
    EdgeLayout el = g.getEdgeLayout(e);
    assertEquals(1, el.bendCount());
    // The single auto-orthogonal bend takes its x from the drop point (220) and its y from the
    // press point (20).
    assertEquals(220, el.getBend(0).getX(), 1e-9);
    assertEquals(20, el.getBend(0).getY(), 1e-9);

    // a new creation, moved and then given up with Esc: no edge, no overlay left
    send(c, MouseEvent.MOUSE_PRESSED, 20, 20, 0);
    send(c, MouseEvent.MOUSE_MOVED, 100, 60, 0);
    assertEquals(1, d.getTopLayers().size());
    KeyEvent esc = new KeyEvent(c, KeyEvent.KEY_RELEASED, when++, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
    // Esc is handed straight to the canvas key listeners as a key release.
    for (KeyListener k : c.getKeyListeners()) k.keyReleased(esc);
    assertEquals(1, g.edgeCount());
    assertTrue(d.getTopLayers().isEmpty());
  }

  @Test
  void edgeEditToolReconnectsTheDraggedEndAndUndoRestoresIt() {
    Graph g = new Graph();
    Node a = node(g, 0, 0, 40, 40), b = node(g, 200, 0, 40, 40), c = node(g, 100, 150, 40, 40);
    Edge e = g.createEdge(a, b);
    g.setEdgeMarked(e, true);
    Diagram d = view(g);
    EdgeEditTool mode = new EdgeEditTool();
    mode.setCopying(true);
    d.addMode(mode);
    // Grabs the target end at b's centre (220, 20), passes (180, 100) and drops at (135, 158),
    // just inside c's frame 100..140 × 150..190.
    drag(d, 220, 20, 180, 100, 135, 158);
    assertSame(c, e.target());
    // snapped to the handle point (140, 160) on c's right side
    Port p = g.getEdgeLayout(e).getTargetPort();
    // The port is stored relative to c's centre (120, 170): 140 − 120 = 20 and 160 − 170 = −10.
    assertEquals(20, p.getX(), 1e-9);
    assertEquals(-10, p.getY(), 1e-9);
    assertTrue(g.getEdgeLayout(e).isVisible());
    g.getUndoManager().undo();
    assertSame(b, e.target());

    // without hovering, a release that no press on a port came before does nothing
    EdgeEditTool idle = new EdgeEditTool();
    idle.setHovering(false);
    d.addMode(idle);
    // Called directly with no press before it, so the mode has no grabbed port.
    idle.release(0, 0);
    assertSame(b, e.target());
  }

  @Test
  void edgeDragModeSnapsAnEdgeLabelToTheNearestPlaceOfItsModel() {
    Graph g = new Graph();
    Edge e = g.createEdge(node(g, 0, 0, 40, 40), node(g, 200, 0, 40, 40));
    EdgeLabel label = new EdgeLabel("x");
    g.getEdgeLayout(e).addLabel(label);
    Diagram d = view(g);
    d.addMode(new EdgeDragMode());
    geom.NodeBounds lb = label.getBounds();
    // Grabs the label at its centre, truncated to whole pixels for the events.
    int x = (int) (lb.x + lb.width / 2), y = (int) (lb.y + lb.height / 2);
    drag(d, x, y, x + 25, y, x + 45, y + 5);
    // After the drop the label must use the on-path model, with its ratio snapped to 5/6.
    assertEquals(5.0 / 6, label.getRatio(), 1e-9);
    assertEquals(EdgeLabel.ON_PATH, label.getModelType());
  }

  @Test
  void nodeResizeModeResizesAllSelectedNodesByTheAnchorsHandle() {
    Graph g = new Graph();
    Node a = node(g, 0, 0, 40, 40), b = node(g, 100, 0, 20, 20), c = node(g, 200, 0, 20, 20);
    g.setSelected(a, true);
    g.setSelected(b, true);
    Diagram d = view(g);
    d.addMode(new NodeResizeMode());
    drag(d, 40, 40, 50, 45, 60, 50);   // the south-east handle of a
    // Dragging a's corner by (+20, +10) makes a 60×50 and grows the other selected node b by the
    // same amounts, from 20×20 to 40×30; the unselected c keeps its width of 20.
    assertEquals(new java.awt.geom.Rectangle2D.Double(0, 0, 60, 50), g.getNodeRealizer(a).getFrame());
    assertEquals(new java.awt.geom.Rectangle2D.Double(100, 0, 40, 30), g.getNodeRealizer(b).getFrame());
    assertEquals(20, g.getNodeRealizer(c).getWidth(), 1e-9);
    assertEquals(java.awt.Cursor.SE_RESIZE_CURSOR, NodeResizeMode.cursorFor((byte) 5).getType());
  }

  @Test
  void moveAndPanToolsMoveTheViewAgainstTheDrag() throws Exception {
    Diagram d = view(new Graph());
    d.setZoom(2);
    d.setCenter(100, 100);
    MoveTool move = new MoveTool();
    d.addMode(move);
    // The drag covers (+40, +20) screen pixels, which is (20, 10) in the world at zoom 2; the
    // centre moves the opposite way, from (100, 100) to (80, 90).
    drag(d, 100, 100, 120, 110, 140, 120);
    assertEquals(new Point2D.Double(80, 90), d.getCenter());
    d.removeMode(move);

    d.setZoom(1);
    d.setCenter(100, 100);
    PanTool pan = new PanTool();
    d.addMode(pan);
    // At zoom 1, a 50-pixel drag to the right moves the centre 50 to the left, to (50, 100).
    drag(d, 100, 100, 150, 100);
    assertEquals(new Point2D.Double(50, 100), d.getCenter());
    // after the release the view keeps moving while the pointer is away from the release point
    send(d.getCanvas(), MouseEvent.MOUSE_MOVED, 170, 100, 0);
    Thread.sleep(300);
    javax.swing.SwingUtilities.invokeAndWait(() -> { });
    send(d.getCanvas(), MouseEvent.MOUSE_EXITED, 170, 100, 0);
    assertTrue(d.getCenter().getX() > 50);
  }

  @Test
  void autoScrollToolScrollsWhileDraggingInTheBorderBand() throws Exception {
    Diagram d = view(new Graph());
    AutoScrollTool tool = new AutoScrollTool();
    d.addMode(tool);
    Component c = d.getCanvas();
    // x = 5 lies in the band along the canvas's left edge; the mode receives a button-1 drag with
    // no press before it.
    send(c, MouseEvent.MOUSE_DRAGGED, 5, 150, MouseEvent.BUTTON1_DOWN_MASK);
    Thread.sleep(450);
    javax.swing.SwingUtilities.invokeAndWait(() -> { });
    send(c, MouseEvent.MOUSE_RELEASED, 5, 150, 0);
    // Scrolling toward the left edge makes the view point's x negative, while y stays 0.
    assertTrue(d.getViewPoint2D().getX() < 0);
    assertEquals(0, d.getViewPoint2D().getY(), 1e-9);
  }

  @Test
  void magnifierShowsItsLensAndTheWheelChangesMagnificationOrRadius() {
    Graph g = new Graph();
    node(g, 80, 80, 40, 40);
    Diagram d = view(g);
    MagnifierTool tool = new MagnifierTool();
    d.addMode(tool);
    send(d.getCanvas(), MouseEvent.MOUSE_MOVED, 150, 150, 0);
    assertEquals(1, d.getTopLayers().size());
    java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics2D gr = img.createGraphics();
    d.getCanvas().paint(gr);
    gr.dispose();
    int darkest = 255;   // the lens outline, radius 100 around the pointer
    // Takes the darkest blue channel in column 150 over rows 47..53, around y = 150 − 100 where
    // the outline crosses; a value below 80 means a dark line was drawn there.
    for (int y = 47; y <= 53; y++) darkest = Math.min(darkest, img.getRGB(150, y) & 0xff);
    assertTrue(darkest < 80);

    JComponent wheelHost = d.getComponent();
    // A plain wheel rotation of −1 changes the magnification, which must then be 2.5.
    wheelHost.dispatchEvent(new java.awt.event.MouseWheelEvent(wheelHost, MouseEvent.MOUSE_WHEEL, when++, 0, 150, 150, 0, false,
        java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
    assertEquals(2.5, tool.getMagnification(), 1e-9);
    // With Ctrl held, a rotation of 2 changes the lens radius instead, to 120.
    wheelHost.dispatchEvent(new java.awt.event.MouseWheelEvent(wheelHost, MouseEvent.MOUSE_WHEEL, when++, java.awt.event.InputEvent.CTRL_DOWN_MASK,
        150, 150, 0, false, java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 2));
    assertEquals(120, tool.getLensRadius());
    send(d.getCanvas(), MouseEvent.MOUSE_EXITED, 150, 150, 0);
    assertTrue(d.getTopLayers().isEmpty());
    d.removeMode(tool);
  }
}
