package layout.edge.routing.options;

import graph.base.Edge;
import graph.base.EdgeMap;
import graph.layout.orthogonal.KandinskyRouter;

/**
 * The shape stage of a mixed orthogonal routing: gives the planar map its bend-minimal
 * orthogonal shape (the network of {@link KandinskyRouter}, so a node of more than four darts
 * sends two out on one side) and hands the bend strings of the edges marked in the edge map (the
 * rerouted ones) back in that map.
 */
public class BendRouter extends KandinskyRouter {
  private EdgeMap edgeMap;
  // kept for the settings: the network is solved exactly, without a bend limit or steps
  private int limit;
  private int step;

  public void setEdgeMap(EdgeMap edgeMap) {
    this.edgeMap = edgeMap;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }

  public void setStep(int step) {
    this.step = step;
  }

  public void run() {
    // The shape must exist before the bend strings can be read.
    super.run();
    for (Edge e : graph.getEdgeArray()) {
      // A marked edge's flag is replaced by its bend string in the same map; unmarked edges keep
      // false.
      if (edgeMap.getBool(e)) edgeMap.set(e, GraphUtil.getShape(e));
    }
  }
}
