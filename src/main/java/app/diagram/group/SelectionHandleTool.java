package app.diagram.group;

import app.edit.edge.AbstractEditMode;
import app.edit.edge.CroppingLabel;
import app.edit.edge.Graph;
import app.edit.edge.NodeRealizer;
import app.edit.edge.SelectionTool;
import graph.base.ItemIterator;

import java.awt.event.MouseEvent;

/**
 * A selection tool with a modifiable handle size for working well with group node figures.
 */
public class SelectionHandleTool extends SelectionTool {
    /**
     * Compared with world coordinates, so this is a width in world units.
     */
    private int handleSize = 10;
    private boolean enabled = true;

    /**
     * Invoked to create a press mode.
     *
     * @return A previously unused node editor mode.
     */
    @Override
    protected AbstractEditMode createPressMode() {
        return new BaseEditor();
    }

    /**
     * Invoked to create a drag mode.
     *
     * @return A previously unused node editor mode.
     */
    @Override
    protected AbstractEditMode createDragMode() {
        return new DragEditor();
    }

    /**
     * Creates a rectangle filter mode.
     */
    @Override
    protected AbstractEditMode createRectangleMode() {
        return new RectangleSelectFilter();
    }

    /**
     * Invoked to create a release mode.
     *
     * @return A previously unused node editor mode.
     */
    @Override
    protected AbstractEditMode createReleaseMode() {
        return new ClickEditor();
    }

    /**
     * Decides whether a drag is accepted.
     *
     * @param pressEvent   The press event.
     * @param currentEvent The current event.
     */
    @Override
    protected boolean acceptDrag(MouseEvent pressEvent, MouseEvent currentEvent) {
        // Only drags the superclass accepts are narrowed. The decision uses the press point only,
        // not the current event.
        boolean accept = super.acceptDrag(pressEvent, currentEvent);

        if (accept) {
            // Overridden to reject drags in the interior of group nodes, only allowing
            // drags near their borders or on their first label.
            Graph graph = getGraph();
            int hs = getHandleSize();

            GroupHierarchy adapter = GroupHierarchy.of(graph);

            if ((adapter != null) && adapter.isGroup(hitNode)) {
                NodeRealizer realizer = graph.getRealizer(hitNode);
                double wx = toWorldX(pressEvent.getX());
                double wy = toWorldY(pressEvent.getY());

                if (isEnabled()) {
                    ItemIterator loci = getGraph().itemsAt(wx, wy, false).iterator();

                    while (loci.hasNext()) {
                        // Every item at the press point is cast to CroppingLabel.
                        CroppingLabel label = (CroppingLabel) loci.current();

                        // Only the hit node's own label 0 allows the drag; any other label does
                        // not.
                        if ((label.getOwner() == hitNode) && (realizer.getLabel(0) == label)) {
                            return true;
                        }

                        loci.advance();
                    }
                }

                // A band of hs inside each edge. Example: getX() 100, getWidth() 200, hs 10
                // accepts wx < 110 or wx > 290.
                if ((wx < (realizer.getX() + hs)) ||
                        (wx > ((realizer.getX() + realizer.getWidth()) - hs)) ||
                        (wy < (realizer.getY() + hs)) ||
                        (wy > ((realizer.getY() + realizer.getHeight()) - hs))) {
                    return true;
                }

                // Presses in the interior of a group node never start a drag.
                return false;
            }
        }

        return accept;
    }

    /**
     * Sets the handle size for all hit tests within this tool.
     *
     * @param size The new handle size.
     */
    public void setHandleSize(int size) {
        handleSize = size;
    }

    /**
     * Gets the handle size for all hit tests within this tool.
     *
     * @return The handle size.
     */
    public int getHandleSize() {
        return handleSize;
    }

    /**
     * Gets whether a group node may be dragged by its first label.
     *
     * @return true if dragging by the label is allowed, false otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets whether a group node may be dragged by its first label.
     *
     * @param flag true to allow it (the default), false to disallow it.
     */
    public void setEnabled(boolean flag) {
        enabled = flag;
    }
}
