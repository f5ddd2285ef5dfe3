package graph.layout.common;

import app.layout.orthogonal.GraphMap;
import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import graph.layout.hierarchy.NodeOrderer;
import graph.layout.hierarchy.ResidualGraph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the layouts that rank the nodes of a planar map (rank 1 on top) and orient and order
 * its edges by the ranks. It also serves the augmentation context of the planar embedder.
 */
public abstract class LayoutBase {
  protected Graph graph;
  protected GraphMap graphMap;
  protected NodeOrderer orderer;
  protected ArcCosts edgeCost;
  protected boolean laidOut;
  protected EdgeSet layoutEdges;
  protected Edge firstEdge;
  protected Node firstNode;
  protected Node sourceNode;
  protected Node sinkNode;
  private ResidualGraph orientation;
  protected final RankSorter outSorter = new RankSorter(false);
  protected final RankSorter inSorter = new RankSorter(true);
  protected final EdgeOrder edgeOrder = new EdgeOrder();
  private int gap = 1;
  private boolean randomized = false;
  private int maxIterations = 1;

  public int getGap() { return gap; }
  public void setGap(int gap) { this.gap = gap; }

  /** With randomization, ties of the node order are broken at random and the best of several orders is kept. */
  public void setRandomized(boolean randomized) { this.randomized = randomized; }

  /** The number of random orders tried. */
  public void setMaxIterations(int maxIterations) { this.maxIterations = maxIterations; }

