package layout.edge.routing.orthogonal;

import app.compaction.Compactor;
import app.compaction.Segment;
import app.compaction.SegmentList;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

/**
 * The routing stage used when the embedding is given by the caller: the drawing is the sketch.
 * Every dart leaves its node to the side nearest to its drawn direction, the darts of a node of
 * at most four each to a side of its own in their drawn order; the outer face, the angles round
 * the nodes and the side of the first edge are taken from these sides, so that the nodes keep
 * their places relative to each other. A node of at most four darts two of which leave to one
 * side keeps the free angles of the plain network; a node of more than four takes its drawn
 * angles, 0 between two darts on one side.
 */
public class EmbeddingRouter extends RouterBase {
  private EdgeMap originalEdges;
  private Map<Node, Point> sketch;
  /**
   * Read by startSide() inside super.createNetwork, so it is set before that call.
   */
  private Side start = Side.START;
  private Map<Edge, Side> sides;
  /** Whether the drawn sides make a whole shape: every node takes its drawn angles, every face closes. */
  private boolean drawn;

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
    // Without a sketch the plain network is built unchanged.
    if (sketch == null) return super.createNetwork(g, weights, indexList, nodes, nodeCoords, edgeBends);
    // the darts of a node leave to the sides nearest to their drawn directions; at a node of at
    // most four darts each to a side of its own, the sides in the darts' clockwise order
    sides = new HashMap<>();
    for (Node v : graph.getNodeArray()) {
      List<Edge> out = new ArrayList<>();
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) out.add(ec.edge());
      // Sorted by drawn direction, clockwise from north. The code takes side ordinal k as k
      // quarter turns clockwise from north, matching direction().
      out.sort(Comparator.comparingDouble(e -> direction(e)));
      int d = out.size(), best = 0;
      double least = Double.MAX_VALUE;
      // every choice of sides, two bits a dart: clockwise, the sides must go round once
      for (int code = 0; d <= 4 && code < 1 << 2 * d; code++) {
        int round = 0;
        double off = 0;
        for (int i = 0; i < d; i++) {
          // The clockwise quarter turns, 0 to 3, from dart i's side to the next dart's side.
          int step = ((code >> 2 * ((i + 1) % d) & 3) - (code >> 2 * i & 3) + 4) % 4;
          // A repeated side counts 5, so it pushes round past 4; a lone dart counts 0.
          round += d == 1 || step > 0 ? step : 5;
          // IEEEremainder wraps the difference into [-pi, pi], so off sums the absolute angular
          // distances.
          off += Math.abs(Math.IEEEremainder(direction(out.get(i)) - (code >> 2 * i & 3) * Math.PI / 2, 2 * Math.PI));
        }
        // d = 1 needs round 0; d >= 2 needs exactly one clockwise round over distinct sides. E.g.
        // N, S gives 2 + 2 = 4, and N, N gives 10. Ties keep the lower code.
        if (round == 4 * Math.min(d - 1, 1) && off < least) {
          least = off;
          best = code;
        }
      }
      for (int i = 0; i < d; i++) {
        // & 3 wraps 4 back to north. E.g. 1.9 pi / (pi / 2) = 3.8 rounds to 4, which becomes 0.
        int nearest = (int) Math.round(direction(out.get(i)) / (Math.PI / 2)) & 3;
        sides.put(out.get(i), Side.values()[d <= 4 ? best >> 2 * i & 3 : nearest]);
      }
    }
    GraphMap map = GraphUtil.getGraphMap();
    Map<Edge, Integer> angles = new HashMap<>();
    int[] sums = new int[graph.nodeCount()];
    drawn = true;
    for (Edge prev : graph.getEdgeArray()) {
      Edge e = map.successor(prev);
      // This is the angle in quarters at e's source between prev's arrival and e. E.g. prev's
      // reverse on WEST (opposite EAST, 1) and e on NORTH (0) give (6 - 3) % 4 = 3.
      int angle = (6 - (sides.get(e).ordinal() - sides.get(GraphUtil.reverse(prev)).opposite().ordinal() + 4) % 4) % 4;
      // An angle of 0 means a full turn (4) at a node of at most four darts. Above four it stays
      // 0: two darts share a side.
      angles.put(e, angle == 0 && e.source().outDegree() <= 4 ? 4 : angle);
      sums[e.source().index()] += angles.get(e);
    }
    // Drawn only if the angles round every node add up to a full turn of 4.
    for (int sum : sums) drawn &= sum == 4;
    // the outer face is the one that turns once counterclockwise, at its corners and at the
    // bends of its darts (a dart whose sides are not opposite)
    for (ComponentCursor fc = map.faces(); fc.ok(); fc.next()) {
      int turn = 0;
      for (EdgeCursor ec = fc.face().edges(); ec.ok(); ec.next()) {
        // A face turns 4 if inner and -4 if outer. Any other total marks the drawn shape as not
        // whole.
        turn += 2 - angles.get(ec.edge()) + bend(ec.edge());
      }
      if (turn == -4) map.setOuterFace(fc.face());
      drawn &= turn == 4 || turn == -4;
    }
    start = sides.get(graph.firstEdge());
    int supply = super.createNetwork(g, weights, indexList, nodes, nodeCoords, edgeBends);
    // where the drawn angles round a node add up to 4, the flow must take them
    Map<Edge, Integer> bound = new HashMap<>();
    // Maps each network arc to its index in indexList, keyed by the first of its edges.
    for (int i = 0; i < indexList.size(); i++) bound.put(((WeightedEdge) indexList.get(i)).getEdges().get(0), i);
    for (Edge e : graph.getEdgeArray()) {
      Edge arc = (Edge) vertexFaceArcs.get(e);
      if (sums[e.source().index()] == 4) {
        // Angles 1 to 4 become 0 to 3 on the arc; an angle of 0 gives 0 there and 1 on the hook
        // arc.
        indexList.set(bound.get(arc), new WeightedEdge(arc, Math.max(angles.get(e) - 1, 0), true));
        Edge hook = (Edge) hookArcs.get(e);
        if (hook != null) indexList.set(bound.get(hook), new WeightedEdge(hook, angles.get(e) == 0 ? 1 : 0, true));
      }
      // a bend that the drawing makes is free, other bends go to the edges it draws slanted
      weights.set(faceArcs.get(e), bend(e) == 1 ? 0 : slant(e) <= 1e-3 ? 2 : 1);
    }
    return supply;
  }

  protected double solveNetwork(Graph net, int supply, EdgeMap weights, Node[] nodes,
                                ArrayList indexList, ArrayList edgeBends, EdgeMap edgeTitles,
                                Embedding nodeCoords) {
    double cost = super.solveNetwork(net, supply, weights, nodes, indexList, edgeBends, edgeTitles, nodeCoords);
    // the network cannot bend a bridge (one face on both sides): it bends as drawn; nor, where
    // the drawn shape is whole, may it drop two opposite drawn bends of a face and so turn the
    // darts between them: then every edge bends as drawn
    for (Edge e : graph.getEdgeArray()) {
      // sides is null when there was no sketch; then the network's bends are kept.
      if (sides != null && (drawn || GraphUtil.faceOf(e) == GraphUtil.faceOf(GraphUtil.reverse(e)))) {
        edgeTitles.set(e, drawnBends(e));
      }
    }
    return cost;
  }

  /**
   * Compacts as the plain network does, but every two segments keep the order of their drawn
   * places, so that the nodes keep their places relative to each other; this order, not a
   * refinement of the faces, keeps them apart.
   */
  protected void compact() {
    Compactor strategy = getStrategy(), refinement = getRefinement();
    if (sketch != null) {
      setStrategy((shape, columns, rows) -> {
        keepOrder(columns, p -> p.x);
        // Rows use -y because sketch y grows downward and compaction y upward.
        keepOrder(rows, p -> -p.y);
        strategy.compact(shape, columns, rows);
      });
      // Refinement is off while the drawn order applies; both settings are restored afterwards for
      // the next run.
      setRefinement(null);
    }
    super.compact();
    setStrategy(strategy);
    setRefinement(refinement);
  }

  /**
   * Puts segment b after a wherever all drawn places of a's nodes lie before all those of b, and
   * the shape does not already put a after b.
   */
  private void keepOrder(SegmentList segments, ToDoubleFunction<Point> at) {
    List<Segment> all = new ArrayList<>();
    List<double[]> spans = new ArrayList<>();
    for (Iterator it = segments.iterator(); it.hasNext(); ) {
      Segment seg = (Segment) it.next();
      double[] span = {Double.MAX_VALUE, -Double.MAX_VALUE};
      for (Object v : seg.getMembers().toArray()) {
        // the compaction graph makes its copies of the port boxes first, in their order; its
        // bends have no drawn place, nor segments of bends only
        if (((Node) v).index() >= boxOwners.size()) continue;
        double c = at.applyAsDouble(sketch.get(boxOwners.get(((Node) v).index())));
        span[0] = Math.min(span[0], c);
        span[1] = Math.max(span[1], c);
      }
      // A segment with no member that has a drawn place keeps an empty span and is skipped.
      if (span[0] > span[1]) continue;
      all.add(seg);
      spans.add(span);
    }
    for (int a = 0; a < all.size(); a++) {
      for (int b = 0; b < all.size(); b++) {
        // The gap must exceed 0.5. E.g. spans [0, 10] and [10.4, 20] get no constraint, while [11,
        // 20] does. The hasPath check keeps the constraints acyclic.
        if (spans.get(a)[1] + 0.5 < spans.get(b)[0] && !segments.hasPath(all.get(b), all.get(a))) segments.connect(all.get(a), all.get(b));
      }
    }
  }

  /**
   * The bends of e as drawn ('<' a right turn, '>' a left turn); a slanted dart that leaves and
   * reaches its target on one axis steps over to it in a Z, so that its ends keep their order.
   */
  private String drawnBends(Edge e) {
    // E.g. a bend of -2 gives ">>"; an axis-aligned dart with no bend gives "".
    if (bend(e) != 0 || slant(e) <= 1e-3) return (bend(e) > 0 ? "<" : ">").repeat(Math.abs(bend(e)));
    Point p = sketch.get(e.source()), q = sketch.get(e.target());
    Side s = sides.get(e);
    // toward is the side across the leaving axis in the direction of the target.
    Side toward = s == Side.NORTH || s == Side.SOUTH ? (q.x >= p.x ? Side.EAST : Side.WEST) : (q.y > p.y ? Side.SOUTH : Side.NORTH);
    return toward == s.next() ? "<>" : "><";
  }

  /**
   * The quarter turns clockwise (counterclockwise if negative) of e from the side that it leaves
   * by, through its drawn direction, to the side at which it reaches its target.
   */
  private int bend(Edge e) {
    double at = direction(e), quarter = Math.PI / 2;
    // The turn from the leaving side to the drawn direction plus the turn from that direction to
    // the arrival heading, each wrapped into [-2, 2] quarters. E.g. leaving NORTH heading east and
    // reaching the target on WEST gives 1.
    return (int) Math.round((Math.IEEEremainder(at - sides.get(e).ordinal() * quarter, 4 * quarter)
        + Math.IEEEremainder(sides.get(GraphUtil.reverse(e)).opposite().ordinal() * quarter - at, 4 * quarter)) / quarter);
  }

  /** The drawn direction of e, clockwise from north, from 0 to 2 pi. */
  private double direction(Edge e) {
    Point p = sketch.get(e.source()), q = sketch.get(e.target());
    // With y downward, atan2(dx, -dy) gives 0 for north and pi/2 for east; adding 2 pi and taking
    // the remainder keeps it in [0, 2 pi).
    return (Math.atan2(q.x - p.x, p.y - q.y) + 2 * Math.PI) % (2 * Math.PI);
  }

  /** How far the drawn direction of e is from an axis: about 0 on an axis, 1 on a diagonal. */
  private double slant(Edge e) {
    Point p = sketch.get(e.source()), q = sketch.get(e.target());
    double dx = Math.abs(q.x - p.x), dy = Math.abs(q.y - p.y);
    // The floor of 1e-9 avoids division by zero for coincident points, which give 0. E.g. dx 3 and
    // dy 4 give 0.75.
    return Math.min(dx, dy) / Math.max(Math.max(dx, dy), 1e-9);
  }
}
