package app.layout.radial;

import graph.base.ArcCosts;
import graph.base.Node;
import layout.edge.Graph;

/**
 * Sets the routing of the edge that leads to a node of a tree layout.
 */
public interface Router {

  LayoutStep createRouting(RouteData cost, Graph graph, Node node);

  void setRouting(Node node, Routing routing);

  /**
   * The routing cost of the edge into node n, from the cost stored for n in arcEnd, for the
   * given slot.
   */
  RouteData.Cost routeEdge(ArcCosts arcEnd, ArcCosts nodeEnd, Graph graph, Node n, byte slot);
}
