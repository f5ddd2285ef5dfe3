package app.layout.radial;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.Embedding;
import graph.base.Node;
import layout.edge.Direction;
import layout.edge.Graph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the placement styles: a style places a node and its children's subtrees in an
 * unrotated frame (children below, rows to the right) and routes the edges to them; the
 * orientation turns the sides it hands to the children.
 */
public abstract class RotatableLayout implements Layouter, Cloneable {

  /** Quarter turns applied to the sides of the children. */
  public static class Orientation {
    public static final Orientation DEFAULT = new Orientation(0);

    /**
     * Quarter turns added to each child's side in translateSide.
     */
    final int turns;

    Orientation(int turns) {
      this.turns = turns;
    }
  }

  /** Where a parent goes relative to the routes to its children. */
  public static class Alignment {
    /** Centered over the children. */
    public static final Alignment CENTER = new Alignment(true);
    /** Just before the first child. */
    public static final Alignment LEADING = new Alignment(false);

    private final boolean center;

    private Alignment(boolean center) {
      this.center = center;
    }

    /**
     * Moves the parent layout as this alignment says and routes the routes again. Before any
     * route exists the children placed so far move the other way instead, so that the routes
     * still to come start at the parent where it is.
     */
    public void align(SubtreeLayout layout, List routes, double gap) {
      List<SubtreeLayout> children = new ArrayList<>();
      for (Object o : routes) {
        children.add(((Routing.Line) o).getTarget());
      }
      // With no routes, the committed layouts other than this one stand in for the children.
      if (routes.isEmpty()) {
        children.addAll(layout.owner.committed);
        children.remove(layout);
      }
      if (children.isEmpty()) {
        return;
      }
      double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
      for (SubtreeLayout child : children) {
        lo = Math.min(lo, child.getAnchorX());
        hi = Math.max(hi, child.getAnchorX());
      }
      // CENTER puts the parent's anchor midway between the child anchors. Example: anchors 0 and
      // 100 with the parent at 20 give dx 30. LEADING puts the parent's right edge gap to the left
      // of the lowest anchor.
      double dx = center ? (lo + hi) / 2 - layout.getAnchorX() : lo - gap - layout.getMaxX();
      if (routes.isEmpty()) {
        for (SubtreeLayout child : children) {
          // Moving the children by -dx gives the same relative placement as moving the parent by
          // dx.
          child.moveHorizontally(-dx);
        }
        return;
      }
      layout.moveHorizontally(dx);
      // The routes are routed again after the move, so that their ends follow the parent.
      for (Object o : routes) {
        ((Routing.Line) o).reroute();
      }
    }
  }

  protected Graph graph;
  protected double spacing = 20;
  /** The routes made for the node being laid out. */
  protected List routes = new ArrayList();
  protected ArcCosts leftMetrics;
  protected ArcCosts rightMetrics;

  private final Orientation orientation;
  private Object cacheOwner;
  private final Map<Node, SubtreeLayout> nodeLayouts = new HashMap<>();
  private final Map<Node, SubtreeLayout> subtreeLayouts = new HashMap<>();
  private final List<SubtreeLayout> committed = new ArrayList<>();

  protected RotatableLayout(Orientation orientation) {
    this.orientation = orientation;
  }

  /** The side of a child, before the orientation turns it. */
  protected abstract byte computeSide(Node node);

  /** Places node and its children on the given side of its parent. */
  protected abstract SubtreeLayout layoutNode(Node node, byte side);

  /**
   * No step changes the graph before a subtree is laid out.
   */
  public LayoutStep createLayout(TreeLayouter layouter, Graph input, Node node) {
    return null;
  }

