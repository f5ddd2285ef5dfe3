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
  private ArcCosts sourceGroups;
  private ArcCosts targetGroups;
  private EdgeMap pivotMap;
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
    for (Node v : graph.getNodeArray()) {
      grouped.setBool(v, !shared(v.outEdges(), sourceGroups).isEmpty()
          || !shared(v.inEdges(), targetGroups).isEmpty());
    }
  }

  /**
   * Gives every edge but a self-loop the kind {@link HierarchyRouter#BOTTOM}; puts into top the edges that share
   * a source port at a grouped node (they leave it in one straight line), into bottom those that
   * share a target port (they stay where they enter); the pivot map holds the edges that are the
   * only edge entering their target (they may run straight into it).
   */
  public void prepare(Graph graph, EdgeLabels kinds, EdgeMap top, Embedding grouped, EdgeMap bottom) {
    pivotGraph = graph;
    pivotMap = graph.createEdgeMap();
    for (Edge e : graph.getEdgeArray()) {
      if (!e.isSelfLoop()) {
        kinds.setLabel(e, HierarchyRouter.BOTTOM);
      }
      pivotMap.setBool(e, e.target().inDegree() == 1);
    }
    for (Node v : graph.getNodeArray()) {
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
   * Moves the ends of the edges of each shared group of a grouped node that reach the node on the
   * side of the group's first edge to the end of that first edge, with a bend where the end
   * segment would otherwise run slanted.
   */
  public void postProcess(Graph graph, Embedding grouped) {
    for (Node v : graph.getNodeArray()) {
      if (!grouped.getBool(v)) continue;
      for (List<Edge> group : shared(v.outEdges(), sourceGroups)) join(graph, v, group, true);
      for (List<Edge> group : shared(v.inEdges(), targetGroups)) join(graph, v, group, false);
    }
  }

  /** Releases what the preparation made: the pivot map and the published node costs. */
  public void postProcess(Graph graph) {
    if (pivotMap != null) {
      pivotGraph.disposeMap(pivotMap);
      pivotMap = null;
    }
    graph.removeDataProvider(Graph2D.ARC_COST_KEY);
  }

  /** The groups of two or more of the given edges, by their group objects. */
  private List<List<Edge>> shared(EdgeCursor edges, ArcCosts groups) {
    Map<Object, List<Edge>> byGroup = new LinkedHashMap<>();
    if (groups != null) {
      for (; edges.ok(); edges.next()) {
        Object id = groups.get(edges.edge());
        if (id != null) byGroup.computeIfAbsent(id, k -> new ArrayList<>()).add(edges.edge());
      }
    }
    List<List<Edge>> result = new ArrayList<>();
    for (List<Edge> group : byGroup.values()) {
      if (group.size() > 1) result.add(group);
    }
    return result;
  }

  private static void join(Graph graph, Node v, List<Edge> group, boolean atSource) {
    Edge first = group.get(0);
    Point port = end(graph, first, atSource);
    int side = side(graph, v, port);
    for (Edge e : group.subList(1, group.size())) {
      if (side(graph, v, end(graph, e, atSource)) != side) continue;
      ItemList bends = graph.getPoints(e);
      Point next;
      if (bends.isEmpty()) {
        next = end(graph, e, !atSource);
      } else {
        next = (Point) (atSource ? bends.first() : bends.last());
      }
      if (port.x != next.x && port.y != next.y) {
        // leave the side straight, then turn towards the old route
        Point bend = side % 2 == 0 ? new Point(port.x, next.y) : new Point(next.x, port.y);
        if (atSource) bends.addFirst(bend);
        else bends.add(bend);
        graph.setPoints(e, bends);
      }
      if (atSource) graph.setSourcePointAbs(e, port);
      else graph.setTargetPointAbs(e, port);
    }
  }

  private static Point end(Graph graph, Edge e, boolean atSource) {
    return atSource ? graph.getSourcePointAbs(e) : graph.getTargetPointAbs(e);
  }

  /** The side of v a port on its border lies on: 0 north, 1 east, 2 south, 3 west. */
  private static int side(Graph graph, Node v, Point port) {
    double dx = port.x - graph.getCenterX(v);
    double dy = port.y - graph.getCenterY(v);
    if (Math.abs(Math.abs(dx) - graph.getWidth(v) / 2) < Math.abs(Math.abs(dy) - graph.getHeight(v) / 2)) {
      return dx > 0 ? 1 : 3;
    }
    return dy > 0 ? 2 : 0;
  }
}
