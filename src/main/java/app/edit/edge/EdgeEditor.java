package app.edit.edge;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;

import graph.geom.Vec2;
import graph.base.Edge;
import graph.base.ItemIterator;
import graph.base.Node;

/**
 * Mode for creating edges in an {@link AbstractEditMode editor}.
 */
public class EdgeEditor extends AbstractEditMode
{
    private Node sourceNode;
    private boolean reuseSource;

    //Overlay
    private Edge edgeRef;

    private Node sourceNodeRef;
    private Node targetNode;

    private boolean autoOrthogonal;
    private boolean bendPending;
    private boolean bendsChanged;
    private boolean ready = true;
    private boolean active;
    private boolean pressedWithKey;

    private boolean cancelOnOutside = true;
    private boolean reselectAllowed;
    private boolean bendCreation;

    private KeyListener keyListener;

    /**
     * The key code used to cancel the edge creation.
     * A negative value disables canceling the edge creation with a special key.
     */
    private int cancelKeyCode = KeyEvent.VK_ESCAPE;
    private EdgeEditorCanvas graphRealizer;


    public EdgeEditor()
    {
        this.reselectAllowed = true;
        this.bendCreation = true;
        this.reuseSource = false;
        this.active = false;
        this.pressedWithKey = false;
        this.graphRealizer = new EdgeEditorCanvas();
    }

    public EdgeEditor(EditorContext context)
    {
        super(context);
        this.reselectAllowed = true;
        this.bendCreation = true;
        this.reuseSource = false;
        this.active = false;
        this.pressedWithKey = false;
        this.graphRealizer = new EdgeEditorCanvas();
    }

    @Override
    public void reset()
    {
        this.ready = true;
    }

    /**
     * Sets whether or not bend creation is enabled.
     * If this mode is disabled, automatic bend creation is disabled.
     */
    public void setBendCreation(boolean value)
    {
        this.bendCreation = value;
    }

    /**
     * Gets whether or not bend creation is enabled.
     * If this mode is disabled, automatic bend creation is disabled.
     */
    public boolean isBendCreation()
    {
        return this.bendCreation;
    }

    /**
     * Sets whether or not it is possible to reselect the source node of the
     * previous edge in order to close a path or cycle of edges.
     */
    public void setReselectAllowed(boolean value)
    {
        this.reselectAllowed = value;
    }

    /**
     * Returns whether or not it is possible to reselect the source node of the
     * previous edge in order to close a path or cycle of edges.
     */
    public boolean isReselectAllowed()
    {
        return this.reselectAllowed;
    }

    /**
     * @see #onPressWithKey(double, double)
     */
    @Override
    public void onPress(double x, double y)
    {
        this.pressedWithKey = true;
        startEdge(x, y, false);
    }

    /**
     * Align the coordinates with the grid.
     */
    @Override
    public void onPressWithKey(double x, double y)
    {
        this.pressedWithKey = true;
        startEdge(x, y, true);
    }

