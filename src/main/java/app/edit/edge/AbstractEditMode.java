package app.edit.edge;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Base of the edit modes: a mode is installed on a {@link Diagram} (see {@link Diagram#addMode})
 * and turns the mouse events of its canvas into hooks with world coordinates.
 *
 * <p>The modes name the same hook differently; each name of a chain calls the next one, so a
 * mode overrides the one name it uses: press {@code onPressWithKey -> onPress -> press ->
 * startDrag -> mousePressed(x, y)}, drag {@code onMouseDragged -> onDrag -> drag ->
 * mouseDragged(x, y)}, release {@code onRelease -> release -> endDrag -> mouseReleased(x, y)},
 * move {@code onMouseMoved -> onMove -> hoverAt -> onHover}, enter {@code onEnter -> onEntered},
 * finish {@code finish -> finishIfActive -> refresh -> checkCancel}. A press with the modifier
 * (Shift) down goes to {@code onPressWithKey}.</p>
 *
 * <p>{@code view}, {@code canvas}, {@code diagram} and {@code swatches} all hold the view the mode
 * is installed on; {@code currentX/Y} and {@code mouseX/Y} are the canvas pixel position of the
 * last mouse event.</p>
 */
public abstract class AbstractEditMode implements MouseListener, MouseMotionListener, KeyListener {
  /** The modifier bit of {@link #hasFlag}: Alt was down at the last mouse event. */
  public static final int FLAG_3 = InputEvent.ALT_DOWN_MASK;

  protected Diagram view;
  protected Diagram canvas;
  protected Diagram diagram;
  protected Diagram swatches;

  protected int currentX, currentY;
  protected int mouseX, mouseY;
  protected MouseEvent mouseEvent;
  protected MouseEvent lastEvent;
  protected KeyEvent keyEvent;

  protected EditorContext context;
  private boolean active, editing, creating, pushed;
  private boolean grabFocus = true;
  private String name;

  public AbstractEditMode() {
  }

  public AbstractEditMode(EditorContext context) {
    this.context = context;
    // Only a Diagram view is taken; otherwise the view fields stay null and the coordinate methods
    // need setDiagram first.
    if (context != null && context.getView() instanceof Diagram) setDiagram((Diagram) context.getView());
  }

  public AbstractEditMode(Diagram view) {
    setDiagram(view);
  }

  // ---- the view
  public void setDiagram(Diagram d) {
    // The four fields always hold the same view; assign them only here, so they never drift apart.
    view = canvas = diagram = swatches = d;
  }

  /** Installs the mode on the view of the canvas p. */
  public void setView(DiagramPainter p) {
    setDiagram(p.view);
  }

  public Diagram getDiagram() { return view; }

  public Graph getGraph() {
    if (view != null) return view.getGraph();
    // Without a view, falls back on the context's view; null when neither has one.
    return context != null && context.getView() != null ? context.getView().getGraph() : null;
  }

  // ---- coordinates
  public double toWorldX(int x) { return view.toWorldX(x); }
  public double toWorldY(int y) { return view.toWorldY(y); }
  public double toWorldCoordX(int x) { return toWorldX(x); }
  public double toWorldCoordY(int y) { return toWorldY(y); }
  public double translateX(int x) { return toWorldX(x); }
  public double translateY(int y) { return toWorldY(y); }
  public int toViewCoordX(double x) { return view.toViewX(x); }
  public int toViewCoordY(double y) { return view.toViewY(y); }

  /** x moved onto the nearest whole canvas pixel. */
  public double screenX(double x) { return view.toWorldX(view.toViewX(x)); }
  /**
   * Rounds through view pixels, so the result depends on the zoom: it lands on a world value that
   * maps onto a whole pixel.
   */
  public double screenY(double y) { return view.toWorldY(view.toViewY(y)); }

  /** x moved onto the nearest grid line of the view. */
  public double snapX(double x) {
    double g = view.getGridSpacing();
    // With a spacing of 10, 23 snaps to 20 and 25 to 30; a spacing of 0 or less leaves x
    // unchanged.
    return g > 0 ? Math.round(x / g) * g : x;
  }

  public double snapY(double y) {
    double g = view.getGridSpacing();
    return g > 0 ? Math.round(y / g) * g : y;
  }

  // ---- hit tests
  public HitTest hitTest(double x, double y) { return getHitTest(x, y); }
  public HitTest getHitTest(double x, double y) { return findAt(x, y); }

  /** All items of the graph at (x, y). */
  protected HitTest findAt(double x, double y) {
    return new HitTest(getGraph(), x, y, false);
  }

  // ---- state
  public boolean isActive() { return active; }
  public void setActive(boolean a) { setEnabled(a); }
  /**
   * setActive ends here, so overriding setEnabled sees both calls.
   */
  public void setEnabled(boolean e) { active = e; }

  /** Called with true when the mode is installed on a view and with false when it leaves. */
  public void activate(boolean b) { setActive(b); }

  public boolean isEditing() { return editing; }
  public void setEditing(boolean e) { editing = e; }
  /**
   * isRunning reports this creating flag; the editing flag is separate.
   */
  public void setCreating(boolean c) { creating = c; }
  /** Whether the mode is creating something (see {@link #setCreating}). */
  public boolean isRunning() { return creating; }

  /** Marks the mode as pushed on a mode manager: {@link #finishMode} then returns to the mode before. */
  public void setPushed(boolean p) { pushed = p; }

  /** Whether a press requests the keyboard focus for the canvas. */
  public void setGrabFocusEnabled(boolean b) { grabFocus = b; }

  public String getName() { return name; }
  public void setName(String n) { name = n; }
  public void setModeName(String n) { setName(n); }

  /** Whether the modifier that changes a gesture (Shift) is down. */
  public boolean isModifierDown(InputEvent e) { return e.isShiftDown(); }

  /** Whether the modifier bit f was set at the last mouse event. */
  public boolean hasFlag(int f) { return lastEvent != null && (lastEvent.getModifiersEx() & f) != 0; }

  /** Shows menu at the position of event e on the canvas. */
  public void showPopup(ContextMenu menu, MouseEvent e, Object item, Object data) {
    // Uses the event's pixel position on the canvas, not world coordinates.
    menu.show(view.getCanvas(), e.getX(), e.getY());
  }

  // ---- ending a gesture
  protected void reset() { resetState(); }

  public void resetState() {
    editing = false;
    creating = false;
  }

  /** Ends the gesture; a pushed mode returns to the mode before it. */
  public void cancel() {
    // The drag stops before the state is reset; leaving a pushed mode comes last.
    stopDragging();
    resetState();
    finishMode();
  }

  public void finishMode() {
    // The flag is cleared before the pop, so a second call pops nothing; without a context with
    // settings the flag stays set.
    if (pushed && context != null && context.getSettings() != null) {
      pushed = false;
      context.getSettings().popMode();
    }
  }

  public void stopDragging() {
  }

  /** Completes a gesture in progress (called before the mode leaves its view). */
  public void finish() throws UnsupportedOperationException { finishIfActive(); }
  /**
   * Each name only forwards to the next; the chain ends in the empty checkCancel.
   */
  public void finishIfActive() throws UnsupportedOperationException { refresh(); }
  public void refresh() throws UnsupportedOperationException { checkCancel(); }
  public void checkCancel() throws UnsupportedOperationException {
  }

  // ---- hooks in world coordinates
  public void onPressWithKey(double x, double y) { onPress(x, y); }
  /**
   * The modifier press falls into the plain press chain unless onPressWithKey is overridden.
   */
  public void onPress(double x, double y) { press(x, y); }
  public void press(double x, double y) { startDrag(x, y); }
  public void startDrag(double x, double y) { mousePressed(x, y); }
  public void mousePressed(double x, double y) {
  }

  public void onMouseDragged(double x, double y) { onDrag(x, y); }
  public void onDrag(double x, double y) { drag(x, y); }
  public void drag(double x, double y) { mouseDragged(x, y); }
  public void mouseDragged(double x, double y) {
  }

  public void onRelease(double x, double y) { release(x, y); }
  public void release(double x, double y) { endDrag(x, y); }
  public void endDrag(double x, double y) { mouseReleased(x, y); }
  public void mouseReleased(double x, double y) {
  }

  /** A release over a drop place; by default a plain release. */
  public void drop(double x, double y) { release(x, y); }

  /**
   * A drop reaches the release chain, so overriding mouseReleased(x, y) also covers drops.
   */
  public void onMouseMoved(double x, double y) { onMove(x, y); }
  public void onMove(double x, double y) { hoverAt(x, y); }
  public void hoverAt(double x, double y) { onHover(x, y); }
  public void onHover(double x, double y) {
  }

  public void onEnter(double x, double y) { onEntered(x, y); }
  public void onEntered(double x, double y) {
  }

  /**
   * Exit has no chain of other names.
   */
  public void onExit(double x, double y) {
  }

  // ---- AWT events
  private void record(MouseEvent e) {
    // Recorded before any hook runs, so hooks and hasFlag see the current event.
    mouseEvent = lastEvent = e;
    currentX = mouseX = e.getX();
    currentY = mouseY = e.getY();
  }

  public void mousePressed(MouseEvent e) {
    record(e);
    // Focus is requested before the hook, so key events reach the canvas during the gesture.
    if (grabFocus) view.getCanvas().requestFocusInWindow();
    double x = toWorldX(e.getX()), y = toWorldY(e.getY());
    // Shift decides the hook; Alt is only seen through hasFlag(FLAG_3).
    if (isModifierDown(e)) onPressWithKey(x, y); else onPress(x, y);
  }

  public void mouseDragged(MouseEvent e) {
    record(e);
    onMouseDragged(toWorldX(e.getX()), toWorldY(e.getY()));
  }

  public void mouseReleased(MouseEvent e) {
    record(e);
    onRelease(toWorldX(e.getX()), toWorldY(e.getY()));
  }

  public void mouseMoved(MouseEvent e) {
    record(e);
    onMouseMoved(toWorldX(e.getX()), toWorldY(e.getY()));
  }

  public void mouseEntered(MouseEvent e) {
    record(e);
    onEnter(toWorldX(e.getX()), toWorldY(e.getY()));
  }

  public void mouseExited(MouseEvent e) {
    record(e);
    onExit(toWorldX(e.getX()), toWorldY(e.getY()));
  }

  public void mouseClicked(MouseEvent e) {
    // A click only records the event; its press and release already reached the hooks.
    record(e);
  }

  /**
   * Key events are only stored for the modes to read; no hook is called.
   */
  public void keyPressed(KeyEvent e) { keyEvent = e; }
  public void keyReleased(KeyEvent e) { keyEvent = e; }
  public void keyTyped(KeyEvent e) { keyEvent = e; }
}
