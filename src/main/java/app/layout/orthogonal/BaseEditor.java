package app.layout.orthogonal;

import graph.base.Edge;
import graph.base.Graph;
import planar.staugment.EdgeLabels;

/** Readies the edge kinds for the layering of {@link OrthogonalLayouter}. */
public final class BaseEditor {
  /**
   * Static helper only; no instances.
   */
  private BaseEditor() {
  }

  /**
   * A type-1 (flow) self-loop cannot follow any layering, so it becomes type 0 and joins the
   * edges that may be turned. The out-edge order of the nodes is not touched, whether or not
   * keepOrder is set.
   */
  public static void prepare(Graph graph, EdgeLabels edgeTypes, boolean keepOrder) {
    for (Edge e : graph.getEdgeArray()) {
      // Only self-loops of type 1 change; loops of other types and all other edges keep their
      // labels.
      if (e.source() == e.target() && edgeTypes.getLabel(e) == 1) {
        edgeTypes.setLabel(e, 0);
      }
    }
  }
}
