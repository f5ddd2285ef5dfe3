package app.layout.radial;

import graph.base.ArcCosts;
import graph.base.Embedding;
import graph.base.Node;
import layout.edge.Graph;

/**
 * Places a node of a tree and its children: a tree driver asks it for a graph step around the
 * node, for the side of each child, and then for the outline of the node's subtree made from the
 * outlines of the children.
 */
public interface Layouter {

  /** A step that changes the graph around node before its subtree is laid out, or null. */
  LayoutStep createLayout(TreeLayouter layouter, Graph graph, Node node);

  /** Stores the side of each child of node in sides. */
  void visit(Node node, Embedding sides);

  /**
   * Lays out the subtree of node from the outlines of its children held in the metrics, with
   * node on the given side of its parent, and returns the subtree's outline.
   */
  TreeLayouter.Outline layoutWith(
      ArcCosts leftMetrics, ArcCosts rightMetrics, Graph graph, Node node, byte side);
}
