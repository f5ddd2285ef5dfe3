package layout.edge;

import app.edit.edge.Graph;
import graph.base.NodeCursor;

import java.awt.geom.Rectangle2D;

/**
 * Bounds of a set of nodes of a view graph.
 */
public final class SelectionBounds {
  private SelectionBounds() {
  }

  /** The union of the realizer bounds of the nodes from the cursor's position on. */
  public static Rectangle2D boundsOf(Graph g, NodeCursor nc) {
    Rectangle2D.Double r = null;
    // There is no rewind: counting starts at the cursor's position and leaves the cursor past the
    // end. No nodes gives an empty rectangle at (0,0).
    for (; nc.ok(); nc.next()) {
      Rectangle2D.Double b = new Rectangle2D.Double();
      g.getNodeRealizer(nc.node()).computeBounds(b);
      if (r == null) r = b; else r.add(b);
    }
    return r == null ? new Rectangle2D.Double() : r;
  }
}
