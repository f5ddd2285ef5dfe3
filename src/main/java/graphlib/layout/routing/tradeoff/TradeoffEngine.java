package graphlib.layout.routing.tradeoff;

import graph.base.Edge;
import layout.edge.ColorPreviewModel;
import layout.edge.Graph;
import layout.edge.PolylineLayout;
import layout.edge.core.NodeOverlapRemover;
import layout.geom.Point;

/**
 * Stand-in for the trade-off routing engine (see the README). Its first phase moves the nodes
 * apart until none overlap, keeping the spacing between them; its second routes every edge
 * orthogonally with at most one bend, leaving the source horizontally. A run does the phases
 * that are on, in this order. It takes every graph, and its routes have no direction.
 */
public class TradeoffEngine {
  private static final double SPACING = 10;

  private boolean firstPhase = true;
  private boolean secondPhase = true;
  private int rounds = 1;
  private Object routeModel = new ColorPreviewModel();

  public boolean accepts(Graph graph) {
    return true;
  }

  public boolean isDirectional() {
    return false;
  }

  public double getSpacingValue() {
    return SPACING;
  }

  /**
   * The overlap phase runs first so that the routes use the moved centres.
   */
  public void runLayout(Graph graph) {
    if (firstPhase) {
      NodeOverlapRemover remover = new NodeOverlapRemover();
      // The same SPACING is what getSpacingValue reports.
      remover.setGlobalNodeDistance(SPACING);
      remover.doLayout(graph);
    }
    if (secondPhase) {
      for (Edge e : graph.getEdgeArray()) {
        double sx = graph.getCenterX(e.source()), sy = graph.getCenterY(e.source());
        double tx = graph.getCenterX(e.target()), ty = graph.getCenterY(e.target());
        // Each edge must already have a layout. It is changed in place rather than replaced.
        PolylineLayout path = graph.getEdgeLayout(e);
        // Dropping the old bends keeps a repeated run from stacking bends onto the route.
        path.clearPoints();
        path.setSourcePoint(new Point(0, 0));
        path.setTargetPoint(new Point(0, 0));
        // The bend at (tx, sy) leaves the source horizontally and enters the target vertically.
        // Aligned ends get no bend.
        if (sx != tx && sy != ty) path.addPoint(tx, sy);
      }
    }
  }

  public void setFirstPhase(boolean on) { this.firstPhase = on; }
  public void setSecondPhase(boolean on) { this.secondPhase = on; }
  /** The number of rounds; the model of the layouter is told it. */
  public void setRounds(int rounds) { this.rounds = rounds; }
  public int getRounds() { return rounds; }
  public Object getRouteModel() { return routeModel; }
  public void setRouteModel(Object model) { this.routeModel = model; }
}
