package graph.base;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A node of a {@link Graph}: keeps its out-edges and in-edges as linked lists, and a dense
 * index. The other names of a member are synonyms that the callers use.
 */
public class Node {
  Graph graph;
  /**
   * slot picks the entry of this node in an ItemMap.
   */
  int index;
  int slot;
  /**
   * The edge lists and the degree counters are kept in step by the link and unlink methods;
   * edgeArray and the cursors size their arrays from the counters.
   */
  Edge firstOut, lastOut, firstIn, lastIn;
  int outDegree, inDegree;

  public Node(Graph graph) {
    // graph, index and slot are not assigned in this constructor.
    graph.register(this);
  }

  /** This node where it belongs to g, else null; subclasses that know their counterpart in another graph override it. */
  public Node resolveFor(Graph g) {
    return g == graph ? this : null;
  }

  public int index() { return index; }
  public int b() { return index; }
  public int Z() { return inDegree(); }
  public int getIndex() { return index; }

  public int degree() { return inDegree + outDegree; }
  public int inDegree() { return inDegree; }
  public int outDegree() { return outDegree; }

  /** The supply and demand of the node in a flow network; a plain node has neither. */
  public int getSupply() { return 0; }
  public int getDemand() { return 0; }

  public Graph getGraph() { return graph; }
  public Graph graph() { return graph; }
  public Graph owner() { return graph; }
  public Graph T() { return graph; }

  public Edge firstOutEdge() { return firstOut; }
  public Edge firstInEdge() { return firstIn; }
  public Edge lastOutEdge() { return lastOut; }
  public Edge lastInEdge() { return lastIn; }
  /** The edge from the parent where edges lead from parents to children. */
  public Edge parentEdge() { return firstIn; }
  // the layered orderer's port lists: left edges leave the node (out), right edges enter it (in)
  public Edge firstLeftEdge() { return firstOut; }
  public Edge lastLeftEdge() { return lastOut; }
  public int leftEdgeCount() { return outDegree; }
  public Edge firstRightEdge() { return firstIn; }
  public Edge lastRightEdge() { return lastIn; }
  public int rightEdgeCount() { return inDegree; }
  @SuppressWarnings("rawtypes")
  public void setLeftComparator(Comparator c) { sortInEdges(c); }
  @SuppressWarnings("rawtypes")
  public void setRightComparator(Comparator c) { sortOutEdges(c); }
  public Edge incomingEdge() { return firstIn; }

  /** All incident edges: the out-edges, then the in-edges. */
  public Edge[] edgeArray() {
    // Sized by degree(): a counter out of step with its list overflows the array or leaves nulls.
    Edge[] a = new Edge[degree()];
    int i = 0;
    for (Edge e = firstOut; e != null; e = e.nextOut) a[i++] = e;
    for (Edge e = firstIn; e != null; e = e.nextIn) a[i++] = e;
    return a;
  }

  /**
   * The cursor walks a copy; edges added or removed later are not seen.
   */
  public EdgeCursor edges() { return new EdgeArrayCursor(edgeArray()); }
  public EdgeCursor adjacentEdges() { return edges(); }
  public EdgeCursor allEdges() { return edges(); }
  public EdgeCursor U() { return edges(); }
  public EdgeCursor S() { return outEdges(); }
  public EdgeCursor X() { return inEdges(); }
  public Edge W() { return firstOut; }
  public Edge a() { return firstIn; }
  public Edge F(Node v) { return edgeTo(v); }
  @SuppressWarnings("rawtypes")
  public void A(Comparator comp) { sortOutEdges(comp); }
  public NodeCursor V() { return neighbors(); }
  public int Y() { return degree(); }

  public EdgeCursor outEdges() {
    Edge[] a = new Edge[outDegree];
    int i = 0;
    for (Edge e = firstOut; e != null; e = e.nextOut) a[i++] = e;
    return new EdgeArrayCursor(a);
  }

  public EdgeCursor inEdges() {
    Edge[] a = new Edge[inDegree];
    int i = 0;
    for (Edge e = firstIn; e != null; e = e.nextIn) a[i++] = e;
    return new EdgeArrayCursor(a);
  }

  /** All incident edges in cyclic order, starting at edge start. */
  public EdgeCursor edgesFrom(Edge start) {
    Edge[] a = edgeArray();
    int k = 0;
    while (k < a.length && a[k] != start) k++;
    // A start that is not incident, or null, starts at the first out-edge; for [e0, e1, e2] and
    // start e1 the order is e1, e2, e0.
    if (k == a.length) k = 0;
    Edge[] r = new Edge[a.length];
    // With no edges the loop does not run, so the modulo by zero is never reached.
    for (int i = 0; i < a.length; i++) r[i] = a[(k + i) % a.length];
    return new EdgeArrayCursor(r);
  }

  /** The out-edges in cyclic order, starting at out-edge start. */
  public EdgeCursor outEdgesFrom(Edge start) {
    Edge[] a = new Edge[outDegree];
    int i = 0, k = 0;
    for (Edge e = firstOut; e != null; e = e.nextOut) {
      // k stays 0 where start is not an out-edge.
      if (e == start) k = i;
      a[i++] = e;
    }
    Edge[] r = new Edge[a.length];
    for (i = 0; i < a.length; i++) r[i] = a[(k + i) % a.length];
    return new EdgeArrayCursor(r);
  }

