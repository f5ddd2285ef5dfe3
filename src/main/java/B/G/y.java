package B.G;

import graph.base.EdgeCursor;
import graph.base.ItemList;
import graph.base.NodeCursor;
import layout.edge.Graph;
import layout.edge.GraphUtils;
import layout.geom.Point;

import java.awt.geom.Rectangle2D;

/**
 * Bounds of nodes.
 */
public final class y {
  private y() {
  }

  /** The bounds of the boxes of the nodes of the cursor. */
  public static Rectangle2D A(Graph graph, NodeCursor nodes) {
    // The box covers every node the cursor visits.
    return GraphUtils.boundsOf(graph, nodes);
  }

  /** Clears the bends of every edge; with resetPorts the edge ends go back to the node centres. */
  public static void A(Graph graph, boolean resetPorts) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      // Each edge gets its own new empty list, so no two edges share one bend list.
      graph.setPoints(ec.edge(), new ItemList());
      if (resetPorts) {
        // Both ends get offset ORIGIN, which puts them at the node centres.
        graph.setSourcePoint(ec.edge(), Point.ORIGIN);
        graph.setTargetPoint(ec.edge(), Point.ORIGIN);
      }
    }
  }
}
