package app.edit.edge;

import app.graph.ClipboardStrategy;
import graph.base.Edge;
import graph.base.Node;

/**
 * Copies view graph items with copies of their realizers and edge layouts; other graphs get
 * plain nodes and edges.
 */
public class DefaultClipboardStrategy implements ClipboardStrategy {
  /**
   * The hint is not used.
   */
  public graph.base.Graph createGraph(Object hint) {
    return new Graph();
  }

  public Node copyNode(graph.base.Graph target, Node v) {
    if (target instanceof Graph && v.getGraph() instanceof Graph) {
      // The new node gets a copy of the realizer, so later edits to either graph do not reach the
      // other.
      return ((Graph) target).createNode(((Graph) v.getGraph()).getNodeRealizer(v).copy());
    }
    return target.createNode();
  }

  public Edge copyEdge(graph.base.Graph target, Node v, Node w, Edge e) {
    if (target instanceof Graph && e.getGraph() instanceof Graph) {
      EdgeLayout copy = ((Graph) e.getGraph()).getEdgeLayout(e).copy();
      return ((Graph) target).createEdge(v, w, copy);
    }
    // If either graph is not a view graph, the edge gets no copied layout.
    return target.createEdge(v, w);
  }
}
