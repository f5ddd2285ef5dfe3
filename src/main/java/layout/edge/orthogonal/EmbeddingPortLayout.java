package layout.edge.orthogonal;

import graph.base.EdgeMap;

/**
 * The port stage used when the embedding is given by the caller; edges end on the sides of
 * their nodes.
 */
public class EmbeddingPortLayout extends PortStage {
  /**
   * Shared with the routing stage, so both stages see the same edge mapping.
   */
  private EdgeMap originalEdges;
  private boolean simpleNodes;

  /** The map, shared with the routing stage, from the edges routed to the caller's edges. */
  public void setOriginalEdges(EdgeMap originalEdges) {
    this.originalEdges = originalEdges;
  }

  /** Whether the nodes are simple (at most one edge on a side). */
  public void setSimpleNodes(boolean simpleNodes) {
    this.simpleNodes = simpleNodes;
  }

  /**
   * Always true: with a given embedding every edge ends on a side of its node, never at the
   * center.
   */
  protected boolean isUseSides() {
    return true;
  }
}
