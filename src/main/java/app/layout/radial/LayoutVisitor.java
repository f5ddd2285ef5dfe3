/*
 * Callback that applies an operation to one node of a graph.
 */
package app.layout.radial;

import graph.base.Node;
import layout.edge.Graph;

public interface LayoutVisitor {

  void apply(Graph graph, Node node);
}
