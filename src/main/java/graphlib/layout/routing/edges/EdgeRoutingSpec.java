package graphlib.layout.routing.edges;

/** Marks a layouter that routes the edges of a timed routing run. */
public interface EdgeRoutingSpec {
}
