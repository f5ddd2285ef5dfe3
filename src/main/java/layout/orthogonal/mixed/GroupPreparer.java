package layout.orthogonal.mixed;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.ItemList;
import graph.base.Node;
import layout.edge.Graph;
import layout.edge.routing.mixed.hierarchy.HierarchyRouter;
import layout.edge.routing.options.Graph2D;
import layout.geom.Point;
import planar.staugment.EdgeLabels;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the port groups of a graph (edge data under {@link GroupDescriptor#SOURCE_GROUP_KEY} and
 * {@link GroupDescriptor#TARGET_GROUP_KEY}: edges with the same group object at a node share one
 * port there) and turns them into the inputs of the hierarchic routing; after the layout it lets
 * the edges of a group meet in their common port.
 */
public class GroupPreparer {
  // kept for the settings: groups are read the same way in both modes
  private boolean mixedMode;
  /**
   * Both maps are set by the first prepare and read by the later steps. While a map is null,
   * shared() finds no groups, so nothing is marked, flagged or moved.
   */
  private ArcCosts sourceGroups;
  private ArcCosts targetGroups;
  private EdgeMap pivotMap;
  /**
   * This is the graph that made pivotMap, so the map is disposed on the graph that created it.
   */
  private Graph pivotGraph;

  public void setMixedMode(boolean mixedMode) {
    this.mixedMode = mixedMode;
  }

  /**
   * Marks in grouped the nodes at which two or more edges share a port group. The node costs are
   * left as given.
   */
  public void prepare(Graph graph, Embedding grouped, ArcCosts sourceGroups, ArcCosts targetGroups,
                      Embedding costs) {
    this.sourceGroups = sourceGroups;
    this.targetGroups = targetGroups;
    // A node is grouped if two of its out-edges share a source group or two of its in-edges share
    // a target group. An edge alone in its group is not enough.
    for (Node v : graph.getNodeArray()) {
      grouped.setBool(v, !shared(v.outEdges(), sourceGroups).isEmpty()
          || !shared(v.inEdges(), targetGroups).isEmpty());
    }
  }

  /**
   * Gives every edge the kind {@link HierarchyRouter#BOTTOM}; puts into top the edges that share
   * a source port at a grouped node (they leave it in one straight line), into bottom those that
   * share a target port (they stay where they enter); the pivot map holds the edges that are the
   * only edge entering their target (they may run straight into it).
   */
  public void prepare(Graph graph, EdgeLabels kinds, EdgeMap top, Embedding grouped, EdgeMap bottom) {
    pivotGraph = graph;
    pivotMap = graph.createEdgeMap();
    for (Edge e : graph.getEdgeArray()) {
      kinds.setLabel(e, HierarchyRouter.BOTTOM);
      // Flagged true only when no other edge enters the target.
      pivotMap.setBool(e, e.target().inDegree() == 1);
    }
    for (Node v : graph.getNodeArray()) {
      // Only grouped nodes can have shared groups, so the other nodes are skipped.
      if (!grouped.getBool(v)) continue;
      for (List<Edge> group : shared(v.outEdges(), sourceGroups)) {
        for (Edge e : group) top.setBool(e, true);
      }
      for (List<Edge> group : shared(v.inEdges(), targetGroups)) {
        for (Edge e : group) bottom.setBool(e, true);
      }
    }
  }

  public EdgeMap getPivotMap() {
    return pivotMap;
  }

  /**
   * Moves the ends of the edges of each shared group of a grouped node to the end of the group's
   * first edge: an edge that reaches the node on the same side gets a bend where the end segment
   * would otherwise run slanted, one that reaches it on another side comes round the node at
   * {@link #GAP} from it.
   */
  public void postProcess(Graph graph, Embedding grouped) {
    for (Node v : graph.getNodeArray()) {
      if (!grouped.getBool(v)) continue;
      // One node can have source groups and target groups, and each is joined separately.
      for (List<Edge> group : shared(v.outEdges(), sourceGroups)) join(graph, v, group, true);
      for (List<Edge> group : shared(v.inEdges(), targetGroups)) join(graph, v, group, false);
    }
  }

  /** Releases what the preparation made: the pivot map and the published node costs. */
  public void postProcess(Graph graph) {
    // The null check lets this run twice, or without the second prepare; the provider is still
    // removed.
    if (pivotMap != null) {
      pivotGraph.disposeMap(pivotMap);
      pivotMap = null;
    }
    graph.removeDataProvider(Graph2D.ARC_COST_KEY);
  }

  /** The groups of two or more of the given edges, by their group objects. */
  private List<List<Edge>> shared(EdgeCursor edges, ArcCosts groups) {
    // Insertion order keeps each group's edges in cursor order. The group's first edge, whose end
    // becomes the port, is therefore the first edge the cursor yields.
    Map<Object, List<Edge>> byGroup = new LinkedHashMap<>();
    if (groups != null) {
      // The cursor is run to its end, so every call needs a fresh one.
      for (; edges.ok(); edges.next()) {
        Object id = groups.get(edges.edge());
        // Edges without a group object belong to no group. Group objects are matched by equals and
        // hashCode.
        if (id != null) byGroup.computeIfAbsent(id, k -> new ArrayList<>()).add(edges.edge());
      }
    }
    List<List<Edge>> result = new ArrayList<>();
    for (List<Edge> group : byGroup.values()) {
      // A group of one edge has no port to share.
      if (group.size() > 1) result.add(group);
    }
    return result;
  }

  /** The distance from a grouped node at which an edge comes round it to the group's port. */
  private static final double GAP = 10;

  private static void join(Graph graph, Node v, List<Edge> group, boolean atSource) {
    Edge first = group.get(0);
    // The first edge keeps its end, and every other edge of the group is moved onto it.
    Point port = end(graph, first, atSource);
    int side = side(graph, v, port);
    for (Edge e : group.subList(1, group.size())) {
      ItemList bends = graph.getPoints(e);
      Point next;
      if (bends.isEmpty()) {
        // If the edge has no bends, its far end is the next point along it.
        next = end(graph, e, !atSource);
      } else {
        // This is the bend nearest the end being moved.
        next = (Point) (atSource ? bends.first() : bends.last());
      }
      // This is the side on which the edge met the node before the move.
      int from = side(graph, v, end(graph, e, atSource));
      if (from != side) {
        // out from the old end, round the corners between the sides (clockwise unless the port
        // is the next side anticlockwise), and in to the port
        int step = (from + 3) % 4 == side ? 3 : 1;
        List<Point> way = new ArrayList<>();
        way.add(out(graph, v, end(graph, e, atSource), from));
        // Going clockwise from side k passes corner k; going anticlockwise passes corner k-1. From
        // east (1) to north (0) the way passes corner 0. From north (0) to south (2) it passes
        // corners 0 and 1, round the east side.
        for (int k = from; k != side; k = (k + step) % 4) {
          way.add(corner(graph, v, step == 1 ? k : (k + 3) % 4));
        }
        way.add(out(graph, v, port, side));
        for (Point p : way) {
          // addFirst reverses the way, so at the source the edge runs from the port outward, round
          // the corners, to the old end and on to its old bends.
          if (atSource) bends.addFirst(p);
          else bends.add(p);
        }
        graph.setPoints(e, bends);
      } else if (port.x != next.x && port.y != next.y) {
        // leave the side straight, then turn towards the old route
        Point bend = side % 2 == 0 ? new Point(port.x, next.y) : new Point(next.x, port.y);
        if (atSource) bends.addFirst(bend);
        else bends.add(bend);
        graph.setPoints(e, bends);
      }
      // Every edge but the first gets the port, whether or not a bend was added.
      if (atSource) graph.setSourcePointAbs(e, port);
      else graph.setTargetPointAbs(e, port);
    }
  }

  private static Point end(Graph graph, Edge e, boolean atSource) {
    return atSource ? graph.getSourcePointAbs(e) : graph.getTargetPointAbs(e);
  }

  /** The point GAP out from p on the given side of v. */
  private static Point out(Graph graph, Node v, Point p, int side) {
    Point c = corner(graph, v, side);
    // North and south keep p.x and take the y of the line GAP above or below the node. East and
    // west keep p.y.
    return side % 2 == 0 ? new Point(p.x, c.y) : new Point(c.x, p.y);
  }

  /** The corner, GAP out from v, between side k and the next side clockwise. */
  private static Point corner(Graph graph, Node v, int k) {
    // Example: a node centred at (100, 50) with size 40 x 20 has corner 0 at (130, 30) and corner
    // 2 at (70, 70).
    double x = graph.getCenterX(v) + (k < 2 ? 1 : -1) * (graph.getWidth(v) / 2 + GAP);
    double y = graph.getCenterY(v) + (k == 1 || k == 2 ? 1 : -1) * (graph.getHeight(v) / 2 + GAP);
    return new Point(x, y);
  }

  /** The side of v a port on its border lies on: 0 north, 1 east, 2 south, 3 west. */
  private static int side(Graph graph, Node v, Point port) {
    double dx = port.x - graph.getCenterX(v);
    double dy = port.y - graph.getCenterY(v);
    // The border line the port lies nearer to decides the side, and a tie gives north or south.
    // Example: for a 40 x 20 node centred at the origin, port (20, 5) is 0 from the east line and
    // 5 from the south line, so it is east. Positive dy is south, so y grows downward.
    if (Math.abs(Math.abs(dx) - graph.getWidth(v) / 2) < Math.abs(Math.abs(dy) - graph.getHeight(v) / 2)) {
      return dx > 0 ? 1 : 3;
    }
    return dy > 0 ? 2 : 0;
  }
}
