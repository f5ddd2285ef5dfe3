package B.G;

import graph.base.NodeCursor;
import layout.edge.Graph;
import layout.edge.GraphUtils;

import java.awt.geom.Rectangle2D;

/**
 * Bounds of nodes.
 */
public final class y {
  private y() {
  }

  /** The bounds of the boxes of the nodes of the cursor. */
  public static Rectangle2D A(Graph graph, NodeCursor nodes) {
    return GraphUtils.boundsOf(graph, nodes);
  }
}
