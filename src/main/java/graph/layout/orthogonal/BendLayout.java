/*
 * Holds the per-edge and per-node marks for bends on a ShapeGraph. Each edge's data is a
 * BendNodeState carrying one selected flag, which isBent reads and setBent sets. A node counts as
 * a bend layer when its node type equals BEND_LAYER.
 */
package graph.layout.orthogonal;

import graph.base.Edge;
import graph.base.Graph;
import graph.base.Node;
import graphkit.layout.ortho.shape.ShapeGraph;

public class BendLayout extends ShapeGraph {

    private static final int BEND_LAYER = 3;

    public BendLayout(Graph g) {
        super(g);
    }

    public boolean isBent(Edge e) {
        // The cast holds only because createEdgeData below makes every edge's data a
        // BendNodeState.
        return ((BendNodeState)getEdgeData(e)).isSelected();
    }

    /**
     * Sets the flag to true only; nothing in this class clears it again.
     */
    public void setBent(Edge e) {
        ((BendNodeState)getEdgeData(e)).setSelected(true);
    }

    @Override
    protected EdgeData createEdgeData() {
        return new BendNodeState();
    }

    public boolean isBendLayer(Node v) {
        return getNodeType(v) == BEND_LAYER;
    }

    public void markBendLayer(Node v) {
        setNodeType(v, BEND_LAYER);
    }

    /**
     * Non-static inner class, so each instance is tied to the BendLayout that created it.
     */
    public class BendNodeState extends EdgeData {

        private boolean selected;

        public BendNodeState() {}

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
