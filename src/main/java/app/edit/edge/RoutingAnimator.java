package app.edit.edge;

import graph.base.Edge;
import graph.base.Node;
import layout.edge.LayoutResult;
import layout.edge.NodeLayout;
import layout.edge.PolylineLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings the graph of a diagram to a computed layout. There is no animation engine here: start
 * applies the result at once (the duration is what an animated view would take).
 */
public class RoutingAnimator {
  private final Diagram view;
  private final LayoutResult result;
  private long duration;
  private boolean animated;

  public RoutingAnimator(Diagram view, LayoutResult result) {
    this.view = view;
    this.result = result;
  }

  public void setDuration(long millis) {
    duration = millis;
  }

  public void setAnimated(boolean animated) {
    this.animated = animated;
  }

  /** Moves every node and edge of the view's graph to its place in the result. */
  public void start() {
    Graph graph = view.getGraph();
    for (Node v : graph.getNodeArray()) {
      NodeLayout l = result.getNodeLayout(v);
      if (l == null) continue;
      graph.setSize(v, l.getWidth(), l.getHeight());
      graph.setLocation(v, l.getX(), l.getY());
    }
    for (Edge e : graph.getEdgeArray()) {
      PolylineLayout l = result.getEdgeLayout(e);
      if (l == null) continue;
      List<layout.geom.Point> bends = new ArrayList<>();
      for (int i = 0; i < l.pointCount(); i++) bends.add(l.getPoint(i));
      graph.setSourcePoint(e, l.getSourcePoint());
      graph.setTargetPoint(e, l.getTargetPoint());
      graph.setPoints(e, new graph.base.ItemList(bends));
    }
    graph.updateView();
  }
}
