package graph.centrality;

import graph.base.Graph;
import graph.base.NodeCursor;

/**
 * Puts the nodes of a graph in a sequence. The names of the method are synonyms that the
 * callers use: an implementation overrides one of them.
 */
public interface Layouter {
  /**
   * Each default forwards to the next (sequence, layout, A, sequence). Overriding any one of them
   * ends the cycle.
   */
  default NodeCursor sequence(Graph graph) { return layout(graph); }
  default NodeCursor layout(Graph graph) { return A(graph); }
  default NodeCursor A(Graph graph) { return sequence(graph); }
}
