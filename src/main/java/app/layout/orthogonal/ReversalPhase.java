/*
 * Collects edges through the B.F.X callback A. When source is false, it records e and passes it to
 * n.T().I(e). prepare binds the context's graph, calls C on it and prepares every edge in the
 * context. It then calls update and sets the current entry.
 */
package app.layout.orthogonal;

import graph.util.Logger2;

class ReversalPhase extends B.F.X implements ReversedEdgeSource {

    private graph.base.EdgeSet reversedEdges = new graph.base.EdgeSet();
    private graph.base.Graph graph = null;
    
    public void prepare(GraphMap context) {
        this.graph = context.getGraph();
        C(this.graph);
        Logger2.log(0, "  Create reversed edges ...");
        graph.base.EdgeCursor ec = this.graph.m();
        for (ec.A(); ec.C(); ec.G()) {
            context.prepareEdge(ec.K());
        }
        context.update();
        context.setCurrent(context.getEntry(ec.K()));
    }
    
    public graph.base.EdgeSet getReversedEdges() {
        return this.reversedEdges;
    }

    @Override
    protected void A(graph.base.Edge e, graph.base.Node n, boolean source) {
        if (!source) {
            this.reversedEdges.add(e);
            n.T().I(e);
        }
    }
}
