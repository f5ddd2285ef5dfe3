package graph.layout.hierarchy;

import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Node;
import app.layout.orthogonal.ReversedEdgeSource;

/**
 * Augmentation state contract giving access to edges, source and sink.
 */
public interface AugmentContext extends ReversedEdgeSource {
  EdgeSet getEdges();

  EdgeCursor edgeIterator();

  /**
   * Orientation and edge marks are supplied through setters, not at construction.
   */
  void setOrientation(ResidualGraph orientation);

  void setEdgeMarks(EdgeMap edgeMarks);

  Node getSource();

  Node getSink();
}
