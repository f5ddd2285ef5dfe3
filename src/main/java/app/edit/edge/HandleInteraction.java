/*
 * Routes every mouse event to an interactive Handle found under the pointer, and passes the event
 * to the superclass only when no handle consumes it. handleMouse looks a handle up with
 * findHandle, which asks registered handlers first and then, as the search flags allow, the hit
 * node, the hit edge and the diagram's layers. activate initializes the handle and attaches
 * HandleStateListener. When that handle later turns inactive, the listener calls reset, which
 * clears it and, with clearOnDeselect set, cancels the mode.
 */
package app.edit.edge;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import graph.base.Edge;
import graph.base.ItemIterator;
import graph.base.Node;

public class HandleInteraction extends AbstractEditMode {
    /**
     * May hold a handle that isn't active: releaseActive leaves it in place, and activate stores
     * handles that fail to initialize.
     */
    private Handle active;
    /**
     * One listener, shared by whichever handle is active.
     */
    private ChangeListener stateListener = new HandleStateListener();
    /**
     * StyledElement objects asked before any node, edge or layer, in the order they were added.
     */
    private List handlers = new ArrayList();
    /**
     * The three search flags start false, so by default findHandle asks only the registered
     * handlers.
     */
    private boolean searchChildren;
    private boolean searchNodes;
    private boolean searchLinks;
    private boolean clearOnDeselect = true;

    public boolean isSearchChildren() {
        return searchChildren;
    }

    public boolean isClearOnDeselect() {
        return clearOnDeselect;
    }

    public void setClearOnDeselect(boolean clearOnDeselect) {
        this.clearOnDeselect = clearOnDeselect;
    }

    public void setSearchChildren(boolean searchChildren) {
        this.searchChildren = searchChildren;
    }

    public boolean isSearchNodes() {
        return searchNodes;
    }

    public void setSearchNodes(boolean searchNodes) {
        this.searchNodes = searchNodes;
    }

    public boolean isSearchLinks() {
        return searchLinks;
    }

    public void setSearchLinks(boolean searchLinks) {
        this.searchLinks = searchLinks;
    }

    public void addHandler(StyledElement handler) {
        // Rejected here because findHandle calls each entry without a null check.
        if (handler == null) throw new NullPointerException();
        handlers.add(handler);
    }

    public void removeHandler(StyledElement handler) {
        handlers.remove(handler);
    }

    public Handle getActive() {
        return active;
    }

