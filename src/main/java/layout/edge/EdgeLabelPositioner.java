/*
 * Places a node label on the side of its node facing away from the node's neighbours.
 * computeLabelPosition first centres the label box on the given node layout, then averages the
 * vectors from each neighbour's centre to the node's centre, read from the owner graph, and shifts
 * the box along that mean direction. createLabelCollection wraps that one position as the only
 * candidate. The node given to the constructor, not the layout passed in, decides which edges are
 * examined.
 */
package layout.edge;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.ItemList;
import graph.base.Node;
import geom.NodeBounds;
import layout.geom.Point;
import layout.geom.Point2;

/**
 * Label model that places a node label on the side facing away from the
 * node's neighbours.<br>
 *
 */
public class EdgeLabelPositioner implements DefaultLayerer {

    private Graph owner;
    private Node node;

    public EdgeLabelPositioner(Graph owner, Node node) {
        super();
        this.owner = owner;
        this.node = node;
    }

    public Object getKey() {
        return null;
    }

    public Point computeLabelPosition(Point2 labelSize, NodeLayout nodeLayout,
            Object labelParameter) {
        double sx = labelSize.getWidth();
        double sy = labelSize.getHeight();

        // px, py is the top-left corner that centres the label in the node box; for a 20x20 node
        // at (0,0) and a 10x4 label that is (5, 8).
        double px = nodeLayout.getX() + (nodeLayout.getWidth() - sx) / 2;
        double py = nodeLayout.getY() + (nodeLayout.getHeight() - sy) / 2;

        double w = nodeLayout.getHeight();

        Node n = node;
        if (n != null && n.degree() > 0) {
            double x = 0;
            double y = 0;

            for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                Node p = e.opposite(n);

                double x0 = owner.getCenterX(n);
                double y0 = owner.getCenterY(n);

                double xp = owner.getCenterX(p);
                double yp = owner.getCenterY(p);

                x += x0 - xp;
                y += y0 - yp;
            }

            // Dividing by the degree gives the mean offset; a self-loop contributes zero because
            // its opposite end is the node itself.
            x = x / n.degree();
            y = y / n.degree();

            // the label is moved along the mean direction away from the neighbours,
            // by the node's diagonal plus 10
            double prop = 0;

            // A zero mean, such as two neighbours on exactly opposite sides, leaves the label
            // centred. Otherwise scaling by b / l moves the box exactly b units: with one
            // neighbour centre 100 units below a 20x20 node, l = 100, b is about 38.3 and the
            // label moves from (5, 8) up to about (5, -30.3).
            if (x != 0 || y != 0) {
                double l = Math.sqrt(x * x + y * y);

                double d = Math.sqrt(owner.getWidth(n) * owner.getWidth(n)
                        + owner.getHeight(n) * owner.getHeight(n));

                double b = d + 10;
                prop = b / l;

                return new Point(px + x * prop, py + y * prop);
            }
        }

        return new Point(px, py);
    }

    /**
     * No parameter is derived from the bounds; the position depends only on the node and its
     * neighbours.
     */
    public Object getLabelParameter(NodeBounds labelBounds, NodeLayout nodeLayout) {
        return null;
    }

    public ItemList createLabelCollection(LabelLayout label, NodeLayout nodeLayout) {
        ItemList result = new ItemList();

        Point p = computeLabelPosition(label.getSize(), nodeLayout, null);
        result.add(new EdgeLabelLayout(p, label.getSize(), null, label));

        return result;
    }

    public class MutablePoint {

        double x = 0, y = 0;

        public MutablePoint() {
            super();
        }

        public MutablePoint(double x, double y) {
            super();
            this.x = x;
            this.y = y;
        }

        public Point toPoint() {
            return new Point(x, y);
        }

        public void setLocation(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }
}
