package graphml.writer;

import app.edit.edge.Graph;
import app.edit.edge.NodeRealizer;
import graph.base.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Makes a node of a graph from a node element: its realizer from the graphics children, its
 * label, and records it under its id.
 */
public class BaseHandler extends RootHandler {
    protected Graph graph;
    /** The nodes made so far, by id. */
    protected Map elements;
    /** The realizer of the first graphics child of the element, or null. */
    protected NodeRealizer parent;

    /** The realizers of further graphics children, laid over the first. */
    private final List children = new ArrayList();
    private Node node;

    public BaseHandler(Graph graph, Map elements) {
        this.graph = graph;
        this.elements = elements;
        setAttribute("graphics", new GraphicsData());
    }

    @Override
    public void reset() {
        super.reset();
        parent = null;
        node = null;
        children.clear();
    }

    @Override
    public void onChildAdded(RootHandler child) {
        super.onChildAdded(child);
        Object r = child.getResult();
        // Children that give anything other than a realizer are ignored.
        if (r instanceof NodeRealizer) {
            if (parent == null) {
                // the realizer carries the label, so group nodes (made without endElement) keep it
                parent = (NodeRealizer) r;
                String label = getAttributeString("label");
                if (label != null) {
                    parent.setLabelText(label);
                }
            } else {
                // Children are collected only once parent is set, so the fold in endElement never
                // starts from null.
                children.add(r);
            }
        }
    }

    /** Drops the realizers of the further graphics children. */
    public void clearChildren() {
        // The first realizer is kept.
        children.clear();
    }

    @Override
    public void endElement() {
        super.endElement();
        // The node is made only at the end of the element, after all graphics children have
        // arrived.
        node = graph.createNode();
        NodeRealizer r = parent;
        for (Object child : children) {
            // Realizers are folded in arrival order: parent.withChild(c1).withChild(c2).
            r = r.withChild((NodeRealizer) child);
        }
        // With no graphics child, the node keeps the graph's own realizer.
        if (r != null) {
            graph.setRealizer(node, r);
        }
        String label = getAttributeString("label");
        if (label != null) {
            // The label goes on the node as well as on the realizer.
            graph.setLabel(node, label);
        }
        // A repeated id replaces the earlier entry. The earlier node stays in the graph.
        elements.put(attributes.get("id"), node);
    }

    /** The node made from the last element. */
    @Override
    public Object getResult() {
        // Null before the first endElement and after reset.
        return node;
    }
}
