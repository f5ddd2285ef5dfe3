package graphml.writer;

import app.edit.edge.EdgeLayout;
import graph.base.ItemList;

/** Reads the points of an edge path ("point" children with x and y) into a list of points. */
public class LineHandler extends RootHandler {
    private final RootHandler point = new RootHandler();
    /** Makes the point objects; the points belong to no edge. */
    private final EdgeLayout points = new EdgeLayout();
    /**
     * A new list on each reset, so a path already handed out by getPath is not changed by the next
     * element.
     */
    private ItemList path = new ItemList();

    public LineHandler() {
        setAttribute("point", point);
    }

    @Override
    public void reset() {
        super.reset();
        points.clearBends();
        path = new ItemList();
    }

    @Override
    public void onChildAdded(RootHandler child) {
        // Does not call super, so the points are not stored as an attribute. A point missing x or
        // y gets 0.
        if (child == point) {
            path.add(points.addPoint(point.getDouble("x"), point.getDouble("y")));
        }
    }

    /** The points read, in order. */
    public ItemList getPath() {
        return path;
    }
}
