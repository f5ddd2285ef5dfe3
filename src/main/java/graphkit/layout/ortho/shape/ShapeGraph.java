package graphkit.layout.ortho.shape;

import app.layout.orthogonal.ComponentCursor;
import app.layout.orthogonal.Face;
import app.layout.orthogonal.FaceMap;
import app.layout.orthogonal.GraphMap;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;

import java.util.ArrayDeque;

/**
 * The orthogonal shape of a planar map (its orthogonal representation). Per dart it keeps an
 * {@link EdgeData}: the side (direction) in which the dart leaves its source, the angle at its
 * source between its predecessor on its face and itself (in units of 90 degrees: 1 convex, 2
 * straight, 3 reflex, 4 round a node of degree one) and its shape, the string of its bends
 * ('&lt;' a right turn, '&gt;' a left turn, walking the dart). A dart and its reverse run in
 * opposite directions. The rotations of the map run counterclockwise (north, west, south,
 * east), so a face lies on the right of its darts.
 */
public class ShapeGraph {
  /** Node types. */
  public static final int NORMAL = 0;
  public static final int DUMMY = 1;
  public static final int BEND = 2;

  protected final GraphMap map;
  protected final Graph graph;
  private final EdgeMap data;
  private final Embedding nodeTypes;
  private Face outerFace;

  /** The shape of a new planar map of g. */
  public ShapeGraph(Graph g) {
    this(new GraphMap(g));
  }

  public ShapeGraph(GraphMap map) {
    this.map = map;
    this.graph = map.getGraph();
    this.data = graph.createEdgeMap();
    this.nodeTypes = graph.createNodeMap();
  }

  /** The data of one dart; subclasses add their own fields through {@link #createEdgeData()}. */
  public class EdgeData {
    Side side;
    /**
     * -1 means not set; getAngle then derives the angle from the sides.
     */
    int angle = -1;
    String shape = "";
    /**
     * Set by setShape and cleared by clearLabel and finish; assignDirections leaves it as it is.
     */
    boolean fixed;
  }

  protected EdgeData createEdgeData() {
    return new EdgeData();
  }

  public EdgeData getEdgeData(Edge e) {
    // Created on first access through createEdgeData, so a subclass's data type appears even on
    // reads.
    EdgeData d = (EdgeData) data.get(e);
    if (d == null) {
      d = createEdgeData();
      data.set(e, d);
    }
    return d;
  }

  public Graph getGraph() {
    return graph;
  }

  public GraphMap getGraphMap() {
    return map;
  }

  // ---- faces and darts

  public ComponentCursor faces() {
    return map.faces();
  }

  /** The faces that the rectangular refinement works on: all, the outer one included. */
  public ComponentCursor components() {
    return faces();
  }

  public Face faceOf(Edge e) {
    return map.faceOf(e);
  }

  /**
   * The outer face: the one the map names; else, where the darts have sides, the face whose
   * angles add up to 2k + 4 (k darts), not 2k - 4; else the face with the most darts.
   */
  public Face outerFace() {
    if (map.getOuterFace() != null) return map.getOuterFace();
    // The cache is used only when the map names no outer face; it is rebuilt when unset or when
    // its face became empty.
    if (outerFace == null || outerFace.size() == 0) {
      for (ComponentCursor fc = faces(); fc.ok(); fc.next()) {
        Face f = fc.face();
        // Fallback: the face with the most darts, the earliest one on ties.
        if (outerFace == null || f.size() > outerFace.size()) outerFace = f;
      }
      for (ComponentCursor fc = faces(); fc.ok(); fc.next()) {
        int sum = 0;
        // A dart without a side sets sum to -1 and stops the loop, so such a face never matches.
        for (EdgeCursor ec = fc.face().edges(); ec.ok() && sum >= 0; ec.next()) {
          sum = getSide(ec.edge()) == null ? -1 : sum + getAngle(ec.edge());
        }
        // A square inner face has 4 angles of 1, totalling 4 = 2*4 - 4. Seen from outside it has 4
        // angles of 3, totalling 12 = 2*4 + 4. The last matching face wins.
        if (sum == 2 * fc.face().size() + 4) outerFace = fc.face();
      }
    }
    return outerFace;
  }

