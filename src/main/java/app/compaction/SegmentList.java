package app.compaction;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import graphkit.layout.ortho.shape.ShapeGraph;
import graphkit.layout.ortho.shape.Side;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The segments of one direction of an orthogonal shape and their constraint network.
 * <p>
 * For {@link TimedSolver#SIDE_LEFT} a segment is a maximal vertical chain of nodes (one x
 * coordinate); for {@link TimedSolver#SIDE_RIGHT} a maximal horizontal chain (one y
 * coordinate). Positions grow to the east and to the north (y points up). Members are ordered
 * from south to north or from west to east. Each segment has a
 * node in the network graph; an arc a -&gt; b demands position(b) &gt;= position(a) + length. The
 * arcs from model edges have length 1 and a weight of the number of model edges they stand for
 * (the edge length to minimise); separations added by {@link #connect} have weight 0.
 * </p>
 */
public class SegmentList {
  /**
   * Marks "no path"; every entry is checked against it before adding, so the sum never overflows.
   */
  private static final int NONE = Integer.MIN_VALUE;

  private final ShapeGraph model;
  private final Graph network = new Graph();
  private final List<Segment> segments = new ArrayList<>();
  private final Embedding nodeSegments;
  private final EdgeMap lengths;
  private final EdgeMap weights;
  private int[][] longest;

  public SegmentList(int side, ShapeGraph model) {
    this.model = model;
    Graph g = model.getGraph();
    nodeSegments = g.createNodeMap();
    lengths = network.createEdgeMap();
    weights = network.createEdgeMap();

    // chains run along 'along'; arcs come from the edges pointing to 'across'
    Side along = side == TimedSolver.SIDE_LEFT ? Side.NORTH : Side.EAST;
    Side across = side == TimedSolver.SIDE_LEFT ? Side.EAST : Side.NORTH;

    List<List<Node>> chains = new ArrayList<>();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      // A chain is walked only from its first node (nothing on the opposite side), and nodes
      // already in a chain are skipped.
      if (nodeSegments.get(v) != null || neighbour(v, along.opposite()) != null) continue;
      List<Node> chain = new ArrayList<>();
      for (Node w = v; w != null; w = neighbour(w, along)) {
        chain.add(w);
        // For now this holds the chain index; the loop at the end of the constructor swaps it for
        // the Segment.
        nodeSegments.set(w, Integer.valueOf(chains.size()));
      }
      chains.add(chain);
    }

    Node[] nodes = new Node[chains.size()];
    for (int i = 0; i < nodes.length; i++) nodes[i] = network.createNode();

    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Side s = model.getSide(e);
      Node a, b;
      // Edges pointing across run from source to target; edges pointing the opposite way are read
      // backwards, unless the model has a reverse for them.
      if (s == across) {
        a = e.source();
        b = e.target();
      } else if (s == across.opposite() && model.getReverse(e) == null) {
        a = e.target();
        b = e.source();
      } else {
        continue;
      }
      Node na = nodes[nodeSegments.getInt(a)];
      Node nb = nodes[nodeSegments.getInt(b)];
      Edge arc = na.edgeTo(nb);
      // edgeTo can return an arc in either direction, so only an arc from na to nb is reused;
      // parallel model edges share one arc and add to its weight.
      if (arc == null || arc.source() != na) {
        arc = network.createEdge(na, nb);
        lengths.setDouble(arc, 1);
      }
      weights.setInt(arc, weights.getInt(arc) + 1);
    }

    for (int i = 0; i < nodes.length; i++) {
      // No incoming arc gives SOURCE (also for an isolated segment), no outgoing arc gives SINK,
      // anything else kind 2.
      short kind = nodes[i].inDegree() == 0 ? Segment.SOURCE
          : nodes[i].outDegree() == 0 ? Segment.SINK : (short) 2;
      Segment seg = new Segment(nodes[i], i, kind);
      for (Node w : chains.get(i)) seg.addMember(w);
      seg.setInDegree(nodes[i].inDegree());
      seg.setOutDegree(nodes[i].outDegree());
      segments.add(seg);
    }
    // From here on, model nodes map to Segment objects, which getSegment casts to.
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      nodeSegments.set(nc.node(), segments.get(nodeSegments.getInt(nc.node())));
    }
  }

  /** The node next to v in direction d, or null. */
  private Node neighbour(Node v, Side d) {
    for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (e.source() == v && model.getSide(e) == d) return e.target();
      if (e.target() == v && model.getSide(e) == d.opposite()) return e.source();
    }
    return null;
  }

  public int size() {
    return segments.size();
  }

  public Iterator iterator() {
    return segments.iterator();
  }

  /** The segment of a network node, or of a node of the model. */
  public Segment getSegment(Node n) {
    // Segments were added in the order of their network nodes, so the node index selects the
    // segment.
    if (n.getGraph() == network) return segments.get(n.index());
    return (Segment) nodeSegments.get(n);
  }

  public Segment segment(Node n) {
    return getSegment(n);
  }

  /** The segment that holds the model edge e (e runs along it). */
  public Segment segment(Edge e) {
    // e runs along the segment, so its source and target share it.
    return getSegment(e.source());
  }

  /** The constraint network: one node per segment (in index order). */
  public Graph getGraph() {
    return network;
  }

  /** The minimum length of a network arc. */
  public double getWeight(Edge arc) {
    return lengths.getDouble(arc);
  }

  /** The number of model edges the network arc stands for. */
  public int getFlow(Edge arc) {
    return weights.getInt(arc);
  }

  /** The segment tied to s by a fixed extent; nodes of a shape graph are points, so none is. */
  public Link getLink(Segment s) {
    return null;
  }

  /** Separates two segments: b lies at least one unit after a. */
  public void connect(Segment a, Segment b) {
    connect(a, b, 1);
  }

  /** Separates two segments: b lies at least length units after a. */
  public void connect(Segment a, Segment b, int length) {
    Edge arc = a.getNode().edgeTo(b.getNode());
    // Degrees change only when a new arc is made; an existing arc just keeps the larger length.
    if (arc == null || arc.source() != a.getNode()) {
      arc = network.createEdge(a.getNode(), b.getNode());
      a.setOutDegree(a.getOutDegree() + 1);
      b.setInDegree(b.getInDegree() + 1);
    }
    lengths.setDouble(arc, Math.max(lengths.getDouble(arc), length));
    // Keeps the table current without recomputing: any i that reaches a now reaches j through b.
    // Example: i to a is 2, length 1, b to j is 3, so i to j becomes at least 6.
    if (longest != null) {
      int ai = a.getIndex(), bi = b.getIndex();
      for (int i = 0; i < longest.length; i++) {
        if (longest[i][ai] == NONE) continue;
        for (int j = 0; j < longest.length; j++) {
          if (longest[bi][j] != NONE) {
            longest[i][j] = Math.max(longest[i][j], longest[i][ai] + length + longest[bi][j]);
          }
        }
      }
    }
  }

  /** True where a path of arcs leads from a to b (a segment reaches itself). */
  public boolean hasPath(Segment a, Segment b) {
    // The table answers once computed; otherwise a depth-first search runs, marking nodes when
    // pushed so each is pushed once.
    if (longest != null) return longest[a.getIndex()][b.getIndex()] != NONE;
    boolean[] seen = new boolean[segments.size()];
    List<Node> stack = new ArrayList<>();
    stack.add(a.getNode());
    seen[a.getIndex()] = true;
    while (!stack.isEmpty()) {
      Node v = stack.remove(stack.size() - 1);
      if (v == b.getNode()) return true;
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        Node w = ec.edge().target();
        if (!seen[w.index()]) {
          seen[w.index()] = true;
          stack.add(w);
        }
      }
    }
    return false;
  }

  /**
   * Computes the longest path between every pair of segments; {@link #connect} keeps it up to
   * date afterwards. Throws an IllegalStateException where the constraints form a cycle.
   */
  public void computeLongestPaths() {
    int n = segments.size();
    longest = new int[n][n];
    // Nodes on a cycle never reach in-degree 0, so they are missing from the order.
    List<Node> order = topologicalOrder();
    if (order.size() < n) {
      throw new IllegalStateException("the constraints of the segments form a cycle");
    }
    // One pass per start segment; relaxing in topological order gives longest paths in O(n·(n+m)).
    for (int i = 0; i < n; i++) {
      int[] d = longest[i];
      java.util.Arrays.fill(d, NONE);
      d[i] = 0;
      for (Node v : order) {
        if (d[v.index()] == NONE) continue;
        for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
          Edge arc = ec.edge();
          int w = arc.target().index();
          d[w] = Math.max(d[w], d[v.index()] + (int) getWeight(arc));
        }
      }
    }
  }

  /** The longest path from a to b after {@link #computeLongestPaths()}; -1 where there is none. */
  public int getLongestPath(Segment a, Segment b) {
    // computeLongestPaths must run first; before it, or after dispose, longest is null and this
    // throws a NullPointerException.
    int d = longest[a.getIndex()][b.getIndex()];
    return d == NONE ? -1 : d;
  }

  private List<Node> topologicalOrder() {
    // In-degrees are counted in a copy, so the network stays unchanged.
    int[] in = new int[segments.size()];
    List<Node> order = new ArrayList<>();
    for (NodeCursor nc = network.nodes(); nc.ok(); nc.next()) {
      in[nc.node().index()] = nc.node().inDegree();
      if (nc.node().inDegree() == 0) order.add(nc.node());
    }
    for (int k = 0; k < order.size(); k++) {
      for (EdgeCursor ec = order.get(k).outEdges(); ec.ok(); ec.next()) {
        Node w = ec.edge().target();
        if (--in[w.index()] == 0) order.add(w);
      }
    }
    return order;
  }

  public void dispose() {
    model.getGraph().disposeNodeMap(nodeSegments);
    network.disposeEdgeMap(lengths);
    network.disposeEdgeMap(weights);
    // Without the table, hasPath falls back to the search.
    longest = null;
  }

  public String toString() {
    return segments.toString();
  }
}
