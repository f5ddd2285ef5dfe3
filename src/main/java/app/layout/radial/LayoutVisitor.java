package app.layout.radial;

import app.graph.Node;
import layout.edge.Graph;

/**
 * Callback applied to one node of a graph.
 */
public interface LayoutVisitor {

  void apply(Graph graph, Node node);
}