    /**
     * Starts an overlay edge from the node under (x, y); does nothing unless the editor is ready,
     * so a second press during creation is ignored. With align set, the source port is snapped to
     * the grid instead of sitting at the node center.
     */
    void startEdge(final double x, final double y, final boolean align)
    {
        if (this.ready) {
            final Graph graph = getGraph();

            final HitTest hitTest = getHitTest(x, y);
            this.sourceNode = hitTest.getNodeHit();
            if (sourceNode == null) {
                return;
            }

            // checks if it is allowed to create a bend at this position.
            if (!allowsBendAt(sourceNode, x, y)) {
                // Inform subclasses
                onBendRemoved(this.sourceNode, x, y);
                // Abort
                return;
            }


            // The listener is created at most once per creation and only when a cancel key is
            // configured; a negative cancelKeyCode leaves keys unhandled.
            if (this.keyListener == null && this.cancelKeyCode >= 0) {
                this.keyListener = new KeyListener()
                {
                    public void keyTyped(final KeyEvent e)
                    {
                        // Not used here
                    }

                    public void keyPressed(final KeyEvent e)
                    {
                        // Not used here
                    }

                    public void keyReleased(final KeyEvent e)
                    {
                        // A release of the cancel key aborts only while creation is active and no
                        // press has been made with a key since the last mouse move, drag or
                        // release.
                        if (!EdgeEditor.this.pressedWithKey && EdgeEditor.this.active && e.getKeyCode() == EdgeEditor.this.cancelKeyCode) {
                            abortCreation();
                        }

                        // Once creation has ended, the listener detaches itself so later key
                        // events do not reach a finished editor.
                        if (!EdgeEditor.this.active) {
                            EdgeEditor.this.view.removeKeyListener(this);
                            EdgeEditor.this.keyListener = null;
                        }
                    }
                };

                this.view.getCanvas().addKeyListener(this.keyListener);
            }

            // The overlay graph is cleared before reuse so nodes and edges left from an earlier
            // creation cannot show up again.
            this.graphRealizer.clear();
            this.view.addOverlay(this.graphRealizer);

            setCreating(true);

            // The overlay edge runs from a copy of the source node's realizer to a tiny invisible
            // node that follows the pointer, so the real graph stays untouched until the edge is
            // committed.
            this.sourceNodeRef = graphRealizer.addNode(cloneRealizer(graph.getRealizer(sourceNode)));
            this.targetNode = graphRealizer.addNode(createNodeRealizer(x, y));
            this.edgeRef = graphRealizer.createEdge(sourceNodeRef, targetNode, newEdgeRealizer());

            this.reuseSource = false;

            graph.setEditState((byte) 1);

            this.view.setDrawMode(3);

            this.bendPending = true;
            // ready stays false until cancel() runs, which blocks startEdge from running again on
            // the same creation.
            this.ready = false;
            this.active = true;
            this.bendsChanged = false;


            // Offset at the source port
            final NodeRealizer r = graphRealizer.getRealizer(sourceNodeRef);
            // Offset of the press point from the source realizer's position, for example a press
            // at (110, 52) on a node at (100, 50) gives (10, 2).
            final double dx = x - r.getX();
            final double dy = y - r.getY();
            final Vec2 s = bendOffset(align, sourceNode, dx, dy);
            graphRealizer.getEdgeLayout(edgeRef).getSourcePort().setLocation(s.x, s.y);
        }
    }

    /**
     * Computes if the coordinates should be aligned to the node.
     *
     * @return Offset from the center if aligned; otherwise the offset will be {@link Vec2#ZERO}
     */
    protected Vec2 bendOffset(boolean align, Node source, double dx, double dy)
    {
        // Adds the offset back onto the node position, snaps the result and subtracts the position
        // again, so the port stays relative to the node. With the node at (100, 50), an offset of
        // (13, 7) and a grid step of 10, the point (113, 57) snaps to (110, 60) and the result is
        // (10, 10).
        if (align) {
            // Snap align
            final Graph g = getGraph();
            final NodeRealizer r = g.getRealizer(source);
            double x = r.getX() + dx;
            double y = r.getY() + dy;
            x = snapX(x);
            y = snapY(y);

            return new Vec2(x - r.getX(), y - r.getY());
        } else {
            return Vec2.ZERO;
        }
    }

    protected EdgeLayout newEdgeRealizer()
    {
        return getGraph().getDefaults().newLayout();
    }

    /**
     * Gets the layout of the temporary edge drawn while creating the edge.
     */
    protected EdgeLayout getEdgeLayout()
    {
        // A node count below one means startEdge has not built the overlay yet, so edgeRef would
        // not yet refer to an overlay edge.
        if (graphRealizer == null || graphRealizer.getNodeCount() < 1) {
            throw new IllegalStateException("EdgeRealizer not yet created!");
        }

        return graphRealizer.getEdgeLayout(edgeRef);
    }

    protected NodeRealizer cloneRealizer(NodeRealizer realizer)
    {
        return realizer.copy();
    }

    /**
     * Creates a tiny invisible node realizer centered at the given position.
     */
    protected NodeRealizer createNodeRealizer(double x, double y)
    {
        // Default: Tiny node
        final BaseShape realizer = new BaseShape();
        // The 0.1 size keeps the pointer node from covering or catching hits on real nodes while
        // it stays invisible.
        realizer.setSize(0.1, 0.1);
        realizer.setVisible(false);
        realizer.setCenter(x, y);
        realizer.setShapeType((byte) 0);
        return realizer;
    }

    protected NodeRealizer getSourceNodeRealizer()
    {
        if (graphRealizer == null || graphRealizer.getNodeCount() < 1) {
            throw new IllegalStateException("Edge not yet created!");
        }

        return graphRealizer.getRealizer(edgeRef.getSource());
    }