  public FaceMap createFaceMap() {
    return map.createFaceMap();
  }

  public Edge getReverse(Edge e) {
    return map.getReverse(e);
  }

  public Edge reverse(Edge e) {
    return getReverse(e);
  }

  /** The rotation of the map: {@link #next(Edge)} steps round a node. */
  public ShapeGraph successors() {
    return this;
  }

  /** The out-dart that follows e clockwise round e's source. */
  public Edge next(Edge e) {
    Edge n = e.nextOutEdge();
    // Wraps from the last out-dart to the first, so repeated steps cycle round the source.
    return n != null ? n : e.source().firstOutEdge();
  }

  // ---- nodes

  public int getNodeType(Node v) {
    return nodeTypes.getInt(v);
  }

  public void setNodeType(Node v, int type) {
    nodeTypes.setInt(v, type);
  }

  /** A node that stands for a crossing of two edges. */
  public boolean isDummyNode(Node v) {
    return getNodeType(v) == DUMMY;
  }

  public boolean isCrossing(Node v) {
    return isDummyNode(v);
  }

  /** A node that stands for a bend of an edge. */
  public boolean isBendNode(Node v) {
    return getNodeType(v) == BEND;
  }

  /** The number of darts leaving v to the north, east, south and west. */
  public int[] getSideCounts(Node v) {
    int[] count = new int[4];
    for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      // Darts without a side are not counted.
      if (getSide(e) != null) count[getSide(e).ordinal()]++;
    }
    return count;
  }

  /** A node with more than one dart on a side: it needs more room than a point. */
  public boolean isBigNode(Node v) {
    for (int c : getSideCounts(v)) if (c > 1) return true;
    return false;
  }

  // ---- sides, angles and shapes

  public Side getSide(Edge e) {
    return getEdgeData(e).side;
  }

  /** Sets the side of e, and the opposite side at the end of its reverse dart. */
  public void setSide(Edge e, Side side) {
    getEdgeData(e).side = side;
    Edge r = getReverse(e);
    if (r != null) {
      // The reverse dart leaves opposite to the way e arrives. Side N with shape "<" arrives E, so
      // the reverse leaves W. side must not be null when e has a reverse.
      getEdgeData(r).side = turn(side, getShape(e)).opposite();
    }
  }

  /** The direction in which e reaches its target. */
  public Side getEndSide(Edge e) {
    return turn(getSide(e), getShape(e));
  }

  private static Side turn(Side s, String shape) {
    int d = s.ordinal();
    for (int i = 0; i < shape.length(); i++) {
      char c = shape.charAt(i);
      // '<' steps one place forward in N, E, S, W order and '>' one back; other characters are
      // ignored. E with "<<" ends at W.
      d += c == '<' ? 1 : c == '>' ? 3 : 0;
    }
    return Side.values()[d % 4];
  }

  public String getShape(Edge e) {
    return getEdgeData(e).shape;
  }

  /** Sets the bends of e, and the mirrored bends of its reverse dart. */
  public void setShape(Edge e, String shape) {
    getEdgeData(e).shape = shape;
    getEdgeData(e).fixed = true;
    Edge r = getReverse(e);
    if (r != null) {
      getEdgeData(r).shape = reverseShape(shape);
      getEdgeData(r).fixed = true;
    }
  }

  /** The bends of a dart seen from its reverse: reversed, left and right swapped. */
  public static String reverseShape(String shape) {
    StringBuilder b = new StringBuilder(shape.length());
    for (int i = shape.length() - 1; i >= 0; i--) {
      char c = shape.charAt(i);
      // "<<>" becomes "<>>".
      b.append(c == '<' ? '>' : c == '>' ? '<' : c);
    }
    return b.toString();
  }

  public void setAngle(Edge e, int angle) {
    getEdgeData(e).angle = angle;
  }

  /**
   * The angle at the source of e inside its face, as set, or else as the sides give it: 1 for a
   * convex corner, 2 for a straight line, 3 for a reflex corner, 4 round a node of degree one
   * (a set angle may be 0: two darts leave on one side, one of them bends at once).
   */
  public int getAngle(Edge e) {
    if (getEdgeData(e).angle >= 0) return getEdgeData(e).angle;
    Face f = map.faceOf(e);
    EdgeCursor ec = f.edges();
    // Starting from the last dart makes the first dart's predecessor wrap round the face.
    ec.toLast();
    Edge prev = ec.edge();
    for (ec.toFirst(); ec.ok() && ec.edge() != e; ec.next()) {
      prev = ec.edge();
    }
    // turn counts the steps from prev's arrival direction to e's side. Turn 1 (right) gives 1,
    // turn 0 gives 2, turn 3 gives 3, and turn 2 gives 0, returned as 4.
    int turn = (getSide(e).ordinal() - getEndSide(prev).ordinal() + 4) % 4;
    int angle = (6 - turn) % 4;
    return angle == 0 ? 4 : angle;
  }

  /** Orders the darts round every node counterclockwise by their sides and traces the faces. */
  public void embedBySides() {
    for (Node v : graph.getNodeArray()) {
      // Key (4 - ordinal) % 4 orders N, W, S, E, which is counterclockwise from north. Every dart
      // needs a side here.
      v.sortOutEdges((a, b) -> (4 - getSide((Edge) a).ordinal()) % 4 - (4 - getSide((Edge) b).ordinal()) % 4);
    }
    map.update();
    // The faces were traced anew, so the cached outer face may be stale.
    outerFace = null;
  }

  /**
   * Takes the shapes of the darts from the map shapes and gives every dart its side from the
   * angles, starting with side start at dart first.
   */
  public void assignDirections(EdgeMap shapes, Edge first, Side start) {
    for (Edge e : graph.getEdgeArray()) {
      Object s = shapes.get(e);
      // Written directly, so fixed is untouched; a missing shape becomes straight.
      getEdgeData(e).shape = s == null ? "" : (String) s;
    }
    ArrayDeque<Edge> queue = new ArrayDeque<>();
    // Only darts reached through reverse and successor steps get sides; a side once given is not
    // changed.
    getEdgeData(first).side = start;
    queue.add(first);
    while (!queue.isEmpty()) {
      Edge e = queue.poll();
      Side end = getEndSide(e);
      Edge r = getReverse(e);
      if (r != null && getEdgeData(r).side == null) {
        getEdgeData(r).side = end.opposite();
        queue.add(r);
      }
      Edge n = map.successor(e);
      if (getEdgeData(n).side == null) {
        // Angles must be set on the darts reached: n has no side yet, so getAngle cannot derive
        // one. End N with angle 1 gives E; angle 4 turns back.
        getEdgeData(n).side = Side.values()[(end.ordinal() + 6 - getAngle(n)) % 4];
        queue.add(n);
      }
    }
  }

  // ---- the names of the port-shape stages (braid layout): a label is a shape a stage set
  /** The shape of e, null where it has none. */
  public String getLabel(Edge e) {
    String s = getShape(e);
    // A straight dart has no label.
    return s == null || s.isEmpty() ? null : s;
  }

  /** Whether a stage set the shape of e ({@link #assignDirections} does not fix shapes). */
  public boolean isFixed(Edge e) {
    return getEdgeData(e).fixed;
  }

  public void clearLabel(Edge e) {
    setShape(e, "");
    // setShape marks both darts fixed, so fixed is cleared only afterwards.
    getEdgeData(e).fixed = false;
    Edge r = getReverse(e);
    if (r != null) getEdgeData(r).fixed = false;
  }

  /** The side on which e leaves its source: the first symbol of its label, ^ &gt; _ &lt; for N E S W. */
  public Side sideOf(Edge e) {
    String s = getLabel(e);
    int i = s == null ? -1 : "^>_<".indexOf(s.charAt(0));
    return i < 0 ? null : Side.values()[i];
  }

  public boolean isSpecial(Node v) { return isCrossing(v); }

  /** Whether e is the reverse dart of an edge, that is, e enters its source in the graph. */
  public boolean isIncoming(Edge e) { return map.isReversed(e); }

  /** Sets the reverse dart of e to the reverse of its shape again. */
  public void refreshEdge(Edge e) { setShape(e, getShape(e)); }

  /** Sides from the shapes of the map, starting with the side of the orientation at dart first. */
  public void applyOrientation(EdgeMap shapes, Edge first, graphlib.layout.ortho.shape.Direction orientation) {
    assignDirections(shapes, first, orientation.side());
  }

  public void update() { map.update(); }

  /** Ends a stage: no shape stays fixed. */
  public void finish() {
    for (Edge e : graph.getEdgeArray()) getEdgeData(e).fixed = false;
  }

  // ---- the names of the connector optimizer
  public GraphMap R() { return map; }

  /** Gives every dart of the graph a reverse dart (new edges included). */
  public void H() {
    for (Edge e : graph.getEdgeArray()) if (getReverse(e) == null) map.registerEdge(e);
  }

  /** Traces the faces of the map again. */
  public void M() { map.update(); }

  public boolean I(Node v) { return isBendNode(v); }
  public boolean B(Node v) { return isCrossing(v) || map.isCrossing(v); }

  /** Whether e is a reverse dart that the map made. */
  public boolean P(Edge e) { return map.isReversed(e); }

  /**
   * The label of e: the directions it runs in, one symbol each (^ north, &gt; east, _ south,
   * &lt; west), from the side it leaves on through every bend.
   */
  public String D(Edge e) {
    Side d = getSide(e);
    if (d == null) return getShape(e);
    StringBuilder b = new StringBuilder().append(DIRECTIONS.charAt(d.ordinal()));
    for (char c : getShape(e).toCharArray()) {
      // Each '<' steps forward in ^ > _ < order, and any other character steps back. Side N with
      // shape "<>" gives "^>^".
      d = Side.values()[(d.ordinal() + (c == '<' ? 1 : 3)) % 4];
      b.append(DIRECTIONS.charAt(d.ordinal()));
    }
    return b.toString();
  }

  /** Gives e the side and bends of a label (see {@link #D(Edge)}). */
  public void A(Edge e, String label) {
    StringBuilder bends = new StringBuilder();
    for (int i = 1; i < label.length(); i++) {
      // Turns of 1 and 3 become bends; 0 and 2 add none. "^>^" gives "<>".
      int turn = (DIRECTIONS.indexOf(label.charAt(i)) - DIRECTIONS.indexOf(label.charAt(i - 1)) + 4) % 4;
      if (turn == 1) bends.append('<');
      if (turn == 3) bends.append('>');
    }
    // Shape first: setSide reads it to give the reverse dart its side.
    setShape(e, bends.toString());
    // An empty label leaves the side unchanged and makes the dart straight.
    if (label.length() > 0) setSide(e, Side.values()[DIRECTIONS.indexOf(label.charAt(0))]);
  }

  /**
   * Indexed by Side ordinal, so Side must run N, E, S, W.
   */
  private static final String DIRECTIONS = "^>_<";
  public int N(Edge e) { return getAngle(e); }
  public void E(Edge e, int angle) { setAngle(e, angle); }
  public Edge O(Edge e) { return getReverse(e); }
  public void L(Edge e) { refreshEdge(e); }

  /** The side of the reverse of e follows from the side and shape of e again. */
  public void H(Edge e) {
    // Darts without a side are skipped, since turning a null side fails.
    if (getSide(e) != null) setSide(e, getSide(e));
  }

  public Face M(Edge e) { return faceOf(e); }
  /** The label of the reverse dart of a dart with the given label. */
  public static String A(String label) {
    StringBuilder b = new StringBuilder();
    for (int i = label.length() - 1; i >= 0; i--) {
      // Reversed and each direction turned half round: "^>" gives "<_".
      b.append(DIRECTIONS.charAt((DIRECTIONS.indexOf(label.charAt(i)) + 2) % 4));
    }
    return b.toString();
  }
}
