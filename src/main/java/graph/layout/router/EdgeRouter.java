package graph.layout.router;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.ItemList;
import layout.edge.Graph;
import layout.edge.Layouter;
import layout.geom.Point;

/**
 * Routes the marked edges of a graph (see {@link #setMode}) orthogonally
 * with at most one bend: the edge leaves its source on the source side and enters its target on
 * the target side (1 vertical, 2 horizontal). The bend snaps to the grid offset when one is set.
 */
public class EdgeRouter {

  private int gridOffset;
  /**
   * By default both ends are horizontal (2).
   */
  private byte sourceSide = 2, targetSide = 2;
  private int mode;

  public void setGridOffset(int offset) {
    gridOffset = offset;
  }

  public void setSourceSide(byte side) {
    sourceSide = side;
  }

  public void setTargetSide(byte side) {
    targetSide = side;
  }

  /** 0: route the edges marked under SELECTED_EDGES; 2: the edges selected in a view graph. */
  public void setMode(int mode) {
    this.mode = mode;
  }

  public void route(Graph graph) {
    ArcCosts selected = graph.getDataProvider(Layouter.SELECTED_EDGES);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Mode 2 applies only to an editable graph; otherwise the edges marked in the data provider
      // are taken.
      boolean marked = mode == 2 && graph instanceof app.edit.edge.Graph
          ? ((app.edit.edge.Graph) graph).isSelected(e) : selected != null && selected.getBool(e);
      if (!marked) continue;
      double sx = graph.getCenterX(e.source()), sy = graph.getCenterY(e.source());
      double tx = graph.getCenterX(e.target()), ty = graph.getCenterY(e.target());
      ItemList bends = new ItemList();
      Point sp = new Point(0, 0), tp = new Point(0, 0);
      // Endpoints on one horizontal or vertical line get no bend and zero port offsets.
      if (sx != tx && sy != ty) {
        // one bend: leave horizontally and enter vertically, or the other way round
        boolean horizontalFirst = sourceSide == 2 || targetSide == 1;
        Point bend = horizontalFirst ? new Point(tx, sy) : new Point(sx, ty);
        // Rounds to the nearest multiple of the offset: with offset 10, 23.4 snaps to 20.
        if (gridOffset > 0) bend = new Point(Math.round(bend.x / gridOffset) * gridOffset, Math.round(bend.y / gridOffset) * gridOffset);
        // shift the ports so that both segments stay orthogonal to the (snapped) bend
        sp = horizontalFirst ? new Point(0, bend.y - sy) : new Point(bend.x - sx, 0);
        tp = horizontalFirst ? new Point(bend.x - tx, 0) : new Point(0, bend.y - ty);
        bends.add(bend);
      }
      graph.setSourcePoint(e, sp);
      graph.setTargetPoint(e, tp);
      graph.setPoints(e, bends);
    }
  }
}
