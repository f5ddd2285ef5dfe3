/*
 * Gives big nodes a size taken from the port counts on their four sides. prepare must run first:
 * it fills the sizes map, writes a scaled size onto each big node of the layout graph, and keeps
 * the layout for isVisible. getWidth and getHeight read that map, and applyLayout disposes it, so
 * they belong between the two calls. The other settings are constants.
 */
package graph.layout.orthogonal;

import graph.base.Embedding;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.util.Logger2;
import layout.edge.Graph;
import graphkit.layout.ortho.shape.ShapeGraph;

import java.awt.Dimension;

class BigNodeModel implements NodeModel {
    private ShapeGraph layout;
    private Embedding sizes;
    private int scale;

    public BigNodeModel(int size) {
        this.scale = size;
    }

    public void prepare(ShapeGraph layout) {
        Logger2.debug(this, "Big Node Model !");
        this.layout = layout;

        Graph graph = (Graph) layout.getGraph();
        sizes = layout.getGraph().createNodeMap();

        NodeCursor nc = layout.getGraph().nodes();
        while (nc.ok()) {
            Node v = nc.node();
            // Only big nodes get an entry in sizes, and isVisible and isSized report the same set
            // of nodes.
            if (layout.isBigNode(v)) {
                Dimension d = null;
                int size[] = layout.getSideCounts(v);
                // With at most one port on every side the node takes no grid cells. Example with
                // counts {3,2,1,4}: w = max(2,4) - 1 = 3 and h = max(3,1) - 1 = 2, so the
                // Dimension is built as (2, 3).
                if (size[0] <= 1 && size[1] <= 1 &&
                        size[2] <= 1 && size[3] <= 1) {

                    d = new Dimension(0, 0);
                } else {
                    int w = (size[1] > size[3] ? size[1] : size[3]);
                    int h = (size[0] > size[2] ? size[0] : size[2]);

                    if (w > 0) w -= 1;
                    if (h > 0) h -= 1;

                    d = new Dimension(h, w);
                }
                sizes.set(v, d);
                // With scale 10 and the dimension (2, 3), the node is set to 2*10 + 5 = 25 by 3*10
                // + 5 = 35.
                graph.setSize(v, d.width * scale + (scale / 2), d.height * scale + (scale / 2));
            }
            nc.next();
        }
    }

    public boolean isFixedSize() {
        return false;
    }

    public boolean isVisible(Node v) {
        return layout.isBigNode(v);
    }

    public int getWidth(Node v) {
        return ((Dimension) sizes.get(v)).width;
    }

    public int getHeight(Node v) {
        return ((Dimension) sizes.get(v)).height;
    }

    public boolean isSized(Node v) {
        return isVisible(v);
    }

    public double getSpacing() {
        return 1;
    }

    public int getMargin() {
        return 1;
    }

    public boolean isCompact() {
        return false;
    }

    public int getLeftPad(Node v) {
        return 0;
    }

    public int getRightPad(Node v) {
        return 0;
    }

    public void applyLayout() {
        // Frees the map that prepare filled, so getWidth and getHeight must not be called after
        // this.
        layout.getGraph().disposeNodeMap(sizes);
    }
}
