/*
 * Base for per-node layouters: visit stores a side byte for each child of a node into an
 * Embedding, and the subclass's determineSide chooses that byte. layoutWith installs the two cost
 * maps, with left and right swapped, and the graph before it delegates to computeLayout.
 */
package app.layout.radial;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.Node;
import graph.base.Embedding;
import layout.edge.Graph;

public abstract class AbstractLayout implements Layouter, Cloneable {
  /**
   * Returns no step, so by default the graph is left unchanged around the subtree.
   */
  public LayoutStep createLayout(TreeLayouter graph, Graph input, Node node) {
    return null;
  }

  protected Graph graph;

  private ArcCosts leftMetrics;

  private ArcCosts rightMetrics;

  /**
   * Both lookups read maps that are null until layoutWith has assigned them once.
   */
  protected TreeLayouter.Outline leftMetricsFor(Node node) {
    return (TreeLayouter.Outline) leftMetrics.get(node);
  }

  protected TreeLayouter.Outline rightMetricsFor(Node node) {
    return (TreeLayouter.Outline) rightMetrics.get(node);
  }

  public void visit(Node node, Embedding sides) {
    // graph is held only while the children are tagged, so determineSide can read it; the finally
    // block clears it even if determineSide throws.
    graph = (Graph) node.getGraph();
    try {
      for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
        Node spanningChild = edge.target();
        sides.setByte(spanningChild, determineSide(spanningChild));
      }
    } finally {
      graph = null;
    }
  }

  /**
   * Compute the effective side used for the child outlining.
   *
   * @param node
   *            the child
   */
  protected abstract byte determineSide(Node node);

  protected abstract TreeLayouter.Outline computeLayout(Node node, byte childSide);

  public TreeLayouter.Outline layoutWith(
      ArcCosts leftMetrics,
      ArcCosts rightMetrics,
      Graph graph,
      Node node, byte childSide) {

    // set children metrics upward: flip the left and right sides
    this.leftMetrics = rightMetrics;
    this.rightMetrics = leftMetrics;

    this.graph = graph;
    try {
      return computeLayout(node, childSide);
    } finally {
      leftMetrics = rightMetrics = null;
      graph = null;
    }
  }
}
