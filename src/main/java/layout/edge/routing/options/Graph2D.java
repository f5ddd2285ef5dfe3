package layout.edge.routing.options;

import app.compaction.RectangleCompaction;
import app.layout.orthogonal.GraphMap;
import graph.base.Edge;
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
 * several darts on one side gets a row of ports along that side and the opposite one, one grid
 * unit apart, and keeps its size: it lies in the middle of the row, and a dart whose port lies
 * beyond its side leaves from the middle of the side that faces the port.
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

    // the port boxes: every dart leaves from the port node of its node that holds it
    graph.base.Graph plain = new graph.base.Graph();
    Map<Node, Node[]> rows = new HashMap<>();
    Map<Edge, Node> portOf = new HashMap<>();
    List<Edge> segments = new ArrayList<>();
    List<Side> sides = new ArrayList<>();
    // Port boxes are built in a separate plain graph. portOf maps every dart to its port node, and
    // row[0] and row[1] are the ends of a node's row.
    for (Node v : g.getNodeArray()) rows.put(v, RouterBase.portBox(context, v, plain, portOf, segments, sides));

    Map<Edge, List<Node>> chains = new HashMap<>();
    for (Edge e : g.getEdgeArray()) {
      // Reverse darts are skipped: each edge gets one chain, from its own port to the port of its
      // reverse dart, with one node per bend.
      if (map.isReversed(e)) continue;
      chains.put(e, RouterBase.addChain(plain, portOf.get(e), portOf.get(map.getReverse(e)),
          context.getSide(e), context.getShape(e), segments, sides));
    }
    Embedding grid = RouterBase.solve(plain, segments, sides, new RectangleCompaction(),
        new ForwardCompactor());

    // The unit is the largest node's larger side plus spacing, and at least spacing. E.g. spacing
    // 25 with nodes 30x60 and 40x20 gives 85.
    double unit = spacing;
    for (Node v : g.getNodeArray()) {
      unit = Math.max(unit, Math.max(g.getWidth(v), g.getHeight(v)) + spacing);
    }
    for (Node v : g.getNodeArray()) {
      Node[] row = rows.get(v);
      Point first = at(grid, row[0], unit), last = at(grid, row[1], unit);
      // The node sits in the middle of its row. E.g. ends at x 0 and 170 give a center x of 85.
      g.setCenter(v, (first.x + last.x) / 2, (first.y + last.y) / 2);
    }
    bends = 0;
    for (Edge e : g.getEdgeArray()) {
      if (map.isReversed(e)) continue;
      Edge r = map.getReverse(e);
      List<Point> out = way(g, e.source(), at(grid, portOf.get(e), unit), context.getSide(e));
      List<Point> in = way(g, e.target(), at(grid, portOf.get(r), unit), context.getSide(r));
      ItemList points = new ItemList();
      // Points run from the source side, along the chain bends, to the target side in reverse.
      // Index 0 of each way is the border point, set as the end point instead.
      for (Point p : out.subList(1, out.size())) points.add(p);
      for (Node b : chains.get(e)) points.add(at(grid, b, unit));
      for (int k = in.size() - 1; k > 0; k--) points.add(in.get(k));
      // Only chain nodes count as bends; the turns that way() adds do not.
      bends += chains.get(e).size();
      g.setPoints(e, points);
      g.setSourcePointAbs(e, out.get(0));
      g.setTargetPointAbs(e, in.get(0));
    }
    plain.disposeNodeMap(grid);
  }

  /** A compaction point (y up) in screen coordinates (y down), scaled. */
  private static Point at(Embedding grid, Node n, double unit) {
    Point p = (Point) grid.get(n);
    // E.g. grid (2, 3) with unit 85 gives (170, -255).
    return new Point(p.x * unit, -p.y * unit);
  }

  /**
   * The way from node v to the port p of a dart that leaves it to side, from a point on the border
   * of v: straight where p lies within that side, else from the middle of the side that faces p,
   * turning in line with p.
   */
  private static List<Point> way(Graph g, Node v, Point p, Side side) {
    double cx = g.getCenterX(v), cy = g.getCenterY(v), w = g.getWidth(v) / 2, h = g.getHeight(v) / 2;
    boolean vertical = side == Side.NORTH || side == Side.SOUTH;
    List<Point> way = new ArrayList<>();
    // The port is within the side's extent on the side's axis, so the dart leaves straight. E.g. a
    // north port with p.x = cx + 60 and w = 40 instead leaves from (cx + 40, cy), runs to (p.x,
    // cy), then to p.
    if (vertical ? Math.abs(p.x - cx) <= w : Math.abs(p.y - cy) <= h) {
      way.add(port(g, v, p, side));
    } else if (vertical) {
      way.add(new Point(cx + Math.signum(p.x - cx) * w, cy));
      way.add(new Point(p.x, cy));
      // Skipped when p lies on the center line, so no point is repeated.
      if (p.y != cy) way.add(p);
    } else {
      way.add(new Point(cx, cy + Math.signum(p.y - cy) * h));
      way.add(new Point(cx, p.y));
      if (p.x != cx) way.add(p);
    }
    return way;
  }

  /** The point where a dart leaving a port node to a side meets the border of node v. */
  private static Point port(Graph g, Node v, Point p, Side side) {
    switch (side) {
      case NORTH: return new Point(p.x, g.getCenterY(v) - g.getHeight(v) / 2);
      case SOUTH: return new Point(p.x, g.getCenterY(v) + g.getHeight(v) / 2);
      case EAST: return new Point(g.getCenterX(v) + g.getWidth(v) / 2, p.y);
      // Any side other than NORTH, SOUTH and EAST is taken as the west side.
      default: return new Point(g.getCenterX(v) - g.getWidth(v) / 2, p.y);
    }
  }
}
