/*
 * Adds an optional EdgeLayout to an edge and makes the edge the layout's owner. The layout follows
 * the edge: it is copied when the edge is copied into another app Graph, and it is invalidated
 * together with the edge. The edge also reports whether it crosses group boundaries by looking its
 * endpoints up in the group hierarchy.
 */
package app.edit.edge;

import graph.base.Edge;
import graph.base.Node;

class EdgeView extends Edge {
    protected EdgeView(Graph graph, Node s, Edge sNeighbor, Node t, Edge tNeighbor, int srcIndex, int tgtIndex, EdgeLayout el)
    {
        super(graph, s, sNeighbor, t, tNeighbor, srcIndex, tgtIndex);
        if (el != null)
        {
            layout = el;
            el.setOwner(this);
        }
    }

    public Graph getGraph()
    {
        return (Graph) getOwnerGraph();
    }


    @Override
    public Edge copyFor(graph.base.Graph graph, Node source, Node target) {
        // A copy into an app Graph gets a copy of the layout. Any other graph gets the base class
        // copy.
        if( graph instanceof Graph) return new EdgeView( (Graph) graph, source, null, target, null, 0, 0, layout != null ? layout.copy() : null );
        return super.copyFor( graph, source, target );
    }
    
    @Override
    protected void invalidate() {
        super.invalidate();
        if (layout != null) layout.invalidate();
    }

    @Override
    public boolean hasLayout() { return layout != null; }

    @Override
    public boolean isCrossing() {
        app.diagram.group.GroupHierarchy h = app.diagram.group.GroupHierarchy.forGraph(getGraph());
        // Returns true only when a group hierarchy exists and the two endpoints have different
        // parents. Without a hierarchy, no edge counts as crossing.
        return h != null && h.parentOf(source()) != h.parentOf(target());
    }

    EdgeLayout layout;
}
