package layout.edge.routing.orthogonal;

import graph.base.EdgeMap;
import graph.layout.orthogonal.RouterBase;

/**
 * The routing stage used when the embedding is given by the caller.
 */
public class EmbeddingRouter extends RouterBase {
  private EdgeMap originalEdges;

  /** The map, shared with the port stage, from the edges routed to the caller's edges. */
  public void setOriginalEdges(EdgeMap originalEdges) {
    this.originalEdges = originalEdges;
  }
}
