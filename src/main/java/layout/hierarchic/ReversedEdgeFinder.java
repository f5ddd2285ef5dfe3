package layout.hierarchic;

import graph.base.ArcCosts;
import graph.base.BaseGraph;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeSet;

/**
 * Finds the edges that point against a layering.
 */
public final class ReversedEdgeFinder {
  private ReversedEdgeFinder() {
  }

  /** The edges whose source lies in a higher layer than their target. */
  public static EdgeSet find(BaseGraph g, ArcCosts layers) {
    EdgeSet result = new EdgeSet();
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Only a strictly higher source counts; edges within one layer and self loops are never
      // included.
      if (layers.getInt(e.source()) > layers.getInt(e.target())) result.add(e);
    }
    return result;
  }
}
