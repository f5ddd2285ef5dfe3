/*
 * A graph node bound to a NodeRealizer. The constructor links both sides, resolveFor maps the node
 * into another graph of this package through the realizer's node, and toString prefers the
 * realizer's label text.
 */
package app.edit.edge;

import graph.base.Graph;
import graph.base.Node;

class RealizedNode extends Node 
{
    NodeRealizer binding;

    protected RealizedNode(app.edit.edge.Graph aGraph, NodeRealizer realizer) {
        super(aGraph);
        
        // With a null realizer, binding stays null and resolveFor and toString fall back to the
        // Node behaviour.
        if (realizer != null) {
            binding = realizer;
            realizer.setNode(this);
        }
    }

    public app.edit.edge.Graph getHost() {
        return (app.edit.edge.Graph) getGraph();
    }

    @Override
    public Node resolveFor(Graph aGraph) {
        if ((aGraph instanceof app.edit.edge.Graph) && (binding != null))
            return ((app.edit.edge.Graph) aGraph).findNode(binding.getNode());
        else
            return super.resolveFor(aGraph);
    }

    @Override
    public String toString() {
        if ((binding != null) && (binding.getLabelCount() > 0)) {
            
            String label = binding.getLabelText();
            // An empty or null label also falls back to the default text.
            if (label != null && label.length() > 0) 
                return label;
        }
        return super.toString();
    }
}
