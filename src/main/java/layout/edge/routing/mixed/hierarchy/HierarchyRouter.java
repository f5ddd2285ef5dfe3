package layout.edge.routing.mixed.hierarchy;

import app.layout.orthogonal.GraphMap;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Node;
import graphkit.layout.ortho.shape.ShapeGraph;
import layout.edge.Graph;
import layout.edge.routing.base.LayoutStage;
import planar.staugment.EdgeLabels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The routing step of a hierarchic orthogonal routing: an edge runs from the bottom side of its
 * source to the top side of its target. On the planar map of the graph it gives the reverse dart
 * of every routed edge the kind {@link #TOP} (the edge itself has kind {@link #BOTTOM} at its
 * source), records the first top and the first bottom dart of every node and marks the edges
 * that do not run downwards in the drawing: they need horizontal segments. The rotations stay as
 * they are, so the map stays planar.
 */
public class HierarchyRouter implements LayoutStage {
  /** The kinds of darts: leaving a node upwards, downwards (as in {@link EdgeLabels}). */
  public static final int TOP = EdgeLabels.OUTGOING;
  public static final int BOTTOM = EdgeLabels.INCOMING;

  private ShapeGraph context;
  private EdgeLabels groups;
  private EdgeMap horizontalMap;
  private boolean enabled;
  private int horizontalCount;
  // kept for the settings: the shape stage that follows is handed the same maps and reads them
  private boolean allowReroute = true;
  private EdgeMap bendMap;
  private EdgeMap verticalMap;
  private EdgeMap pivotMap;
  private Embedding embedding;
  private int bendCount;

  public void setContext(ShapeGraph context) {
    this.context = context;
  }

  public void setGroups(EdgeLabels groups) {
    this.groups = groups;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setAllowReroute(boolean allowReroute) {
    this.allowReroute = allowReroute;
  }

  public void setHorizontalMap(EdgeMap horizontalMap) {
    this.horizontalMap = horizontalMap;
  }

  public void setBendMap(EdgeMap bendMap) {
    this.bendMap = bendMap;
  }

  public void setVerticalMap(EdgeMap verticalMap) {
    this.verticalMap = verticalMap;
  }

  public void setPivotMap(EdgeMap pivotMap) {
    this.pivotMap = pivotMap;
  }

  public void setEmbedding(Embedding embedding) {
    this.embedding = embedding;
  }

  public void setBendCount(int bendCount) {
    this.bendCount = bendCount;
  }

  /** The number of edges marked horizontal by the last run. */
  public int getScore() {
    return horizontalCount;
  }

  public void run() {
    // Reset before the enabled check, so a disabled run scores 0.
    horizontalCount = 0;
    if (!enabled) return;
    GraphMap map = context.getGraphMap();
    Graph graph = (Graph) context.getGraph();
    for (Edge e : graph.getEdgeArray()) {
      // Each edge is handled once, through its forward dart of kind BOTTOM; that dart's reverse is
      // labelled TOP.
      if (map.isReversed(e) || groups.getKind(e) != BOTTOM) continue;
      groups.setLabel(map.getReverse(e), TOP);
      // y grows downward; a target at or above its source's height cannot be reached by a downward
      // run, so equal heights count as horizontal.
      boolean horizontal = graph.getCenterY(e.target()) <= graph.getCenterY(e.source());
      horizontalMap.setBool(e, horizontal);
      if (horizontal) horizontalCount++;
    }
    for (Node v : graph.getNodeArray()) {
      // Only the starting point of the rotation changes, not its cyclic order, so re-sorting keeps
      // the map planar.
      List<Edge> order = rotation(v);
      final Map<Edge, Integer> at = new HashMap<>();
      for (int i = 0; i < order.size(); i++) at.put(order.get(i), Integer.valueOf(i));
      v.sortOutEdges((a, b) -> at.get(a).compareTo(at.get(b)));
      // Cleared first, so a node with no top or no bottom dart holds null rather than a dart from
      // an earlier run.
      groups.setFirstIn(v, null);
      groups.setFirstOut(v, null);
      for (Edge d : order) {
        // The first TOP dart in the new order is the first dart of the first run of top darts.
        if (groups.getKind(d) == TOP && groups.getFirstIn(v) == null) groups.setFirstIn(v, d);
        if (groups.getKind(d) == BOTTOM && groups.getFirstOut(v) == null) groups.setFirstOut(v, d);
      }
    }
    // Updated once, after every node's out-edges have been re-sorted.
    map.update();
  }

  /** The rotation of v starting with the first dart of a run of top darts. */
  private List<Edge> rotation(Node v) {
    List<Edge> darts = new ArrayList<>();
    for (EdgeCursor c = v.outEdges(); c.ok(); c.next()) darts.add(c.edge());
    // An empty node has n = 0 and skips the loop, so the modulo never runs with n = 0.
    int n = darts.size();
    int start = 0;
    // The start is a TOP dart whose cyclic predecessor is not TOP; with all darts TOP or none,
    // start stays 0. E.g. kinds [T, B, T, T] give start 2 and the order 2, 3, 0, 1.
    for (int i = 0; i < n; i++) {
      // (i + n - 1) % n is the previous index round the cycle, with no negative remainder.
      if (groups.getKind(darts.get(i)) == TOP && groups.getKind(darts.get((i + n - 1) % n)) != TOP) {
        start = i;
        break;
      }
    }
    List<Edge> order = new ArrayList<>();
    for (int i = 0; i < n; i++) order.add(darts.get((start + i) % n));
    return order;
  }
}
