package graph.layout.hierarchy;

import graph.base.Node;

/**
 * Orients the edges of a planar map upward, from one source to one sink.
 */
public interface EdgeOrienter extends AugmentContext {
  /**
   * Every oriented path starts at this node; getSinkNode gives the node where they all end.
   */
  Node getSourceNode();

  Node getSinkNode();
}
