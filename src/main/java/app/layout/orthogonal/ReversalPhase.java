package app.layout.orthogonal;

class ReversalPhase extends B.F.X implements ReversedEdgeSource {

    private B.A.A_2 reversedEdges = new B.A.A_2();
    private B.A.E graph = null;
    
    /**
     * Each edge of the graph is passed to prepareEdge before the context is updated.
     */
    public void prepare(GraphMap context) {
        this.graph = context.getGraph();
        C(this.graph);
        B.D.M.A(0, "  Create reversed edges ...");
        B.A.Y ec = this.graph.m();
        for (ec.A(); ec.C(); ec.G()) {
            context.prepareEdge(ec.K());
        }
        context.update();
        context.setCurrent(context.getEntry(ec.K()));
    }
    
    public B.A.A_2 getReversedEdges() {
        return this.reversedEdges;
    }

    /**
     * Only calls with source false record the edge and hand it to n.T().I.
     */
    @Override
    protected void A(B.A.J e, B.A.W n, boolean source) {
        if (!source) {
            this.reversedEdges.add(e);
            n.T().I(e);
        }
    }
}
