package app.diagram.group;

import app.edit.edge.BaseFilter;
import app.edit.edge.Graph;
import app.edit.edge.NodeRealizer;
import graph.base.Node;

import java.awt.geom.Rectangle2D;

/**
 * Rectangle selection mode that selects group nodes only when the rectangle
 * fully encloses them.
 */
public class RectangleSelectFilter extends BaseFilter {
    /**
     * Without a hierarchy for the graph, every node is tested by overlap, groups included.
     */
    @Override
    protected boolean containsNode(Node node, Rectangle2D rectangle) {
        Graph graph = getGraph();
        NodeRealizer realizer = getGraph().getRealizer(node);

        // Group nodes must lie entirely inside the rectangle; other nodes only need to overlap it.
        GroupHierarchy adapter = GroupHierarchy.of(graph);

        if ((adapter != null) && adapter.isGroup(node)) {
            // The contains arguments are taken from getX, getY, getWidth and getHeight,
            // in that order.
            return rectangle.contains(realizer.getX(), realizer.getY(),
                    realizer.getWidth(), realizer.getHeight());
        } else {
            return realizer.overlaps(rectangle.getX(), rectangle.getY(),
                    rectangle.getWidth(), rectangle.getHeight());
        }
    }
}
