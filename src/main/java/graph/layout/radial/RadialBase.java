package graph.layout.radial;

import graph.base.Edge;
import graph.base.Node;
import graph.base.NodeCursor;
import layout.edge.Graph;
import layout.edge.radial.RadialLayouter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Radial placement of a tree whose edges lead from the root: every node fans its children
 * round itself at a distance, within an angular span (degrees) centered on the direction away
 * from its own parent. Relative angles run clockwise from 0 to 360, 180 straight ahead; the
 * children take the span in edge order, each as wide as the circle holding its subtree seen from
 * the parent (half a turn at most), pushed farther out by the spread factor until they fit, and
 * spread evenly over the room left.
 */
public class RadialBase implements RadialLayouter {

  /** The angular room of a child (degrees before and after its axis), its distance and shift. */
  public static class NodeInfo {
    public double before;
    public double after;
    public double distance;
    public double shift;
    /** The radius of a circle round the node that holds its whole subtree. */
    double extent;

    public double size() {
      return before + after;
    }
  }

  private double childSpan = 340;
  private double rootSpan = 360;
  private double nodeDistance = 40;
  private double spreadFactor = 0.5;
  private int spacing = 20;
  private boolean sortByAngle;

  private Graph graph;
  private final Map<Node, NodeInfo> infos = new HashMap<>();

  public double getChildSpan() { return childSpan; }
  public double getRootSpan() { return rootSpan; }
  public double getNodeDistance() { return nodeDistance; }
  public double getSpreadFactor() { return spreadFactor; }
  public double getSpacing() { return spacing; }
  public void setSpacing(int spacing) { this.spacing = spacing; }
  public boolean isSortByAngle() { return sortByAngle; }
  public void setSortByAngle(boolean sortByAngle) { this.sortByAngle = sortByAngle; }

  protected NodeInfo getNodeInfo(Node n) {
    return infos.get(n);
  }

  private double radius(Node v) {
    return Math.max(graph.getWidth(v), graph.getHeight(v)) / 2;
  }

  public void layout(Graph tree) {
    graph = tree;
    infos.clear();
    if (tree.nodeCount() == 0) {
      return;
    }
    Node root = tree.firstNode();
    for (NodeCursor nc = tree.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      infos.put(v, new NodeInfo());
      // The root is the first node without in-edges. If every node has one, the first node is
      // kept.
      if (v.firstInEdge() == null && root.firstInEdge() != null) {
        root = v;
      }
    }
    // children first, then the positions from the root outward
    List<Node> order = new ArrayList<>();
    order.add(root);
    for (int k = 0; k < order.size(); k++) {
      for (Edge e = order.get(k).firstOutEdge(); e != null; e = e.nextOutEdge()) order.add(e.target());
    }
    // Reverse breadth-first order: every child is finished before its parent.
    for (int k = order.size() - 1; k >= 0; k--) {
      Node v = order.get(k);
      NodeInfo info = infos.get(v);
      info.extent = radius(v);
      if (v.outDegree() > 0) {
        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          NodeInfo c = infos.get(e.target());
          // Center to center: node distance plus both radii. Distance 40 with radii 15 and 10
          // gives 65.
          c.distance = nodeDistance + radius(e.target()) + radius(v);
        }
        sortChildren(v);
        placeChildren(v);
        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          NodeInfo c = infos.get(e.target());
          info.extent = Math.max(info.extent, c.distance + c.extent);
        }
      }
    }
    tree.setPosition(root, 0, 0);
    Map<Node, Double> direction = new HashMap<>();
    direction.put(root, 0.0);
    for (Node v : order) {
      // The span is centered on 180: a span of 340 starts at 10, so the children lie between 10
      // and 350.
      double start = (360 - getSpan(v)) / 2;
      double dir = direction.get(v);
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        Node c = e.target();
        NodeInfo info = infos.get(c);
        // Relative angles run clockwise, so they are subtracted. The root's direction is 0.
        double abs = dir + 180 - (start + info.shift + info.before);
        double rad = Math.toRadians(abs);
        tree.setPosition(c, tree.getCenterX(v) + info.distance * Math.cos(rad),
            tree.getCenterY(v) + info.distance * Math.sin(rad));
        direction.put(c, abs);
        start += info.size();
      }
    }
  }

  protected double getSpan(Node n) {
    return n.inDegree() == 0 ? rootSpan : childSpan;
  }

  /** Sets the angular room of each child of n at its distance; returns their sum. */
  protected double sumOffsets(Node n) {
    double total = 0;
    for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      NodeInfo info = infos.get(e.target());
      double r = info.extent + spacing / 2.0;
      // A child circle of radius 20 at distance 40 takes 30 degrees on each side. A circle that
      // reaches n takes 90.
      double half = info.distance <= r ? 90 : Math.toDegrees(Math.asin(r / info.distance));
      info.before = half;
      info.after = half;
      total += 2 * half;
    }
    return total;
  }

  /** Pushes the children of n out until they fit its span, then spreads them evenly. */
  protected void placeChildren(Node n) {
    double span = getSpan(n);
    double total;
    // Each pass multiplies all distances by 1 + spreadFactor, which narrows every child until the
    // sum fits.
    while ((total = sumOffsets(n)) > span) {
      for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        infos.get(e.target()).distance *= 1 + spreadFactor;
      }
    }
    // Only called for nodes with children, so outDegree is not zero. Span 340, total 240 and 4
    // children give 25 more each: shifts 12.5, 37.5, 62.5 and 87.5, an even gap with half gaps at
    // the ends.
    double extra = (span - total) / n.outDegree();
    int i = 0;
    for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge(), i++) {
      infos.get(e.target()).shift = extra * (i + 0.5);
    }
  }

  /**
   * Orders the children of n: by their present angle round n, or else by size alternating
   * from both ends, the largest in the middle.
   */
  protected void sortChildren(final Node n) {
    Edge[] edges = new Edge[n.outDegree()];
    int k = 0;
    for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) edges[k++] = e;
    final Map<Edge, Double> rank = new HashMap<>();
    if (sortByAngle) {
      for (Edge e : edges) {
        // Uses the positions from before this layout, since positions are set only after all
        // children are ordered.
        rank.put(e, -Math.atan2(graph.getCenterY(e.target()) - graph.getCenterY(n),
            graph.getCenterX(e.target()) - graph.getCenterX(n)));
      }
    } else {
      Arrays.sort(edges, Comparator.comparingDouble((Edge e) -> radius(e.target())));
      for (int i = 0; i < edges.length; i++) {
        // Sorted small to large, then ranked alternately from both ends. Five children get ranks
        // 0, 9, 2, 7, 4, so the order is 0, 2, 4, 3, 1 with the largest in the middle.
        rank.put(edges[i], (double) (i % 2 == 0 ? i : 2 * edges.length - i));
      }
    }
    // This reorders the out-edges of n in the graph itself, which also sets the placement order.
    n.sortOutEdges(Comparator.comparingDouble((Object e) -> rank.get(e)));
  }
}
