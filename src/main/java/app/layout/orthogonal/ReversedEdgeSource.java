/*
 * Contract for a phase that prepares a GraphMap and reports the edges it reversed.
 */
package app.layout.orthogonal;

public interface ReversedEdgeSource {
    
    void prepare(GraphMap context);
    
    graph.base.EdgeSet getReversedEdges();

}