  public void visit(Node node, Embedding sides) {
    // graph is set only while computeSide runs, and finally clears it even if computeSide throws.
    graph = (Graph) node.getGraph();
    try {
      for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        sides.setByte(e.target(), translateSide(computeSide(e.target())));
      }
    } finally {
      graph = null;
    }
  }

  public TreeLayouter.Outline layoutWith(
      ArcCosts leftMetrics, ArcCosts rightMetrics, Graph graph, Node node, byte side) {
    this.leftMetrics = leftMetrics;
    this.rightMetrics = rightMetrics;
    this.graph = graph;
    // A new route list per call also starts a new cache run, because checkCache compares the owner
    // by identity.
    routes = new ArrayList();
    try {
      SubtreeLayout layout = layoutNode(node, side);
      // Loops over a copy, so committed may change during add without breaking the loop.
      for (SubtreeLayout placed : new ArrayList<>(committed)) {
        layout.add(placed);
      }
      layout.addAll(routes);
      layout.flush();
      return layout.toOutline();
    } finally {
      // The metrics and graph are released after each call, but the caches stay until the next
      // run.
      this.leftMetrics = this.rightMetrics = null;
      this.graph = null;
    }
  }

  /** Turns a side by the orientation. */
  protected byte translateSide(byte side) {
    // Example: side 3 turned by 2 gives (3 + 2) % 4 = 1.
    return (byte) ((side + orientation.turns) % 4);
  }

  /** The order of a node's out-edges for the driver: by the x of their targets. */
  public Comparator getComparator() {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        Node a = ((Edge) o1).target(), b = ((Edge) o2).target();
        Graph g = (Graph) a.getGraph();
        return Double.compare(g.getCenterX(a), g.getCenterX(b));
      }
    };
  }

  private void checkCache() {
    // the caches and the placed layouts belong to one run: one list of routes
    if (cacheOwner != routes) {
      cacheOwner = routes;
      nodeLayouts.clear();
      subtreeLayouts.clear();
      committed.clear();
    }
  }

  /**
   * The box of node alone (the same object during one run): where node lies in its laid out
   * subtree where the metrics hold one, else centered at the origin.
   */
  protected SubtreeLayout nodeLayout(Node node) {
    checkCache();
    SubtreeLayout l = nodeLayouts.get(node);
    if (l == null) {
      l = new SubtreeLayout(this, graph, node);
      // Only a node with an outline in leftMetrics, that is a child already laid out, is moved to
      // its place in its subtree.
      if (leftMetrics != null && leftMetrics.get(node) instanceof TreeLayouter.Outline) {
        SubtreeLayout subtree = subtreeLayout(node);
        l.moveHorizontally(subtree.getAnchorX());
        l.moveVertically(subtree.getAnchorY());
      }
      nodeLayouts.put(node, l);
    }
    return l;
  }

  /** The laid out subtree of a child, from its outline in the metrics (the same object during one run). */
  protected SubtreeLayout subtreeLayout(Node node) {
    checkCache();
    SubtreeLayout l = subtreeLayouts.get(node);
    if (l == null) {
      // Needs an outline for node in leftMetrics; anything else makes the cast or the call throw.
      l = ((TreeLayouter.Outline) leftMetrics.get(node)).toLayout(this);
      subtreeLayouts.put(node, l);
    }
    return l;
  }

  void commit(SubtreeLayout layout) {
    checkCache();
    // A layout is committed only once; later commits of it change nothing.
    if (!committed.contains(layout)) {
      committed.add(layout);
    }
  }

  /** A route for edge to the child layout; it joins the routes of this run. */
  protected Routing.Line createLine(Edge edge, SubtreeLayout child) {
    Routing.Line line = new Routing.Line(edge, nodeLayout(edge.source()), child);
    routes.add(line);
    return line;
  }

  /** The routing style of the edge into node; the layout keeps it. */
  protected Routing.Style createStyle(Node node, SubtreeLayout layout) {
    Routing.Style style = new Routing.Style();
    layout.setStyle(style);
    return style;
  }

  /** The direction of the edge into node, code 0 where none is set. */
  protected Direction directionOf(Node node) {
    Edge in = node.firstInEdge();
    // Only the first in-edge is read.
    Direction d = in == null ? null : Direction.of(graph, in);
    return d != null ? d : Direction.fromCode((byte) 0);
  }
}