    protected NodeRealizer getTargetNodeRealizer()
    {
        if (graphRealizer == null || graphRealizer.getNodeCount() < 1) {
            throw new IllegalStateException("Edge not yet created!");
        }

        return graphRealizer.getRealizer(edgeRef.getTarget());
    }

    /**
     * Removes the last bend if the edge has more than its minimum number of bends;
     * otherwise cancels the edge creation.
     */
    @Override
    public void onRelease(double x, double y)
    {
        this.pressedWithKey = false;

        if (!this.active) {
            return;
        }

        final Graph graph = getGraph();

        final EdgeLayout l = graphRealizer.getEdgeLayout(edgeRef);
        final int k = l.getBendCount();

        // Each release drops the newest bend until only the layout's minimum is left; a release
        // with no bend left to drop cancels the whole creation.
        if (k > l.getMinBendCount()) {
            removeBend(l, k - 1);
            view.repaint();
        } else {
            abortCreation();
            graph.updateView();
            cancel();
        }
    }

    protected void removeBend(EdgeLayout l, int k)
    {
        l.removeBend(l.getBend(k));

        // In auto-orthogonal mode, removing bend 0 leaves the overlay edge without its corner
        // bend, so creation is aborted instead of redrawing a diagonal segment.
        if (k == 0 && isAutoOrthogonal()) {
            // The overlay edge no longer has bends => cancel it
            abortCreation();
        } else {
            refreshArrows(l);
        }
    }

    private void refreshArrows(EdgeLayout l)
    {
        final NodeRealizer realizerTarget = l.getTargetRealizer();
        final Port portTarget = l.getTargetPort();
        adjustBend(portTarget.screenX(realizerTarget), portTarget.screenY(realizerTarget), l);
    }


    @Override
    public void onMouseMoved(final double x, final double y)
    {
        this.pressedWithKey = false;
        handleMove(x, y, true);
    }

    @Override
    public void onMouseDragged(final double x, final double y)
    {
        this.pressedWithKey = false;
        handleMove(x, y, false);
    }

    /**
     * This method is invoked on a mouse move or drag event.
     * It may cause the creation of the actual edge.
     */
    void handleMove(double x, double y, boolean onMouseMove)
    {
        if (!this.active) {
            return;
        }
        final Point2D.Double p = new Point2D.Double(x, y);
        final double snappedX = snapX(p.x);
        final double snappedY = snapY(p.y);

        final Graph graph = getGraph();

        // The hit test looks for nodes only (kind 4, HIT_NODE) and stops at the first one.
        final HitTest hitTest = new HitTest(graph, p.x, p.y, 4, true);
        final Node targetNode1 = hitTest.getNodeHit();
        final EdgeLayout overlayEdgeLayout = graphRealizer.getEdgeLayout(edgeRef);

        // With no node under the pointer, only the moving bend follows the snapped position and
        // the edge is not created.
        if (isFreeTarget(this.sourceNode, targetNode1, p.x, p.y)) {
            if (bendCreation) {
                setBendPosition(overlayEdgeLayout, snappedX, snappedY);
                onHover(x, y);
                graph.updateView();
            }
            // End isFreeTarget
            return;
        }

        // Reaching a node before the pointer has ever left the source aborts (when cancelOnOutside
        // is set) instead of creating a zero-length edge.
        if (!this.bendsChanged) {
            if (isCancelOnOutside()) {
                abortCreation();
            }
            return;
        } else if (this.sourceNode == targetNode1 && !this.reselectAllowed) {
            return;
        }

        // After a switch to a self-loop, the edge is closed back onto the source node regardless
        // of which node was hit.
        final Node endNode = reuseSource ? sourceNode : targetNode1;

        if (!canCreateBend(endNode, p.x, p.y)) {
            onBendAdded(endNode, p.x, p.y);

            return;
        }

        // The overlay is taken down before the real edge is created, so the temporary edge and the
        // final edge are never painted together.
        view.removeOverlay(graphRealizer);

        if (isAutoOrthogonal()) {
            // In auto-orthogonal mode, the layout is saved through EdgeRealizerHelper before it is
            // removed from the overlay, since the same layout object is then given to createEdge.
            EdgeRealizerHelper.saveLayout(overlayEdgeLayout);
        }

        graphRealizer.removeEdge(edgeRef);

        graph.setEditState((byte) 0);
        view.setDrawMode(0);

        // A null result from createEdge skips the target port setup and onEdgeCreated, but the
        // mode still ends.
        final Edge edge = createEdge(graph, sourceNode, endNode, overlayEdgeLayout);
        if (edge != null) {
            final EdgeLayout el = graph.getEdgeLayout(edge);
            final NodeRealizer nRealizer = graph.getRealizer(endNode);

            // Offset at the target port
            final double dx = p.x - nRealizer.getX();
            final double dy = p.y - nRealizer.getY();
            // Mouse moves snap the target port to the grid; drags keep Offset.ZERO.
            final Vec2 t = edgeOffset(onMouseMove, endNode, dx, dy);
            el.getTargetPort().setLocation(t.x, t.y);
            // pack target
            refreshEdgeArrows(edge);
            onEdgeCreated(edge);
        }


        setCreating(false);
        graph.updateView();
        cancel();
    }

