package layout.edge.routing.options;

import app.compaction.RectangleCompaction;
import app.layout.orthogonal.GraphMap;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.Embedding;
import graph.base.ItemList;
import graph.base.Node;
import graph.layout.orthogonal.ForwardCompactor;
import graph.layout.orthogonal.RouterBase;
import graphkit.layout.ortho.shape.ShapeGraph;
import graphkit.layout.ortho.shape.Side;
import layout.edge.Graph;
import layout.edge.routing.base.LayoutStage;
import layout.geom.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The drawing stage of a routing pipeline: compacts the shape that the stages before it gave the
 * planar map (side and bends of every dart) into grid coordinates and writes them to the layout
 * graph, one grid unit keeping the largest node its spacing apart from its neighbours. A node with
 * several darts on one side (north and south, or east and west) gets a row of ports, one grid
 * unit apart, and is widened to hold it.
 */
public class Graph2D implements LayoutStage {
  /** Node data: the cost of a node in the routing (published by the layouter). */
  public static final Object ARC_COST_KEY = "layout.edge.routing.options.Graph2D.ARC_COST_KEY";

  private ShapeGraph context;
  private int spacing = 25;
  private int bends;
  // kept for the settings: the compaction has no choices for them
  private boolean crossingFlag;
  private boolean rerouteFlag;
  private short nodeSide;
  private short portAlignment;
  private short bendPolicy;

  public void setContext(ShapeGraph context) {
    this.context = context;
  }

  public void setSpacing(int spacing) {
    this.spacing = spacing;
  }

  public void setCrossingFlag(boolean crossingFlag) {
    this.crossingFlag = crossingFlag;
  }

  public void setRerouteFlag(boolean rerouteFlag) {
    this.rerouteFlag = rerouteFlag;
  }

  public void setNodeSide(short nodeSide) {
    this.nodeSide = nodeSide;
  }

  public void setPortAlignment(short portAlignment) {
    this.portAlignment = portAlignment;
  }

  public void setBendPolicy(short bendPolicy) {
    this.bendPolicy = bendPolicy;
  }

  /** The number of bends drawn by the last run. */
  public int getScore() {
    return bends;
  }

  public void run() {
    Graph g = (Graph) context.getGraph();
    GraphMap map = context.getGraphMap();

    // the port rows: every dart leaves from the port node of its node that holds it
    graph.base.Graph plain = new graph.base.Graph();
    Map<Node, List<Node>> rows = new HashMap<>();
    Map<Edge, Node> portOf = new HashMap<>();
    for (Node v : g.getNodeArray()) rows.put(v, portRow(v, plain, portOf));

    List<Edge> segments = new ArrayList<>();
    List<Side> sides = new ArrayList<>();
    Map<Edge, List<Node>> chains = new HashMap<>();
    for (Node v : g.getNodeArray()) {
      List<Node> row = rows.get(v);
      Side along = rowDirection(v);
      for (int j = 1; j < row.size(); j++) {
        segments.add(plain.createEdge(row.get(j - 1), row.get(j)));
        sides.add(along);
      }
    }
    for (Edge e : g.getEdgeArray()) {
      if (map.isReversed(e)) continue;
      chains.put(e, RouterBase.addChain(plain, portOf.get(e), portOf.get(map.getReverse(e)),
          context.getSide(e), context.getShape(e), segments, sides));
    }
    Embedding grid = RouterBase.solve(plain, segments, sides, new RectangleCompaction(),
        new ForwardCompactor());

    double unit = spacing;
    for (Node v : g.getNodeArray()) {
      unit = Math.max(unit, Math.max(g.getWidth(v), g.getHeight(v)) + spacing);
    }
    for (Node v : g.getNodeArray()) {
      List<Node> row = rows.get(v);
      Point first = at(grid, row.get(0), unit), last = at(grid, row.get(row.size() - 1), unit);
      g.setSize(v, g.getWidth(v) + Math.abs(last.x - first.x), g.getHeight(v) + Math.abs(last.y - first.y));
      g.setCenter(v, (first.x + last.x) / 2, (first.y + last.y) / 2);
    }
    bends = 0;
    for (Edge e : g.getEdgeArray()) {
      if (map.isReversed(e)) continue;
      ItemList points = new ItemList();
      for (Node b : chains.get(e)) points.add(at(grid, b, unit));
      bends += chains.get(e).size();
      g.setPoints(e, points);
      g.setSourcePointAbs(e, port(g, e.source(), at(grid, portOf.get(e), unit), context.getSide(e)));
      Edge r = map.getReverse(e);
      g.setTargetPointAbs(e, port(g, e.target(), at(grid, portOf.get(r), unit), context.getSide(r)));
    }
    plain.disposeNodeMap(grid);
  }