  /**
   * Ranks the nodes: ranks (by node index) receives each node's 1-based place in the order of
   * the orderer, the cheapest order by the back-edge cost of changeSource if several are tried.
   * The first ranked node is the source, the last the sink (where every edge ends: its darts
   * all have direction 1). Returns the ranking.
   */
  protected NodeList compute(int[] ranks, ChangeSource changeSource) {
    NodeList best = null;
    int bestCost = Integer.MAX_VALUE;
    int[] r = new int[ranks.length];
    // Without randomization there is one try. With it there is at least one, even if maxIterations
    // is below 1.
    int tries = randomized ? Math.max(1, maxIterations) : 1;
    for (int i = 0; i < tries; i++) {
      // The try index is the seed, so a run repeats the same sequence of orders.
      orderer.setSortEnabled(randomized, i);
      NodeList order = new NodeList();
      orderer.orderNodes(order);
      int k = 1;
      // Places are 1-based: the first node of the order gets rank 1.
      for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) r[nc.node().index()] = k++;
      int cost = changeSource.cost(r);
      // Only a strictly lower cost wins, so among equal costs the earliest order is kept. r is
      // reused and is copied into ranks only on improvement.
      if (cost < bestCost) {
        bestCost = cost;
        best = order;
        System.arraycopy(r, 0, ranks, 0, r.length);
      }
    }
    // The source also becomes firstNode, and firstEdge is reset to null.
    firstNode = sourceNode = best.firstNode();
    sinkNode = best.lastNode();
    firstEdge = null;
    return best;
  }

  /** For consecutive nodes v, w of the ranking joined by an edge: forwardMap[w] = backwardMap[v] = its dart from w up to v. */
  protected void mapEdges(Embedding forwardMap, Embedding backwardMap, NodeList ranking) {
    Node v = null;
    for (NodeCursor nc = ranking.nodes(); nc.ok(); nc.next()) {
      Node w = nc.node();
      // The first node has no predecessor. A pair not joined by an edge leaves both map entries as
      // they were.
      Edge e = v == null ? null : w.getEdgeTo(v);
      if (e != null) {
        forwardMap.set(w, e);
        backwardMap.set(v, e);
      }
      v = w;
    }
  }

  /** Collects the edges by their source: byNode[v] is the EdgeSet of the given edges leaving v. */
  protected void mapEdgesByNode(EdgeSet edges, Embedding byNode) {
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      Node v = ec.edge().source();
      // The first edge of a source node creates its set; later edges are added to it.
      EdgeSet set = (EdgeSet) byNode.get(v);
      if (set == null) {
        set = new EdgeSet();
        byNode.set(v, set);
      }
      set.add(ec.edge());
    }
  }

  public abstract void runLayout(GraphMap graphMap);

  public void onFinished() {
  }

  protected abstract void flipEdgeStates();

  protected abstract void orientEdges(EdgeSet sources, EdgeSet sinks, Embedding forwardMap,
      Embedding backwardMap, int[] ranks);

  public abstract EdgeSet getUpwardEdges();
  public abstract EdgeCursor getSourceEdges();
  public abstract Node getSourceNode();
  public abstract Node getSinkNode();
  public abstract void setEdgeState(ResidualGraph state);
  public abstract void setEdgeSelector(EdgeMap selector);

  // ---- the augmentation context of the planar embedder

  /**
   * Lays out the map; afterwards {@link #getReversedEdges()} holds the back edges. The outer face
   * (chosen at the source) is then kept by the sink's dart on it, which also becomes the sink's
   * first outgoing dart: the route finder takes the outer face from that dart after a reroute.
   */
  public void prepare(GraphMap context) {
    // setOrientation must have been called before this, since the loop writes to that orientation.
    // The loop reads sinkNode as the layout left it.
    runLayout(context);
    for (EdgeCursor ec = context.getOuterFace().edges(); ec.ok(); ec.next()) {
      if (ec.edge().source() == sinkNode) {
        // Every outer-face edge leaving the sink goes through both steps, not just the first one
        // found.
        orientation.setFirstOutgoing(sinkNode, ec.edge());
        context.add(context.indexOf(ec.edge()));
      }
    }
  }
  public EdgeSet getReversedEdges() { return layoutEdges; }
  public EdgeSet getEdges() { return getUpwardEdges(); }
  public EdgeCursor edgeIterator() { return getSourceEdges(); }
  public void setOrientation(ResidualGraph orientation) {
    // The orientation is kept here for prepare and passed on to the subclass through setEdgeState.
    this.orientation = orientation;
    setEdgeState(orientation);
  }
  public void setEdgeMarks(EdgeMap edgeMarks) { setEdgeSelector(edgeMarks); }
  public Node getSource() { return getSourceNode(); }
  public Node getSink() { return getSinkNode(); }

  /**
   * Orders the up edges (to a smaller rank) or the down edges at a node as they follow each other
   * in its rotation, from the first of their run on; {@link #add} sets the node.
   */
  protected static class RankSorter implements Comparator<Object> {
    private final boolean down;
    private final Map<Edge, Integer> place = new HashMap<>();
    private int[] ranks;

    RankSorter(boolean down) { this.down = down; }

    /**
     * This must be called before add, which reads these ranks.
     */
    public void sort(int[] ranks) { this.ranks = ranks; }

    public void add(Node v) {
      List<Edge> rotation = new ArrayList<>();
      for (Edge d = v.firstOutEdge(); d != null; d = d.nextOutEdge()) rotation.add(d);
      int n = rotation.size(), start = 0;
      for (int i = 0; i < n; i++) {
        // start becomes the last run start: a member edge whose predecessor in the rotation is not
        // a member. If all edges or none are members, start stays 0. Example: rotation a,b,c,d
        // with members b,c gives start 1 and places b0, c1, d2, a3.
        if (member(v, rotation.get(i)) && !member(v, rotation.get((i + n - 1) % n))) start = i;
      }
      place.clear();
      for (int i = 0; i < n; i++) place.put(rotation.get((start + i) % n), i);
    }

    public int compare(Object a, Object b) {
      // Both edges must be out-edges of the node last passed to add. Any other edge has no place,
      // and unboxing its null place throws.
      return place.get(a) - place.get(b);
    }

    private boolean member(Node v, Edge d) {
      int r = ranks[d.target().index()] - ranks[v.index()];
      // Up edges go to a smaller rank, down edges to a larger one. Equal ranks belong to neither
      // run.
      return down ? r > 0 : r < 0;
    }
  }

  /**
   * The rotation of a node as a comparator of its out-edges: {@link #apply} takes the edges
   * into the node in their order (an edge given twice takes its later place), the out-edges
   * follow the order of their reverses.
   */
  protected class EdgeOrder implements Comparator<Object> {
    private final Map<Edge, Integer> place = new HashMap<>();

    public void apply(EdgeSet inEdges) {
      place.clear();
      int i = 0;
      for (EdgeCursor ec = inEdges.edges(); ec.ok(); ec.next()) {
        Edge r = graphMap.getReverse(ec.edge());
        // Edges without a reverse get no place and use up no number, so the numbering has no gaps.
        if (r != null) place.put(r, i++);
      }
    }

    public int compare(Object a, Object b) {
      // compareTo is used instead of subtraction because a difference with MAX_VALUE would
      // overflow. Unplaced edges sort after placed ones and tie with each other.
      return place.getOrDefault(a, Integer.MAX_VALUE).compareTo(place.getOrDefault(b, Integer.MAX_VALUE));
    }
  }
}