    /**
     * Returns true when the handle consumed the event. active may hold a handle that failed to
     * initialize or was released: the handle under the pointer is then looked up again, and a
     * draggable one is retried when it accepts the event.
     */
    private boolean handleMouse(MouseEvent event) {
        if (active == null || !active.isActive()) {
            // The lookup works in world coordinates; passing a null hit test makes findHandle run
            // its own.
            double x = diagram.toWorldX(event.getX());
            double y = diagram.toWorldY(event.getY());

            activate(findHandle(diagram, x, y, null));
        }

        if (active != null) {
            // An active handle consumes the event even when it isn't draggable, so the superclass
            // sees nothing while that handle stays active.
            if (active.isActive()) {
                if (active.isDraggable()) {
                    active.drag(createHitEvent(event));
                }
                return true;
            } else if (active.isDraggable()) {
                MapMouseEvent e = createHitEvent(event);
                if (active.accepts(e)) {
                    // Initializes the handle again; only success leads to the drag.
                    if (activate(active)) {
                        active.drag(e);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Releases only an active handle. release runs before the listener is removed, so a change
     * fired during release still reaches HandleStateListener.
     */
    public void releaseActive() {
        if (active != null) {
            final Handle handle = active;
            if (handle.isActive()) {
                handle.release();
                handle.removeChangeListener(stateListener);
                setActive(false);
            }
        }
    }

    /**
     * Returns false for null or for a handle that fails to initialize, yet stores the handle
     * either way. Only on success is the listener attached and the mode marked active.
     */
    public boolean activate(Handle handle) {
        if (active != null) {
            // A different handle replaces the current one, which is released first.
            if (active != handle) {
                releaseActive();
            }
        }

        active = handle;
        if (active != null) {
            // An already active handle isn't initialized again.
            if (!active.isActive()) {
                active.initialize();
            }
            boolean activated = active.isActive();
            if (activated) {
                active.addChangeListener(stateListener);
                setActive(true);
            }
            return activated;
        }

        return false;
    }

    /**
     * Called by HandleStateListener once the current handle turns inactive.
     */
    protected void reset() {
        active = null;
        setActive(false);
        if (clearOnDeselect) cancel();
    }

    /**
     * Built from translateX and translateY, not the toWorld conversion used for the lookup, and
     * wraps the original event.
     */
    private MapMouseEvent createHitEvent(MouseEvent event) {
        final Diagram diagram = this.diagram;
        return new MapMouseEvent(diagram, translateX(event.getX()),
                translateY(event.getY()), event);
    }

    @Override
    public void mousePressed(MouseEvent event) {
        // Like every handler below, including moves, enters and exits, this goes through
        // handleMouse first, so merely hovering over a handle can initialize it.
        if (!handleMouse(event)) super.mousePressed(event);
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        if (!handleMouse(event)) super.mouseReleased(event);
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        if (!handleMouse(event)) {
            super.mouseClicked(event);
        }
    }

    @Override
    public void mouseDragged(MouseEvent event) {
        if (!handleMouse(event)) super.mouseDragged(event);
    }

    @Override
    public void mouseMoved(MouseEvent event) {
        if (!handleMouse(event)) super.mouseMoved(event);
    }

    @Override
    public void mouseEntered(MouseEvent event) {
        if (!handleMouse(event)) super.mouseEntered(event);
    }

    @Override
    public void mouseExited(MouseEvent event) {
        if (!handleMouse(event)) super.mouseExited(event);
    }

    /**
     * The first non-null handle wins, in this order: registered handlers, hit node's realizer, hit
     * edge's realizer, graph layers, top layers, bottom layers. Only StyledElement objects are
     * asked. If hitTest also yields null, only the registered handlers are searched.
     */
    public Handle findHandle(Diagram diagram, double x, double y, HitTest hit) {
        Handle handle;
        Graph graph;

        if (hit == null) {
            hit = hitTest(x, y);
        }

        // Check the handlers first
        for (int i = 0; i < handlers.size(); i++) {
            handle = ((StyledElement)handlers.get(i)).findHandle(diagram, x, y, hit);
            if (handle != null) {
                return handle;
            }
        }

        // Check the node's handles
        if (hit != null) {
            if (searchNodes) {
                Node node = hit.getNodeHit();
                if (node != null) {
                    graph = diagram.getGraph();
                    NodeRealizer realizer = graph.getNodeRealizer(node);
                    if (realizer instanceof StyledElement) {
                        handle = ((StyledElement)realizer).findHandle(diagram, x, y, hit);
                        if (handle != null) {
                            return handle;
                        }
                    }
                }
            }

            // Check the edge's handles
            if (searchLinks) {
                Edge edge = hit.getEdgeHit();
                if (edge != null) {
                    graph = diagram.getGraph();
                    EdgeLayout realizer = graph.getEdgeRealizer(edge);
                    if (realizer instanceof StyledElement) {
                        handle = ((StyledElement)realizer).findHandle(diagram, x, y, hit);
                        if (handle != null) {
                            return handle;
                        }
                    }
                }
            }

            // Check the children last
            if (searchChildren) {
                graph = diagram.getGraph();
                for (ItemIterator it = graph.getLayerIterator(); it.isValid(); it.next()) {
                    final Layer layer = (Layer)it.current();
                    if (layer instanceof StyledElement) {
                        handle = ((StyledElement)layer).findHandle(diagram, x, y, hit);
                        if (handle != null) {
                            return handle;
                        }
                    }
                }

                // This local collection shadows the handlers field for the rest of the block.
                Collection handlers = diagram.getTopLayers();
                for (Iterator it = handlers.iterator(); it.hasNext(); ) {
                    final Layer layer = (Layer)it.next();
                    if (layer instanceof StyledElement) {
                        handle = ((StyledElement)layer).findHandle(diagram, x, y, hit);
                        if (handle != null) {
                            return handle;
                        }
                    }
                }

                handlers = diagram.getBottomLayers();
                for (Iterator it = handlers.iterator(); it.hasNext(); ) {
                    final Layer layer = (Layer)it.next();
                    if (layer instanceof StyledElement) {
                        handle = ((StyledElement)layer).findHandle(diagram, x, y, hit);
                        if (handle != null) {
                            return handle;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Detaches itself from any handle that turns inactive, and resets the mode only if that handle
     * is still the current one; a handle already replaced is just detached.
     */
    final class HandleStateListener implements ChangeListener {
        public void stateChanged(ChangeEvent event) {
            final Handle handle = (Handle)event.getSource();

            if (!handle.isActive()) {
                handle.removeChangeListener(this);
                if (handle == HandleInteraction.this.active) {
                    if (!HandleInteraction.this.active.isActive()) {
                        reset();
                    }
                }
            }
        }
    }
}
