/*
 * Routes mouse events from a diagram canvas to Swing components drawn on it under an affine
 * transform, and redirects those components' repaints onto the canvas. Each mouse handler first
 * finds the component under the pointer in world coordinates and sends synthesized exit/enter
 * events when it changes. It then forwards a rebuilt event to the hover or drag target, updates
 * the view cursor, and passes the original event to an optional delegate mode unless a target
 * consumed it. While the mode is active, a wrapping repaint manager is the current manager;
 * deactivation clears hover and drag state and restores the previous manager.
 */
package app.edit.edge;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

final class FloatingEventDispatcher extends AbstractEditMode implements
    MouseWheelListener {
  /**
   * Raw list of FloatingComponent entries, searched in insertion order by findTarget; the first
   * entry with a component under the pointer wins.
   */
  private List floatingComponents = new ArrayList();
  /**
   * Optional mode that receives every event no floating component consumed.
   */
  private AbstractEditMode delegate;
  /**
   * Target under the pointer at the last event, or null when the pointer is over no floating
   * component.
   */
  private Target hoverTarget;
  /**
   * Target that got the first press; drags, releases and clicks go to it until every counted
   * button is released.
   */
  private Target dragTarget;
  /**
   * Presses over a target not yet matched by a release; presses over empty canvas are not counted.
   */
  private int pressCount;
  /**
   * Cursor last handed to the view, compared by identity so setViewCursor runs only on a change.
   */
  private Cursor currentCursor;
  private WrappingRepaintManager repaintManager;
  /**
   * True while forwardEvent dispatches a synthesized event; exit and wheel events reaching this
   * mode meanwhile are ignored.
   */
  private boolean dispatching;

  public FloatingEventDispatcher() {
    this(null);
  }

  public FloatingEventDispatcher(final AbstractEditMode delegate) {
    this.delegate = delegate;
    if (this.delegate != null) {
      // Focus grabbing is disabled on both this mode and the delegate.
      this.delegate.setGrabFocusEnabled(false);
    }
    setGrabFocusEnabled(false);
  }

  public void addFloatingComponent(final JComponent component,
      final AffineTransform transform) {
    // The FloatingComponent constructor stores itself as a client property on the component, which
    // lets removeFloatingComponent find the entry from the component alone. Adding a component
    // twice leaves two entries, and the property points only at the later one.
    this.floatingComponents
    .add(new FloatingEventDispatcher.FloatingComponent(component,
        transform));
  }

  public void removeFloatingComponent(final JComponent component) {
    // Null for a component that was never added, in which case nothing is removed and the property
    // is left alone.
    final FloatingEventDispatcher.FloatingComponent floatingComponent = (FloatingEventDispatcher.FloatingComponent) component
        .getClientProperty(FloatingComponent.KEY);
    if (this.floatingComponents.remove(floatingComponent)) {
      component.putClientProperty(FloatingComponent.KEY, null);
    }
  }

  @Override
public void activate(final boolean b) {
    super.activate(b);
    if (b) {
      // install wraps the current repaint manager, or reuses it if it already is a wrapper.
      this.repaintManager = WrappingRepaintManager.install(view
          .getCanvasComponent());
    } else {
      // Clearing pressCount and dragTarget here keeps an unfinished press from pinning a drag
      // target into the next activation.
      this.hoverTarget = null;
      this.dragTarget = null;
      this.currentCursor = null;
      this.pressCount = 0;
      if (this.repaintManager != null) {
        // uninstall restores the previous manager only if this wrapper is still current.
        this.repaintManager.uninstall(view.getCanvasComponent());
        this.repaintManager = null;
      }
    }
  }

  @Override
public void mouseMoved(final MouseEvent mouseEvent) {
    // The hover target is refreshed before forwarding, so exit/enter events reach components
    // before the moved event does.
    this.updateHoverTarget(mouseEvent);
    if (this.hoverTarget != null) {
      this.hoverTarget.dispatch(mouseEvent);
    }
    this.updateCursor();
    // A consumed event means a floating component handled it, so the delegate does not see it.
    if ((this.delegate != null) && !mouseEvent.isConsumed()) {
      this.delegate.mouseMoved(mouseEvent);
    }
  }

  @Override
public void mouseReleased(final MouseEvent mouseEvent) {
    this.updateHoverTarget(mouseEvent);
    // Example: left pressed over a component, then right pressed: count 2. Releasing left gives 1
    // and keeps dragTarget; releasing right gives 0 and clears it. A release with no counted press
    // goes only to the delegate.
    if (this.pressCount > 0) {
      if (this.dragTarget != null) {
        this.dragTarget.dispatch(mouseEvent);
      }
      --this.pressCount;
      if (this.pressCount == 0) {
        this.dragTarget = null;
      }
    }
    this.updateCursor();
    if ((this.delegate != null) && !mouseEvent.isConsumed()) {
      this.delegate.mouseReleased(mouseEvent);
    }
  }

  @Override
public void mouseDragged(final MouseEvent mouseEvent) {
    this.updateHoverTarget(mouseEvent);
    // Drags go to the target that got the press, even after the pointer has left that component.
    if (this.dragTarget != null) {
      this.dragTarget.dispatch(mouseEvent);
    }
    this.updateCursor();
    if ((this.delegate != null) && !mouseEvent.isConsumed()) {
      this.delegate.mouseDragged(mouseEvent);
    }
  }

  @Override
public void mousePressed(final MouseEvent mouseEvent) {
    this.updateHoverTarget(mouseEvent);
    if (this.hoverTarget != null) {
      // A second button pressed while another is held keeps the original drag target, so the press
      // at the next line may go to a component other than the hovered one.
      if (this.pressCount == 0) {
        this.dragTarget = this.hoverTarget;
      }
      ++this.pressCount;
      this.dragTarget.dispatch(mouseEvent);
    }
    this.updateCursor();
    if ((this.delegate != null) && !mouseEvent.isConsumed()) {
      this.delegate.mousePressed(mouseEvent);
    }
  }

  @Override
public void mouseClicked(final MouseEvent mouseEvent) {
    this.updateHoverTarget(mouseEvent);
    // After a release has brought the count to zero, dragTarget is null and the click goes to the
    // hover target.
    if (this.dragTarget != null) {
      this.dragTarget.dispatch(mouseEvent);
    } else if (this.hoverTarget != null) {
      this.hoverTarget.dispatch(mouseEvent);
    }
    this.updateCursor();
    if ((this.delegate != null) && !mouseEvent.isConsumed()) {
      this.delegate.mouseClicked(mouseEvent);
    }
  }

  @Override
public void mouseEntered(final MouseEvent mouseEvent) {
    // The enter event itself is not forwarded; updateHoverTarget synthesizes MOUSE_ENTERED for the
    // component under the pointer.
    this.updateHoverTarget(mouseEvent);
    this.updateCursor();
    if (this.delegate != null) {
      this.delegate.mouseEntered(mouseEvent);
    }
  }

  @Override
public void mouseExited(final MouseEvent mouseEvent) {
    // Exits caused while a synthesized event is dispatched are dropped, so hover state and the
    // delegate only see real exits from the canvas.
    if (!this.dispatching) {
      if (this.hoverTarget != null) {
        // The component under the pointer gets the exit with its own id, and its tooltip is
        // cleared from the view.
        this.hoverTarget.dispatch(mouseEvent);
        view.setToolTipText(null);
        this.hoverTarget = null;
      }
      this.updateCursor();
      if (this.delegate != null) {
        this.delegate.mouseExited(mouseEvent);
      }
    }
  }

  private void updateCursor() {
    // The drag target's cursor takes priority over the hover target's; with neither, null is
    // passed to the view.
    Cursor cursor = null;
    if (this.dragTarget != null) {
      cursor = this.dragTarget.getCursor2();
    } else if (this.hoverTarget != null) {
      cursor = this.hoverTarget.getCursor2();
    }
    if (cursor != this.currentCursor) {
      this.view.setViewCursor(cursor);
      this.currentCursor = cursor;
    }
  }

  /**
   * Returns the passed target unchanged when it already wraps the hit component, so
   * updateHoverTarget sees no change and sends no exit/enter pair. Returns null when no floating
   * component contains the point.
   */
  private Target findTarget(final MouseEvent e, final Target target) {
    if (!this.floatingComponents.isEmpty()) {
      for (int i = 0; i < this.floatingComponents.size(); ++i) {
        final FloatingComponent fc = (FloatingComponent) this.floatingComponents
            .get(i);
        final JComponent comp = fc.componentAt(this.toWorldX(e.getX()),
            this.toWorldY(e.getY()));
        if (comp != null) {
          // Only a ComponentTarget is reused; any other Target kind over the same component is
          // replaced by a new ComponentTarget.
          if ((target instanceof ComponentTarget)
              && (target.getComponent() == comp)) {
            return target;
          }
          return new ComponentTarget(fc, comp);
        }
      }
    }
    return null;
  }

  // returns the deepest component of src at x,y if it is a JComponent, else null
  static final JComponent findComponentAt(final JComponent src, int x, int y) {
    Component lastComp = src;
    Component currentComp = src.getComponentAt(x, y);
    // Descends one child per step, subtracting that child's origin. Example: child at (10,5) and
    // point (15,8) give the child (5,3). It stops when getComponentAt returns the same component,
    // meaning no deeper child contains the point.
    while (true) {
      if (lastComp == currentComp) {
        return ((lastComp instanceof JComponent) ? (JComponent) lastComp
            : null);
      }
      // getComponentAt returns null when the point lies outside the component.
      if (currentComp == null) {
        return null;
      }
      x -= currentComp.getX();
      y -= currentComp.getY();
      lastComp = currentComp;
      currentComp = lastComp.getComponentAt(x, y);
    }
  }

  private void updateHoverTarget(final MouseEvent e) {
    final Target newTarget = this.findTarget(e, this.hoverTarget);
    if (newTarget != this.hoverTarget) {
      if (this.hoverTarget != null) {
        // The old target maps the current pointer position, which may lie outside its component.
        this.hoverTarget.dispatch(e,
            MouseEvent.MOUSE_EXITED);
      }
      // Cleared on every change; the MOUSE_ENTERED forward below sets the new component's tooltip.
      view.setToolTipText(null);
      this.hoverTarget = newTarget;
      if (this.hoverTarget != null) {
        this.hoverTarget.dispatch(e,
            MouseEvent.MOUSE_ENTERED);
      }
    }
  }

  @Override
public void mouseWheelMoved(final MouseWheelEvent e) {
    // Wheel events go only to the hover target and never to the delegate.
    if (!this.dispatching) {
      if (this.hoverTarget != null) {
        this.hoverTarget.dispatch(e);
      }
    }
  }

  @Override
public void setView(final DiagramPainter view) {
    // Keeps the delegate drawing on the same view as this mode.
    super.setView(view);
    if (this.delegate != null) {
      this.delegate.setView(view);
    }
  }

  protected void forwardEvent(final Component targetComponent,
      final MouseEvent e,
      int x, int y, final int newId) {
    // The previous flag is restored rather than reset to false, so a nested forward does not end
    // the outer one's guard early.
    final boolean oldDispatching = this.dispatching;
    this.dispatching = true;
    try {
      MouseEvent newEvent = null;

      // Wheel events are rebuilt as MouseWheelEvent to keep scroll type, amount and rotation. Both
      // kinds take the target as source, the new id and the local x,y.
      if (e instanceof MouseWheelEvent) {
        final MouseWheelEvent wheelEvent = (MouseWheelEvent) e;
        newEvent = new MouseWheelEvent(targetComponent, newId,
            e.getWhen(), e.getModifiers(), x, y,
            e.getClickCount(), e.isPopupTrigger(), wheelEvent.getScrollType(),
            wheelEvent.getScrollAmount(), wheelEvent.getWheelRotation());
      } else {
        newEvent = new MouseEvent(targetComponent, newId,
            e.getWhen(), e.getModifiers(), x, y,
            e.getClickCount(), e.isPopupTrigger());
      }
      targetComponent.dispatchEvent(newEvent);
      // Only moved and entered events refresh the view's tooltip from the target component.
      if (((newId == MouseEvent.MOUSE_MOVED) || (newId == MouseEvent.MOUSE_ENTERED))
          && (targetComponent instanceof JComponent)) {
        final String toolTipText = ((JComponent) targetComponent)
            .getToolTipText(newEvent);
        view.setToolTipText(toolTipText);
      }
      // Consumption by the target carries over to the original event, which the caller then
      // withholds from the delegate.
      if (newEvent.isConsumed() && !e.isConsumed()) {
        e.consume();
      }

    } finally {
      this.dispatching = oldDispatching;
    }
  }

  /**
   * A destination for forwarded events: it supplies the cursor and maps canvas coordinates into
   * its component's local coordinates.
   */
  abstract class Target {
    Target(final JComponent component) {
      this.component = component;
    }

    public JComponent getComponent() {
      return this.component;
    }

    public abstract Cursor getCursor2();

    public void dispatch(final MouseEvent e) {
      // Forwards the event under its own id; updateHoverTarget uses the two-argument form to send
      // synthesized exit/enter ids.
      this.dispatch(e, e.getID());
    }

    public abstract void dispatch(MouseEvent e, int newId);

    private JComponent component;

    protected void forwardEvent(final Component targetComponent,
        final MouseEvent e, final int x, final int y, final int newId) {
      FloatingEventDispatcher.this.forwardEvent(targetComponent, e, x, y,
          newId);
    }

  } // class Target

  final class ComponentTarget extends Target {
    private final FloatingComponent floatingComponent;

    ComponentTarget(final FloatingComponent floatingComponent,
        final JComponent component) {
      super(component);
      this.floatingComponent = floatingComponent;
    }

    @Override
  public void dispatch(final MouseEvent e, final int newId) {
      Rectangle2D.Double clientTransformedBounds = new Rectangle2D.Double();

      this.floatingComponent.getTransformedBounds(clientTransformedBounds);
      // The canvas point becomes a world point, toLocalPoint inverts the floating transform, and
      // then the target's offsets within the floating root are subtracted. Nothing is forwarded if
      // the transform cannot be inverted or the component has left the root's hierarchy.
      final double x = FloatingEventDispatcher.this.toWorldX(e.getX());
      final double y = FloatingEventDispatcher.this.toWorldY(e.getY());

      final Point p = new Point();
      if (this.floatingComponent.toLocalPoint(this.getComponent(), x, y, p)) {
        super.forwardEvent(this.getComponent(), e, p.x, p.y, newId);
      }
      return;

    }

    @Override
  public Cursor getCursor2() {
      return this.getComponent().getCursor();
    }

  } // class ComponentTarget

  final class OffsetTarget extends Target {
    private final NodeRealizer offset;
    private final JComponent root;

    OffsetTarget(JComponent root,final JComponent component,
        final NodeRealizer offset) {
      super(component);
      this.root = root;
      this.offset = offset;
    }

    @Override
  public void dispatch(final MouseEvent e, final int newId) {
      // The world point minus the offset realizer's position gives root-relative coordinates,
      // truncated to int. Example: world (120,80), offset at (100,50), component at (5,10) under
      // the root gives (15,20).
      int x = (int) (FloatingEventDispatcher.this.toWorldX(e.getX()) - this.offset.getX());
      int y = (int) (FloatingEventDispatcher.this.toWorldY(e.getY()) - this.offset.getY());
      Component comp = this.getComponent();
      // Hidden components receive nothing.
      if (!comp.isVisible()) {
    	  return;
      }
      // If root is not an ancestor, the walk ends at null and nothing is forwarded.
      while(comp != root) {
    	  if (comp == null) {
    		  break;
    	  }
          x -= comp.getX();
          y -= comp.getY();
          comp = comp.getParent();
          
      }
      if (comp != null) {
    	  super.forwardEvent(this.getComponent(), e, x, y, newId);
      }
    }

    @Override
  public Cursor getCursor2() {
      return this.getComponent().getCursor();
    }

  }

  /**
   * Pairs a component with the transform that maps its local coordinates to world coordinates; hit
   * testing and event mapping use the inverse of that transform.
   */
  final static class FloatingComponent {
    private AffineTransform transform;
    private JComponent component;
    /**
     * Client property key under which a component stores its FloatingComponent; addDirtyRegion
     * also looks it up.
     */
    final static String KEY = "FloatingJComponent.Instance";

    public FloatingComponent(final JComponent component,
        final AffineTransform pTransform) {
      this.component = component;
      this.component
          .putClientProperty(FloatingComponent.KEY, this);
      this.transform = pTransform;
    }

    public AffineTransform getTransform() {
      return this.transform;
    }

    public JComponent getComponent() {
      return this.component;
    }

    /**
     * Writes the component's world-space bounding box into dst.
     */
    public void getTransformedBounds(final Rectangle2D.Double dst) {
      final Rectangle2D.Double srcBounds = new Rectangle2D.Double(0.0D,
          0.0D,
          this.component.getWidth(),
          this.component.getHeight());

      this.transformRect(srcBounds, dst);
    }

    public void transformRect(final Rectangle2D src, final Rectangle2D dst) {
      // All four corners are transformed because rotation or shear can move any corner to an
      // extreme. Example: a 10x20 rectangle rotated 90 degrees gives a 20x10 box.
      final double[] verts = new double[] { src.getX(), src.getY(),
          src.getX(), src.getMaxY(),
          src.getMaxX(), src.getMaxY(),
          src.getMaxX(), src.getY() };

      this.transform.transform(verts, 0, verts, 0, 4);

      final double maxx = Math.max(Math.max(verts[0], verts[2]),
          Math.max(verts[4], verts[6]));
      final double minx = Math.min(Math.min(verts[0], verts[2]),
          Math.min(verts[4], verts[6]));

      final double maxy = Math.max(Math.max(verts[1], verts[3]),
          Math.max(verts[5], verts[7]));
      final double miny = Math.min(Math.min(verts[1], verts[3]),
          Math.min(verts[5], verts[7]));

      dst.setFrame(minx, miny, maxx - minx, maxy - miny);
    }

    public void mapPoint(final JComponent component, int x, int y,
        final Point2D.Double dst) {
      // Requires component to lie inside this floating component's hierarchy; the walk adds each
      // origin up to the root and then applies the transform to reach world coordinates.
      Component currentComp = component;
      while (currentComp != this.component) {
        x += currentComp.getX();
        y += currentComp.getY();
        currentComp = currentComp.getParent();
      }
      dst.setLocation(x, y);
      this.transform.transform(dst, dst);
    }

    public JComponent componentAt(double x, double y) {
      final double[] p = new double[] { x, y };
      try {
        // A non-invertible transform (for example, zero scale) means nothing is hit.
        this.transform.inverseTransform(p, 0, p, 0, 1);
      } catch (final NoninvertibleTransformException ex) {
        return null;
      }
      final int ix = (int) p[0];
      final int iy = (int) p[1];
      // Only points inside the root's local bounds are searched further.
      if ((ix >= 0) && (iy >= 0) && (ix < this.component.getWidth())
          && (iy < this.component.getHeight())) {
        return findComponentAt(this.component, ix, iy);
      }
      return null;
    }

    public boolean toLocalPoint(final JComponent target, double x, double y,
        final Point result) {
      final double[] p = new double[] { x, y };
      try {
        this.transform.inverseTransform(p, 0, p, 0, 1);
      } catch (final NoninvertibleTransformException ex) {
        return false;
      }
      int ix = (int) p[0];
      int iy = (int) p[1];

      Component currentComp = target;
      // Subtracts the origins of target and its ancestors below the floating root; false when the
      // walk reaches null without meeting the root.
      while ((currentComp != this.component) && (currentComp != null)) {
        ix -= currentComp.getX();
        iy -= currentComp.getY();
        currentComp = currentComp.getParent();
      }
      if (currentComp == null) {
        return false;
      }
      result.x = ix;
      result.y = iy;
      return true;
    }

  } // class FloatingComponent

  /**
   * Forwards every call to the previous manager, except for components carrying a
   * "JCOMPONENT_PARENT_KEY" host panel. Their repaints are mapped through the floating transform
   * onto the canvas, and their own dirty state stays empty.
   */
  final static class WrappingRepaintManager extends RepaintManager {
    private final RepaintManager delegate;
    final static String INSTANCE_KEY = "CustomRepaintManager.Instance";

    protected WrappingRepaintManager(final RepaintManager delegate) {
      this.delegate = delegate;
    }

    public static WrappingRepaintManager install(
        final JComponent component) {
      final RepaintManager delegate = RepaintManager.currentManager(component);
      // The class check keeps an active wrapper from being wrapped again.
      if (delegate.getClass() != WrappingRepaintManager.class) {
        final WrappingRepaintManager custom = new WrappingRepaintManager(
            delegate);
        component.putClientProperty(
            FloatingEventDispatcher.WrappingRepaintManager.INSTANCE_KEY,
            custom);
        // setCurrentManager replaces the manager used by every component, not only this canvas.
        RepaintManager.setCurrentManager(custom);
        return custom;
      } else {
        return (FloatingEventDispatcher.WrappingRepaintManager) delegate;
      }
    }

    public void uninstall(final JComponent component) {
      // If another manager was installed since, it is left in place.
      if (RepaintManager.currentManager(component) == this) {
        component
        .putClientProperty(
            FloatingEventDispatcher.WrappingRepaintManager.INSTANCE_KEY,
            null);
        RepaintManager.setCurrentManager(this.delegate);
      }
    }

    @Override
  public Image getOffscreenBuffer(final Component component, final int width,
        final int height) {
      return this.delegate.getOffscreenBuffer(component, width, height);
    }

    @Override
  public Image getVolatileOffscreenBuffer(final Component component,
        final int width,
        final int height) {
      return this.delegate.getVolatileOffscreenBuffer(component, width, height);
    }

    @Override
  public void setDoubleBufferingEnabled(final boolean arg0) {
      this.delegate.setDoubleBufferingEnabled(arg0);

    }

    @Override
  public void setDoubleBufferMaximumSize(final Dimension arg0) {
      this.delegate.setDoubleBufferMaximumSize(arg0);

    }

    @Override
  public void removeInvalidComponent(final JComponent arg0) {
      this.delegate.removeInvalidComponent(arg0);
    }

    @Override
  public void markCompletelyDirty(final JComponent component) {
      if ((EmbeddedComponentSupport.HostPanel) component
          .getClientProperty("JCOMPONENT_PARENT_KEY") != null) {
        // Marking an embedded component dirty goes through addDirtyRegion with its full size, so
        // the area is mapped onto the canvas.
        this.addDirtyRegion(component, 0, 0, component.getWidth(),
            component.getHeight());
      } else {
        this.delegate.markCompletelyDirty(component);
      }
    }

    @Override
  public void addInvalidComponent(JComponent component) {
      final EmbeddedComponentSupport.HostPanel parent = (EmbeddedComponentSupport.HostPanel) component
          .getClientProperty("JCOMPONENT_PARENT_KEY");
      if (parent != null) {
        while ((component.getParent() != parent)
            && !component.isValidateRoot()) {
          component = (JComponent) component.getParent();
        }
        // Validation for an embedded component is queued on its host panel.
        this.delegate.addInvalidComponent(parent);
      } else {
        this.delegate.addInvalidComponent(component);
      }
    }

    @Override
  public Rectangle getDirtyRegion(final JComponent component) {
      // Embedded components report an empty region here because their damage is recorded on the
      // canvas instead.
      if ((EmbeddedComponentSupport.HostPanel) component.getClientProperty("JCOMPONENT_PARENT_KEY") != null) {
        return new Rectangle();
      } else {
        return this.delegate.getDirtyRegion(component);
      }
    }

    @Override
  public boolean isCompletelyDirty(final JComponent component) {
      if ((EmbeddedComponentSupport.HostPanel) component
          .getClientProperty("JCOMPONENT_PARENT_KEY") != null) {
        return false;
      } else {
        return this.delegate.isCompletelyDirty(component);
      }
    }

    @Override
  public void markCompletelyClean(final JComponent component) {
      // Only non-embedded components are passed on to be marked clean.
      if ((EmbeddedComponentSupport.HostPanel) component
          .getClientProperty("JCOMPONENT_PARENT_KEY") == null) {
        this.delegate.markCompletelyClean(component);
      }
    }

    @Override
  public void addDirtyRegion(JComponent component, int x, int y, final int w,
        final int h) {
      // Empty or negative-sized regions are dropped.
      if ((w < 1) || (h < 1)) {
        return;
      }
      // Repaint requests for the host panel itself are dropped.
      if (component instanceof EmbeddedComponentSupport.HostPanel) {
        return;
      }

      final EmbeddedComponentSupport.HostPanel parent = (EmbeddedComponentSupport.HostPanel) component
          .getClientProperty("JCOMPONENT_PARENT_KEY");
      if (parent != null) {
        FloatingComponent fc = (FloatingComponent) component
            .getClientProperty(FloatingEventDispatcher.FloatingComponent.KEY);

        // Climbs toward the host panel, adding each origin, until a registered floating component
        // is found; if the panel is reached first, nothing is marked dirty.
        while ((fc == null && component != parent)) {
          x += component.getX();
          y += component.getY(); // map coordinates to parent
          component = (JComponent) component.getParent();
          fc = (FloatingComponent) component
              .getClientProperty(FloatingEventDispatcher.FloatingComponent.KEY);
        }

        if (fc != null) {
          final Rectangle2D.Double rect = new Rectangle2D.Double();
          // The dirty rectangle becomes a world-space bounding box.
          fc.transformRect(new Rectangle(x, y, w, h), rect);

          // The host panel's grandparent is taken to be the diagram view.
          final DiagramPainter view = (DiagramPainter) ((JComponent) parent.getParent())
              .getParent();

          final int x0 = view.toViewX(rect.x);
          final int y0 = view.toViewY(rect.y);
          // Sizes are scaled by the view zoom and rounded up.
          int w0 = (int) Math.ceil(rect.width * view.getZoom());
          int h0 = (int) Math.ceil(rect.height * view.getZoom());

          int x1 = x0;
          int y1 = y0;

          // Example: x0 = -5, w0 = 30 gives w0 = 25, x1 = 1, and the region starts at 0 with width
          // 27. The clamp keeps x1 - 1 and y1 - 1 from going negative.
          if (x1 < 1) {
            w0 += x1;
            x1 = 1;
          }
          if (y1 < 1) {
            h0 += y1;
            y1 = 1;
          }
          // The area is grown by one pixel on every side and marked dirty on the host panel's
          // parent.
          this.delegate.addDirtyRegion((JComponent) parent
              .getParent(), x1 - 1, y1 - 1, w0 + 2, h0 + 2);
        }
      } else {
        this.delegate.addDirtyRegion(component, x, y, w, h);
      }
    }

    @Override
  public void validateInvalidComponents() {
      this.delegate.validateInvalidComponents();
    }

    @Override
  public String toString() {
      return "Wrapped : " + this.delegate.toString();
    }

    @Override
  public void paintDirtyRegions() {
      this.delegate.paintDirtyRegions();
    }

    @Override
  public Dimension getDoubleBufferMaximumSize() {
      return this.delegate.getDoubleBufferMaximumSize();
    }

    @Override
  public boolean isDoubleBufferingEnabled() {
      return this.delegate.isDoubleBufferingEnabled();
    }

  } // class WrappingRepaintManager

} // class FloatingEventDispatcher