    private void refreshEdgeArrows(Edge edge)
    {
        final EdgeLayout l = getGraph().getEdgeLayout(edge);
        final Port portTarget = l.getTargetPort();
        final NodeRealizer realizerTarget = l.getTargetRealizer();
        adjustBend(portTarget.screenX(realizerTarget), portTarget.screenY(realizerTarget), l);
    }

    /**
     * Sets the position of the last bend created by this edge editor.
     */
    protected void setBendPosition(EdgeLayout edgeLayout, double x, double y)
    {
        edgeLayout.moveActivePoint(x, y);
    }


    /**
     * Computes if the coordinates should be aligned to the node.
     *
     * @return Offset from the center if aligned; otherwise the offset will be {@link Vec2#ZERO}
     */
    protected Vec2 edgeOffset(boolean align, Node target, double dx, double dy)
    {
        // see #bendOffset()
        if (align) {
            // Snap align
            final Graph g = getGraph();
            final NodeRealizer r = g.getRealizer(target);
            double x = r.getX() + dx;
            double y = r.getY() + dy;
            x = snapX(x);
            y = snapY(y);

            return new Vec2(x - r.getX(), y - r.getY());
        } else {
            return Vec2.ZERO;
        }
    }

    /**
     * Creates actual edge.
     */
    protected Edge createEdge(final Graph graph, final Node source, final Node target, final EdgeLayout edgeRealizer)
    {
        return graph.createEdge(source, target, edgeRealizer);
    }

    /**
     * Returns whether or not there is no target node at the given (absolute) coordinates.
     */
    protected boolean isFreeTarget(Node sourceNode, Node targetNode, double x, double y)
    {
        return targetNode == null;
    }

    @Override
    public void
    onMove(double x, double y)
    {
        if (!this.active) {
            return;
        }

        final Graph graph = getGraph();

        final Point2D.Double p = new Point2D.Double(x, y);

        // Check if the mouse hit the source node
        final Node targetNode1 = findNodeAt(graph, p.x, p.y);
        // bendsChanged records that the pointer has once been off the source node; handleMove
        // relies on it to tell a real target from the start.
        if (targetNode1 != this.sourceNode) {
            this.bendsChanged = true;
        }


        p.x = snapX(p.x);
        p.y = snapY(p.y);
        final EdgeLayout l = getEdgeLayout();
        // Going back onto the source while still at the minimum bend count turns the overlay into
        // a self-loop; bendPending makes the switch happen once per visit to the source.
        if (targetNode1 == sourceNode && reselectAllowed) {
            if (!this.bendPending) {
                this.bendPending = true;
                if (l.getBendCount() == l.getMinBendCount()) {
                    // Switch to self-loop
                    graphRealizer.removeEdge(edgeRef);
                    edgeRef = graphRealizer.createEdge(sourceNodeRef, sourceNodeRef, l);
                    reuseSource = true;
                }
            }
        } else if (bendPending) {
            this.bendPending = false;
            // Leaving the source undoes the self-loop, and its bends are cleared because they were
            // placed for a loop.
            if (reuseSource) {
                // Switch back from self loop
                graphRealizer.removeEdge(edgeRef);
                l.clearBends();
                edgeRef = graphRealizer.createEdge(sourceNodeRef, targetNode, l);
                reuseSource = false;
            }
        }
        // The invisible pointer node is moved first so that the overlay edge's end follows the
        // snapped pointer.
        graphRealizer.getRealizer(targetNode).setCenter(p.x, p.y);
        moveLastBend(p);
        onBendMoved(p.x, p.y);
        this.view.repaint();
    }

    private void moveLastBend(Point2D.Double p)
    {
        final EdgeLayout l = getEdgeLayout();
        adjustBend(p.x, p.y, l);
    }

