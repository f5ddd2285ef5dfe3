package app.edit.edge.group;

import app.edit.edge.NodeRealizer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;

/**
 * The realizer of a group node: a frame whose insets keep room between its border and the nodes
 * inside; the top inset is painted as a title bar.
 */
public class GroupRealizer extends NodeRealizer {
    private Insets insets = new Insets(0, 0, 0, 0);

    public GroupRealizer() {
    }

    public GroupRealizer(GroupRealizer r) {
        super(r);
        // The insets are cloned so a copy never shares the mutable Insets of r.
        insets = (Insets) r.insets.clone();
    }

    @Override
    public NodeRealizer copy(NodeRealizer r) {
        // For a realizer that is not a group, the copy falls back to the plain realizer copy.
        return r instanceof GroupRealizer ? new GroupRealizer((GroupRealizer) r) : super.copy(r);
    }

    public void setInsets(Insets insets) {
        // The insets are stored as given, so later changes to the caller's Insets show here.
        this.insets = insets;
    }

    @Override
    protected void paintShape(Graphics2D g) {
        super.paintShape(g);
        if (insets.top > 0) {
            g.setColor(getStrokeColor() != null ? getStrokeColor() : Color.gray);
            // The bar height is capped at the node height. A top inset of 30 on a node 20 high
            // fills 20.
            g.fill(new Rectangle2D.Double(getX(), getY(), getWidth(), Math.min(insets.top, getHeight())));
        }
    }
}
