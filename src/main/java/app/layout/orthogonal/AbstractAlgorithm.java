package app.layout.orthogonal;

import graph.base.EdgeSet;
import graph.base.Node;

/**
 * An algorithm that splits the edges of a planar map into blocks. The reversed-edge source
 * prepares the map it works on.
 */
public abstract class AbstractAlgorithm {
  /**
   * Set once by the constructor and shared with subclasses, which prepare their map through it.
   */
  protected final ReversedEdgeSource reversedEdgeSource;

  public AbstractAlgorithm(ReversedEdgeSource reversedEdgeSource) {
    this.reversedEdgeSource = reversedEdgeSource;
  }

  /** The biconnected components of the map's edges. */
  protected abstract EdgeSet[] computeBiconnectedComponents(GraphMap map);

  /** The edges of the dangling trees, one block each, and the other edges in one block. */
  protected abstract EdgeSet[] computeFaceBlocks(GraphMap map);

  public abstract Node getSourceNode();

  public abstract Node getSinkNode();
}
