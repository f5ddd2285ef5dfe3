package app.graph;

import graph.base.Edge;
import graph.base.Graph;
import graph.base.Node;

/**
 * How a clipboard holds copies of graph items: the graph that takes them, and the copy of a
 * node or an edge made in a target graph.
 */
public interface ClipboardStrategy {
  /** A new empty graph for the clipboard; hint may tell what kind (null: the default). */
  Graph createGraph(Object hint);

  /** A copy of node v (of another graph) made in target. */
  Node copyNode(Graph target, Node v);

  /** A copy of edge e made in target between the copies v and w of its ends. */
  Edge copyEdge(Graph target, Node v, Node w, Edge e);
}
