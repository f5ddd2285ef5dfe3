package graph.layout.hierarchy;

import graph.layout.callback.Callback;

/**
 * Callback notified as edges get routed, one call per routed edge.
 */
public interface EdgeRouteCallback extends Callback
{
  /**
   * Is called after the specified edge is routed.
   * @param eid the edge that has been routed.
   */
  public void onEdgeRouted(ResidualGraph eid);
}
