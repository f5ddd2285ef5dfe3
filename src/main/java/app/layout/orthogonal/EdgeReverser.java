/*
 * Chooses how edges of a shared GraphMap are reversed. When reverse mode is on, reverseAll routes
 * them with an EdgePlanarizer; otherwise it uses an EdgeReversalPass. reverseEdges calls
 * reverseEdgesAt with mark -1. Each call builds a new pass over the same context, so only the mode
 * flag carries over between calls.
 */
package app.layout.orthogonal;

public class EdgeReverser {

    
    private boolean reverseMode = false;
    
    private GraphMap context;


    public EdgeReverser(GraphMap context) {
        this.context = context;
    }


    public void setReverseMode(boolean reverseMode) {
        this.reverseMode = reverseMode;
    }
    
    
    public boolean isReverseMode() {
        return this.reverseMode;
    }

    
    public void reverseAll(graph.base.EdgeSet ignoredEdges) {
        if (this.reverseMode) {
            new EdgePlanarizer(this.context).routeEdges(ignoredEdges);
        } else {
            new EdgeReversalPass(this.context).reverseEdges(ignoredEdges);
        }
    }
    
    
    public void reverseEdgesAt(int mark, graph.base.EdgeSet ignoredEdges) {
        new EdgeReversalPass(this.context).reverseEdgesAt(mark, ignoredEdges);
    }
    
    
    public void reverseEdges(graph.base.EdgeSet ignoredEdges) {
        reverseEdgesAt(-1, ignoredEdges);
    }
}