  /** A compaction point (y up) in screen coordinates (y down), scaled. */
  private static Point at(Embedding grid, Node n, double unit) {
    Point p = (Point) grid.get(n);
    return new Point(p.x * unit, -p.y * unit);
  }

  /** The point where a dart leaving a port node to a side meets the border of node v. */
  private static Point port(Graph g, Node v, Point p, Side side) {
    switch (side) {
      case NORTH: return new Point(p.x, g.getCenterY(v) - g.getHeight(v) / 2);
      case SOUTH: return new Point(p.x, g.getCenterY(v) + g.getHeight(v) / 2);
      case EAST: return new Point(g.getCenterX(v) + g.getWidth(v) / 2, p.y);
      default: return new Point(g.getCenterX(v) - g.getWidth(v) / 2, p.y);
    }
  }

  /** The darts of v by side, each in the order of the rotation (counterclockwise). */
  private List<List<Edge>> bySide(Node v) {
    List<Edge> darts = new ArrayList<>();
    for (EdgeCursor c = v.outEdges(); c.ok(); c.next()) darts.add(c.edge());
    int n = darts.size(), start = 0;
    for (int i = 0; i < n; i++) {
      if (context.getSide(darts.get(i)) != context.getSide(darts.get((i + n - 1) % n))) {
        start = i;
        break;
      }
    }
    List<List<Edge>> sides = new ArrayList<>();
    for (int s = 0; s < 4; s++) sides.add(new ArrayList<>());
    for (int i = 0; i < n; i++) {
      Edge d = darts.get((start + i) % n);
      sides.get(context.getSide(d).ordinal()).add(d);
    }
    return sides;
  }

  /** Whether the port row of v runs vertically (east or west hold several darts). */
  private boolean vertical(List<List<Edge>> sides) {
    return Math.max(sides.get(1).size(), sides.get(3).size())
        > Math.max(sides.get(0).size(), sides.get(2).size());
  }

  /** The direction from the first port of the row of v to the last. */
  private Side rowDirection(Node v) {
    return vertical(bySide(v)) ? Side.NORTH : Side.EAST;
  }

  /**
   * The port nodes of v: a row along the sides that hold the most darts (counterclockwise, the
   * darts of the south side run west to east, of the north side east to west, of the east side
   * south to north, of the west side north to south); the darts of the two other sides leave
   * from the ends of the row.
   */
  private List<Node> portRow(Node v, graph.base.Graph plain, Map<Edge, Node> portOf) {
    List<List<Edge>> sides = bySide(v);
    boolean vertical = vertical(sides);
    int low = vertical ? 1 : 2, high = vertical ? 3 : 0;
    int k = Math.max(1, Math.max(sides.get(low).size(), sides.get(high).size()));
    List<Node> row = new ArrayList<>();
    for (int j = 0; j < k; j++) row.add(plain.createNode());
    List<Edge> first = sides.get(low), second = sides.get(high);
    for (int i = 0; i < first.size(); i++) portOf.put(first.get(i), row.get(i));
    for (int i = 0; i < second.size(); i++) portOf.put(second.get(i), row.get(k - 1 - i));
    // the ends: west and east of a horizontal row, south and north of a vertical one
    for (Edge d : sides.get(vertical ? 2 : 3)) portOf.put(d, row.get(0));
    for (Edge d : sides.get(vertical ? 0 : 1)) portOf.put(d, row.get(k - 1));
    return row;
  }
}