    protected Node findNodeAt(Graph graph, double x, double y)
    {
        // Returns the source node only when it is among the items at (x, y); every other hit
        // yields null, so onMove only tells "on the source" from "elsewhere".
        final ItemIterator it = graph.getItemsAt(x, y, false).itemIterator();
        it.rewind();
        Node targetNode = null;

        while (it.hasNext()) {
            if (it.current() == this.sourceNode) {
                targetNode = this.sourceNode;
            }
            it.next();
        }
        return targetNode;
    }

    /**
     * @see #onMove(double, double)
     */
    @Override
    public void onHover(double x, double y)
    {
        onMove(x, y);
    }

    @Override
    public void cancel()
    {
        // Key listener removal is repeated here so that any exit path leaves no listener behind;
        // the editor is then ready for a new creation.
        if (this.keyListener != null) {
            this.view.getCanvas().removeKeyListener(this.keyListener);
            this.keyListener = null;
        }
        this.active = false;
        this.ready = true;

        super.cancel();
    }

    /**
     * Gets whether or not edges will be automatically divided into vertical and
     * horizontal parts while dragging their first and last bends.
     */
    public boolean isAutoOrthogonal()
    {
        return this.autoOrthogonal;
    }

    /**
     * Sets whether or not edges will be automatically divided into vertical and
     * horizontal parts while dragging their first and last bends.
     */
    public void setAutoOrthogonal(boolean autoOrthogonal)
    {
        this.autoOrthogonal = autoOrthogonal;
    }

    /**
     * Gets whether or not the edge creation will be canceled when the pointer
     * moves onto a node before it has left the source node.
     */
    public boolean isCancelOnOutside()
    {
        return this.cancelOnOutside;
    }

    /**
     * Sets whether or not the edge creation will be canceled when the pointer
     * moves onto a node before it has left the source node.
     * The default value is <code>true</code>.
     */
    public void setCancelOnOutside(boolean cancelOnOutside)
    {
        this.cancelOnOutside = cancelOnOutside;
    }

    /**
     * Callback method which is invoked when the position of a bend changes.
     */
    protected void onBendMoved(double x, double y)
    {
        // empty
    }

    /**
     * Checks which axes should be adjusted and eventually adjusts the bend
     * position.
     */
    private void adjustBend(final double x, final double y, final EdgeLayout l)
    {

        // Only in auto-orthogonal mode is the pointer position forced onto a horizontal or
        // vertical line from the previous point.
        if (!isAutoOrthogonal()) {
            return;
        }
        final Point2D.Double p = new Point2D.Double(x, y);
        // src-Bend
        if (l.getBendCount() == 0) {
            final NodeRealizer rs = l.getSourceRealizer();
            final double bx = l.getSourcePort().screenX(rs);
            final double by = l.getSourcePort().screenY(rs);

            boolean v = false;

            // The modifier state is taken from whichever of the last key or mouse event is newer;
            // a held modifier swaps the chosen axis.
            if (mouseEvent != null && this.keyEvent != null) {
                if (this.keyEvent.getWhen() > mouseEvent.getWhen()) {
                    v = isModifierDown(this.keyEvent);
                } else {
                    v = isModifierDown(mouseEvent);
                }
            }

            final double ex = p.x - bx;
            final double ey = p.y - by;

            // The longer axis of the pointer offset wins. From a port at (0, 0), a pointer at (30,
            // 10) gives the corner point (30, 0), or (0, 10) with the modifier held.
            final boolean b = (Math.abs(ex) > Math.abs(ey)) ^ v;

            if (b) {
                p.x = bx + ex;
                p.y = by;
            } else {
                p.x = bx;
                p.y = by + ey;
            }

            // Update bend position
            if (x != p.x || y != p.y) {
                // Add a bend
                l.addBend(p.x, p.y, l.getMovingBend(), 0);
            }
        } else {
            // tgt
            final app.edit.edge.Node b = l.getMovingBend();
            final double bx;
            final double by;
            // The reference point is the point before the moving one, or the source port when
            // there is only one point.
            if (l.getPointCount() > 1) {
                // Coordinates of the previous point
                final Vec2 aux = l.getPoint(l.getPointCount() - 2);
                bx = aux.x;
                by = aux.y;
            } else {
                final NodeRealizer rs = l.getSourceRealizer();
                bx = l.getSourcePort().screenX(rs);
                by = l.getSourcePort().screenY(rs);
            }

            final double ex = p.x - bx;
            final double ey = p.y - by;

            boolean v = false;

            if (l.getSelectedBend() == b && mouseEvent != null && this.keyEvent != null) {
                if (this.keyEvent.getWhen() > this.mouseEvent.getWhen()) {
                    v = isModifierDown(this.keyEvent);
                } else {
                    v = isModifierDown(this.mouseEvent);
                }
            }

            // With two or more bends, the last segment keeps the direction of the segment from the
            // second-to-last bend to the moving bend, so corners do not flip while the pointer
            // moves.
            if (l.getBendCount() > 1) {
                // Es gibt mindestens zwei Bendpoints: Letzte kanten richtung anpassen
                final app.edit.edge.Node a = l.getBend(l.getBendCount() - 2);
                final double dx = b.getX() - a.getX();
                final double dy = b.getY() - a.getY();

                final boolean v2 = (Math.abs(dx) > Math.abs(dy));

                if (v2) {
                    p.x = bx + ex;
                    p.y = by;
                } else {
                    p.x = bx;
                    p.y = by + ey;
                }
            } else {
                final boolean b2 = (Math.abs(ex) > Math.abs(ey)) ^ v;

                if (b2) {
                    p.x = bx + ex;
                    p.y = by;
                } else {
                    p.x = bx;
                    p.y = by + ey;
                }
            }
            // Update bend position
            b.setPosition(p.x, p.y);
        }
    }

