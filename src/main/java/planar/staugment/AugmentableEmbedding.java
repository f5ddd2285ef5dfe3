package planar.staugment;

import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Node;
import graphlib.layout.planar.Augmenter;

/**
 * public interface for implementations of augmentation algorithms
 */
public interface AugmentableEmbedding extends Augmenter
{
    /**
     * retrieves new edges
     */
    EdgeSet getAddedEdges();
    /**
     * retrieves all user-defined edges that are part of the input graph
     */
    EdgeCursor iterateFixedEdges();

    /**
     * Implementations read and write the direction labels of edges and the node handles through
     * these labels.
     */
    void setEdgeLabels(EdgeLabels labels);

    void setEventSink(EdgeMap tracer);

    /**
     * retrieves initial source node
     */
    Node getSource();
    /**
     * retrieves initial sink node
     */
    Node getSink();
}