  /** The opposite ends of the incident edges (a node once per edge). */
  public NodeCursor neighbors() {
    Edge[] a = edgeArray();
    Node[] r = new Node[a.length];
    for (int i = 0; i < a.length; i++) r[i] = a[i].opposite(this);
    return new NodeArrayCursor(r);
  }

  public NodeCursor successors() {
    List<Node> r = new ArrayList<>();
    // Parallel edges list their target once per edge.
    for (Edge e = firstOut; e != null; e = e.nextOut) r.add(e.target);
    return new NodeArrayCursor(r.toArray());
  }

  public NodeCursor children() { return successors(); }
  public NodeCursor parents() { return predecessors(); }
  public NodeCursor parentCursor() { return predecessors(); }

  public NodeCursor predecessors() {
    List<Node> r = new ArrayList<>();
    for (Edge e = firstIn; e != null; e = e.nextIn) r.add(e.source);
    return new NodeArrayCursor(r.toArray());
  }

  /** An edge from this node to v, or from v to this node; null where there is none. */
  public Edge edgeTo(Node v) {
    // Out-edges are searched first, so where edges run both ways the one leaving this node is
    // returned.
    for (Edge e = firstOut; e != null; e = e.nextOut) if (e.target == v) return e;
    for (Edge e = firstIn; e != null; e = e.nextIn) if (e.source == v) return e;
    return null;
  }
  public Edge getEdgeTo(Node v) { return edgeTo(v); }
  public Edge getEdge(Node v) { return edgeTo(v); }

  /** Sorts the in-edges and the out-edges; a null comparator leaves that list as it is. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void sortEdges(Comparator inComp, Comparator outComp) {
    if (inComp != null) sortInEdges(inComp);
    if (outComp != null) sortOutEdges(outComp);
  }

  @SuppressWarnings("rawtypes")
  public void sortEdges(Comparator comp) {
    sortEdges(comp, comp);
  }

  /** Puts the out-edges (the rotation of an embedded node) in the given order. */
  @SuppressWarnings("rawtypes")
  public void setEdgeOrder(Comparator order) { sortOutEdges(order); }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public void sortOutEdges(Comparator comp) {
    Edge[] a = new Edge[outDegree];
    int i = 0;
    for (Edge e = firstOut; e != null; e = e.nextOut) a[i++] = e;
    // Arrays.sort is stable for objects, so edges that compare equal keep their order; the list is
    // then rebuilt from the array and the degree stays.
    java.util.Arrays.sort(a, comp);
    firstOut = lastOut = null;
    for (Edge e : a) {
      e.prevOut = lastOut;
      e.nextOut = null;
      if (lastOut == null) firstOut = e; else lastOut.nextOut = e;
      lastOut = e;
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public void sortInEdges(Comparator comp) {
    Edge[] a = new Edge[inDegree];
    int i = 0;
    for (Edge e = firstIn; e != null; e = e.nextIn) a[i++] = e;
    java.util.Arrays.sort(a, comp);
    firstIn = lastIn = null;
    for (Edge e : a) {
      e.prevIn = lastIn;
      e.nextIn = null;
      if (lastIn == null) firstIn = e; else lastIn.nextIn = e;
      lastIn = e;
    }
  }

  // ---- list links, kept by the graph
  void linkOut(Edge e, Edge ref, boolean before) {
    if (ref == null) {
      e.prevOut = lastOut;
      e.nextOut = null;
      if (lastOut == null) firstOut = e; else lastOut.nextOut = e;
      lastOut = e;
    } else if (before) {
      e.nextOut = ref;
      e.prevOut = ref.prevOut;
      if (ref.prevOut == null) firstOut = e; else ref.prevOut.nextOut = e;
      ref.prevOut = e;
    } else {
      e.prevOut = ref;
      e.nextOut = ref.nextOut;
      if (ref.nextOut == null) lastOut = e; else ref.nextOut.prevOut = e;
      ref.nextOut = e;
    }
    outDegree++;
  }

  /**
   * As linkOut, for the in-list.
   */
  void linkIn(Edge e, Edge ref, boolean before) {
    if (ref == null) {
      e.prevIn = lastIn;
      e.nextIn = null;
      if (lastIn == null) firstIn = e; else lastIn.nextIn = e;
      lastIn = e;
    } else if (before) {
      e.nextIn = ref;
      e.prevIn = ref.prevIn;
      if (ref.prevIn == null) firstIn = e; else ref.prevIn.nextIn = e;
      ref.prevIn = e;
    } else {
      e.prevIn = ref;
      e.nextIn = ref.nextIn;
      if (ref.nextIn == null) lastIn = e; else ref.nextIn.prevIn = e;
      ref.nextIn = e;
    }
    inDegree++;
  }

  void unlinkOut(Edge e) {
    if (e.prevOut == null) firstOut = e.nextOut; else e.prevOut.nextOut = e.nextOut;
    if (e.nextOut == null) lastOut = e.prevOut; else e.nextOut.prevOut = e.prevOut;
    // The links of e are cleared, unlike in ItemList.removeCell, so a walk cannot go on from a
    // removed edge.
    e.prevOut = e.nextOut = null;
    outDegree--;
  }

  void unlinkIn(Edge e) {
    if (e.prevIn == null) firstIn = e.nextIn; else e.prevIn.nextIn = e.nextIn;
    if (e.nextIn == null) lastIn = e.prevIn; else e.nextIn.prevIn = e.prevIn;
    e.prevIn = e.nextIn = null;
    inDegree--;
  }

  public String toString() {
    return "node " + index;
  }
}
