/*
 * Describes how a layout sizes and spaces nodes: prepare is called first with the layout, the
 * getters and predicates are read per node, and applyLayout ends the use.
 */
package graph.layout.orthogonal;

import graph.base.Node;
import graphkit.layout.ortho.shape.ShapeGraph;

interface NodeModel {

    public void prepare(ShapeGraph layout);

    public boolean isFixedSize();

    public double getSpacing();

    public int getMargin();

    public boolean isCompact();

    public void applyLayout();
    // predicates

    public boolean isVisible(Node v);

    public boolean isSized(Node v);

    // attributes

    public int getWidth(Node v);

    public int getHeight(Node v);

    public int getLeftPad(Node v);

    public int getRightPad(Node v);

}
