package layout.edge.routing.options;

import app.layout.orthogonal.DefaultPortRouter;
import app.layout.orthogonal.GraphMap;
import app.layout.orthogonal.PortRouter;
import graph.base.Edge;
import graph.base.ItemList;
import graph.base.Node;
import graph.layout.orthogonal.ForwardCompactor;
import graph.layout.orthogonal.RouterBase;
import layout.edge.Graph;
import layout.geom.Point;

import java.util.List;

/**
 * The drawing stage of a routing pipeline: compacts the shape that the stages before it gave the
 * planar map (sides and bends of every dart) into grid coordinates and writes them to the layout
 * graph, one grid unit keeping the largest node its spacing apart from its neighbours.
 */
public class Graph2D extends RouterBase {
  /** Node data: the cost of a node in the routing (published by the layouter). */
  public static final Object ARC_COST_KEY = "layout.edge.routing.options.Graph2D.ARC_COST_KEY";

  private int spacing = 25;
  private int bends;
  // kept for the settings; the plain compaction has one port per side and no choices for them
  private boolean crossingFlag;
  private boolean rerouteFlag;
  private short nodeSide;
  private short portAlignment;
  private short bendPolicy;
  private final PortRouter ports = new DefaultPortRouter();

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
    if (getStrategy() == null) {
      setStrategy(new ForwardCompactor());
    }
    compact();
    Graph g = (Graph) graph;
    GraphMap map = GraphUtil.getGraphMap();
    double unit = spacing;
    for (Node v : g.getNodeArray()) {
      unit = Math.max(unit, Math.max(g.getWidth(v), g.getHeight(v)) + spacing);
    }
    for (Node v : g.getNodeArray()) {
      Point p = getPosition(v);
      g.setCenter(v, p.x * unit, p.y * unit);
    }
    bends = 0;
    for (Edge e : g.getEdgeArray()) {
      if (map.isReversed(e)) continue;
      ItemList points = new ItemList();
      List<Point> grid = getBends(e);
      for (Point p : grid) points.add(new Point(p.x * unit, p.y * unit));
      bends += grid.size();
      g.setPoints(e, points);
      Point afterSource = points.isEmpty() ? g.getPosition(e.target()) : (Point) points.first();
      Point beforeTarget = points.isEmpty() ? g.getPosition(e.source()) : (Point) points.last();
      ports.placePorts(g, e, afterSource, beforeTarget);
    }
  }
}