    /**
     * This callback method will be called when the creation of an edge has
     * finished successfully with <code>edge</code> as the result edge.
     */
    protected void onEdgeCreated(Edge edge)
    {
        // empty
    }


    /**
     * Cancels the edge creation.
     */
    protected void abortCreation()
    {
        // Tears down everything that startEdge set up (overlay contents, key listener, edit state,
        // draw mode and overlay) and then resets the mode through cancel().
        this.graphRealizer.clear();

        if (this.keyListener != null) {
            this.view.getCanvas().removeKeyListener(this.keyListener);
            this.keyListener = null;
        }

        getGraph().setEditState((byte) 0);
        this.view.setDrawMode(0);

        this.view.removeOverlay(this.graphRealizer);
        this.view.repaint();

        setCreating(false);

        cancel();
    }

    /**
     * Whether it is possible to create a bend at <code>(x,y)</code>.
     */
    protected boolean allowsBendAt(Node sourceNode, double x, double y)
    {
        return true;
    }

    /**
     * Callback method that will be called when an attempt
     * to create a bend failed.
     *
     * @param x x-coordinate
     * @param y y-coordinate
     * @see #canCreateBend(Node, double, double)
     */
    protected void onBendAdded(Node sourceNode, double x, double y)
    {
    }

    /**
     * Gets whether or not a new bend can be created here.
     */
    protected boolean canCreateBend(Node targetNode, double x, double y)
    {
        return true;
    }

    /**
     * Callback method that will be called when the edge creation could not be
     * started at the given position.
     *
     * @param x x-coordinate
     * @param y y-coordinate
     * @see #allowsBendAt(Node, double, double)
     */
    protected void onBendRemoved(Node sourceNode, double x, double y)
    {
    }


    /**
     * Gets the cancel key code.
     *
     * @return The key code
     * @see #setCancelKeyCode(int)
     * @see KeyEvent
     */
    public int getCancelKeyCode()
    {
        return cancelKeyCode;
    }

    /**
     * The key code used to abort the edge creation.
     * A negative value disables canceling the creation process.
     *
     * @param cancelKeyCode The key code
     * @see KeyEvent
     * @see KeyEvent#VK_ESCAPE
     * @see KeyEvent#VK_SHIFT
     * @see KeyEvent#VK_ALT
     */
    public void setCancelKeyCode(int cancelKeyCode)
    {
        this.cancelKeyCode = cancelKeyCode;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void
    checkCancel() throws UnsupportedOperationException
    {
        // Aborts only while a creation is running; otherwise nothing happens.
        if (isRunning()) {
            abortCreation();
        }
    }

    static class EdgeEditorCanvas extends Graph implements Layer
    {
        public void
        paint(Graphics2D g)
        {
            // Paints only the one overlay edge; the overlay nodes are not drawn.
            EdgeLayout el = getEdgeLayout(getEdge());
            el.paint(g);
        }

        public Rectangle getVisibleBounds()
        {
            return getVisibleRect();
        }
    }
}
