package app.edit.edge;

import graph.base.Edge;
import graph.base.Node;
import app.edit.anim.Animation;
import app.edit.anim.AnimationPlayer;
import layout.edge.LayoutResult;
import layout.edge.NodeLayout;
import layout.edge.PolylineLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings the graph of a diagram to a computed layout: when animated, the nodes move and resize
 * from their places to the result's over the duration, played by a blocking animation player
 * on the view; the edges take their routes at the end.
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
    final Graph graph = view.getGraph();
    final Node[] nodes = graph.getNodeArray();
    // When not animated, or when the duration is zero or less, nodes jump straight to their
    // results.
    if (animated && duration > 0) {
      // Start boxes are captured before any frame overwrites them, indexed like nodes.
      final double[][] from = new double[nodes.length][];
      for (int i = 0; i < nodes.length; i++) {
        Node v = nodes[i];
        from[i] = new double[] {graph.getX(v), graph.getY(v), graph.getWidth(v), graph.getHeight(v)};
      }
      // The player blocks, so animate returns after the last frame and the exact placement below
      // follows.
      AnimationPlayer player = new AnimationPlayer(true);
      player.attach(view);
      player.animate(new Animation() {
        public void start() {
        }

        // Each frame interpolates linearly. x going from 0 to 100 is 25 at t = 0.25. Nodes without
        // a layout stay put.
        public void update(double t) {
          for (int i = 0; i < nodes.length; i++) {
            NodeLayout l = result.getNodeLayout(nodes[i]);
            if (l == null) continue;
            double[] f = from[i];
            graph.setSize(nodes[i], f[2] + t * (l.getWidth() - f[2]), f[3] + t * (l.getHeight() - f[3]));
            graph.setLocation(nodes[i], f[0] + t * (l.getX() - f[0]), f[1] + t * (l.getY() - f[1]));
          }
        }

        public void finish() {
        }

        public long getDuration() {
          return duration;
        }
      });
    }
    // The final values are set exactly, both after animating and in place of it.
    for (Node v : nodes) {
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
    // The view is updated once, after every node and edge has changed.
    graph.updateView();
  }
}
