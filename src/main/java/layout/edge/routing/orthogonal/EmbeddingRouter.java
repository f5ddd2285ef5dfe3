package layout.edge.routing.orthogonal;

import app.layout.orthogonal.ComponentCursor;
import app.layout.orthogonal.GraphMap;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.layout.orthogonal.RouterBase;
import graph.layout.orthogonal.WeightedEdge;
import graphkit.layout.ortho.shape.Side;
import layout.geom.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * The routing stage used when the embedding is given by the caller: the drawing is the sketch.
 * Every dart leaves its node to the side nearest to its drawn direction; the outer face, the
 * angles round the nodes and the side of the first edge are taken from these sides, so that
 * the nodes keep their places relative to each other. A node two of whose darts leave to one
 * side keeps the free angles of the plain network.
 */
public class EmbeddingRouter extends RouterBase {
  private EdgeMap originalEdges;
  private Map<Node, Point> sketch;
  private Side start = Side.START;
  private Map<Edge, Side> sides;

  /** The map, shared with the port stage, from the edges routed to the caller's edges. */
  public void setOriginalEdges(EdgeMap originalEdges) {
    this.originalEdges = originalEdges;
  }

  /** The drawn places of the nodes of the context. */
  public void setSketch(Map<Node, Point> sketch) {
    this.sketch = sketch;
  }

  protected Side startSide() {
    return start;
  }

  protected int createNetwork(Graph g, EdgeMap weights, ArrayList indexList, Node[] nodes,
                              Embedding nodeCoords, ArrayList edgeBends) {
    if (sketch == null) return super.createNetwork(g, weights, indexList, nodes, nodeCoords, edgeBends);
    // every dart leaves to the side nearest to its drawn direction, the straighter darts first;
    // a slanted dart whose side is taken leaves to the side of its other axis
    sides = new HashMap<>();
    Edge[] darts = graph.getEdgeArray();
    Arrays.sort(darts, Comparator.comparingDouble(e -> slant(e)));
    int[] taken = new int[graph.nodeCount()];
    for (Edge e : darts) {
      Point p = sketch.get(e.source()), q = sketch.get(e.target());
      Side h = q.x >= p.x ? Side.EAST : Side.WEST, v = q.y > p.y ? Side.SOUTH : Side.NORTH;
      Side side = Math.abs(q.x - p.x) >= Math.abs(q.y - p.y) ? h : v, other = side == h ? v : h;
      int at = e.source().index();
      if (slant(e) > 1e-3 && (taken[at] >> side.ordinal() & 1) != 0 && (taken[at] >> other.ordinal() & 1) == 0) side = other;
      taken[at] |= 1 << side.ordinal();
      sides.put(e, side);
    }
    GraphMap map = GraphUtil.getGraphMap();
    Map<Edge, Integer> angles = new HashMap<>();
    int[] sums = new int[graph.nodeCount()];
    for (Edge prev : graph.getEdgeArray()) {
      Edge e = map.successor(prev);
      int angle = (6 - (sides.get(e).ordinal() - sides.get(GraphUtil.reverse(prev)).opposite().ordinal() + 4) % 4) % 4;
      angles.put(e, angle == 0 ? 4 : angle);
      sums[e.source().index()] += angles.get(e);
    }
    // the outer face is the one that turns once counterclockwise, at its corners and at the
    // bends of its darts (a dart whose sides are not opposite)
    for (ComponentCursor fc = map.faces(); fc.ok(); fc.next()) {
      int turn = 0;
      for (EdgeCursor ec = fc.face().edges(); ec.ok(); ec.next()) {
        turn += 2 - angles.get(ec.edge()) + (bend(ec.edge()) + 1) % 4 - 1;
      }
      if (turn == -4) map.setOuterFace(fc.face());
    }
    start = sides.get(graph.firstEdge());
    int supply = super.createNetwork(g, weights, indexList, nodes, nodeCoords, edgeBends);
    // where the drawn angles round a node add up to 4, the flow must take them
    Map<Edge, Integer> bound = new HashMap<>();
    for (int i = 0; i < indexList.size(); i++) bound.put(((WeightedEdge) indexList.get(i)).getEdges().get(0), i);
    for (Edge e : graph.getEdgeArray()) {
      Edge arc = (Edge) vertexFaceArcs.get(e);
      if (sums[e.source().index()] == 4) indexList.set(bound.get(arc), new WeightedEdge(arc, angles.get(e) - 1));
      // a bend that the drawing makes is free, other bends go to the edges it draws slanted
      weights.set(faceArcs.get(e), bend(e) == 1 ? 0 : slant(e) <= 1e-3 ? 2 : 1);
    }
    return supply;
  }

  protected double solveNetwork(Graph net, int supply, EdgeMap weights, Node[] nodes,
                                ArrayList indexList, ArrayList edgeBends, EdgeMap edgeTitles,
                                Embedding nodeCoords) {
    double cost = super.solveNetwork(net, supply, weights, nodes, indexList, edgeBends, edgeTitles, nodeCoords);
    // the network cannot bend a bridge (one face on both sides): it bends as drawn
    for (Edge e : graph.getEdgeArray()) {
      if (sides != null && GraphUtil.faceOf(e) == GraphUtil.faceOf(GraphUtil.reverse(e))) {
        edgeTitles.set(e, new String[] {"", "<", "<<", ">"}[bend(e)]);
      }
    }
    return cost;
  }

  /** The quarter turns clockwise from the side of e to the side at which it reaches its target. */
  private int bend(Edge e) {
    return (sides.get(GraphUtil.reverse(e)).opposite().ordinal() - sides.get(e).ordinal() + 4) % 4;
  }

  /** How far the drawn direction of e is from an axis: about 0 on an axis, 1 on a diagonal. */
  private double slant(Edge e) {
    Point p = sketch.get(e.source()), q = sketch.get(e.target());
    double dx = Math.abs(q.x - p.x), dy = Math.abs(q.y - p.y);
    return Math.min(dx, dy) / Math.max(Math.max(dx, dy), 1e-9);
  }
}
