package app.layout.orthogonal;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeSet;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A planar map: an embedded graph with its faces. Every edge is a dart that has a reverse dart
 * (created by the map where missing); the out-list of a node, read cyclically, is its rotation.
 * The dart that follows dart e on its face is the cyclic successor of reverse(e) in the
 * out-list of e's target, so a face takes the corner between a dart and the one before it. The other names of a member are synonyms that the callers use.
 */
public class GraphMap {
  private final Graph graph;
  /**
   * Holds both directions, so reverse(reverse(e)) is e.
   */
  private final Map<Edge, Edge> reverse = new HashMap<>();
  /**
   * Only darts the map made; an edge paired by setReverse is not counted reversed.
   */
  private final Set<Edge> created = new HashSet<>();
  private final List<Node> addedNodes = new ArrayList<>();
  private final List<Edge> addedEdges = new ArrayList<>();
  private final List<Face> faces = new ArrayList<>();
  private final Map<Edge, Face> faceOfDart = new HashMap<>();
  private final List<FaceMap> faceMaps = new ArrayList<>();
  private final List<FlowStateListener> listeners = new ArrayList<>();
  /**
   * The outer face is held through outerDart too, since update makes new Face objects.
   */
  private Face outerFace;
  private Edge outerDart;
  /**
   * Ids only grow; a retraced face that is not reused gets a new one.
   */
  private int faceIds;

  /** Builds the map of g: gives every edge a reverse dart and traces the faces. */
  public GraphMap(Graph g) {
    this.graph = g;
    // getEdgeArray is read once, so the reverse darts added here are not visited.
    for (Edge e : g.getEdgeArray()) {
      registerEdge(e);
    }
    update();
  }

  public Graph getGraph() { return graph; }
  public Graph graph() { return graph; }

  // ---- darts

  /** Gives e a reverse dart unless it has one; returns the reverse. */
  public Edge registerEdge(Edge e) {
    Edge r = reverse.get(e);
    if (r == null) {
      // The reverse is a new graph edge from e's target to e's source.
      r = graph.createEdge(e.target(), e.source());
      reverse.put(e, r);
      reverse.put(r, e);
      created.add(r);
    }
    return r;
  }
  public Edge createReverseEdge(Edge e) { return registerEdge(e); }
  public Edge prepareEdge(Edge e) { return registerEdge(e); }
  public Edge markReversed(Edge e) { return registerEdge(e); }

  /** Pairs two opposite edges as reverse darts of each other. */
  public void setReverse(Edge e, Edge r) {
    reverse.put(e, r);
    reverse.put(r, e);
  }

  public Edge getReverse(Edge e) { return reverse.get(e); }
  public Edge opposite(Edge e) { return getReverse(e); }
  public Edge getMirrorEdge(Edge e) { return getReverse(e); }
  public Edge getMirror(Edge e) { return getReverse(e); }
  public Edge reverseOf(Edge e) { return getReverse(e); }
  public Edge twin(Edge e) { return getReverse(e); }
  public Edge reversed(Edge e) { return getReverse(e); }

  /** Whether e is a reverse dart that the map created. */
  public boolean isReversed(Edge e) { return created.contains(e); }
  public boolean isForward(Edge e) { return !isReversed(e); }

  /** The other darts from e's source to e's target. */
  public EdgeCursor parallelEdgesOf(Edge e) {
    EdgeSet r = new EdgeSet();
    // Only darts in e's direction; e's reverse runs the other way and is left out.
    for (Edge d = e.source().firstOutEdge(); d != null; d = d.nextOutEdge()) {
      if (d != e && d.target() == e.target()) r.add(d);
    }
    return r.edges();
  }
  public EdgeCursor getEdgesOf(Edge e) { return parallelEdgesOf(e); }

  /** The out-darts of e's source in rotation order, starting at e. */
  public EdgeCursor edgesAround(Edge e) {
    List<Edge> r = new ArrayList<>();
    Edge d = e;
    do {
      r.add(d);
      d = cyclicNextOut(d);
    } while (d != e);
    return new EdgeSet(r).edges();
  }

  /** The dart that follows e on its face. */
  public Edge successor(Edge e) {
    // Out-list [a, b, c] at e's target: reverse(e) = b gives c, reverse(e) = c wraps to a.
    return cyclicNextOut(reverse.get(e));
  }

  private static Edge cyclicNextOut(Edge e) {
    Edge n = e.nextOutEdge();
    return n != null ? n : e.source().firstOutEdge();
  }


  // ---- faces

  /**
   * Traces all faces again from the rotations. A face whose darts did not change stays the
   * same object (face maps keep their values); the outer face keeps one of its darts.
   */
  public void update() {
    // The old face of each dart, kept to match new faces to old objects.
    Map<Edge, Face> old = new HashMap<>(faceOfDart);
    faces.clear();
    faceOfDart.clear();
    for (Edge e : graph.getEdgeArray()) {
      // A dart whose reverse is not in the graph starts no face.
      if (!faceOfDart.containsKey(e) && graph.contains(reverse.get(e))) {
        Face f = trace(e);
        Face before = old.get(e);
        // Same size and every dart was in before: the old object, with its id and face map values,
        // is kept.
        if (before != null && before.darts.size() == f.darts.size() && sameFace(old, f, before)) {
          before.darts.clear();
          before.darts.addAll(f.darts);
          for (Edge d : f.darts) faceOfDart.put(d, before);
          // trace appended f last; before takes its place.
          faces.set(faces.size() - 1, before);
        }
      }
    }
    // Null when there is no outer dart or the dart has no face now.
    outerFace = outerDart != null ? faceOfDart.get(outerDart) : null;
  }

  private static boolean sameFace(Map<Edge, Face> old, Face f, Face before) {
    for (Edge d : f.darts) {
      if (old.get(d) != before) return false;
    }
    return true;
  }
  public void updateFaces() { update(); }
  public void refresh() { update(); }
  public void rebuildFaces() { update(); }

  private Face trace(Edge start) {
    Face f = new Face(faceIds++);
    Edge d = start;
    do {
      f.darts.add(d);
      faceOfDart.put(d, f);
      d = successor(d);
    } while (d != start && !faceOfDart.containsKey(d));
    faces.add(f);
    return f;
  }

  public ComponentCursor faces() { return new ComponentCursor(faces); }
  /** A cursor over the given faces of this map. */
  public ComponentCursor cursorOf(List<Face> some) { return new ComponentCursor(some); }
  public int faceCount() { return faces.size(); }

  public Face faceOf(Edge e) { return faceOfDart.get(e); }
  public Face getFace(Edge e) { return faceOf(e); }

  /** The index of a dart, by which {@link #add(int)} finds it. */
  public int indexOf(Edge e) { return e.index(); }

  /** Makes the face of the dart with the given index the outer face, kept by that dart. */
  public void add(int dartIndex) {
    // No dart with that index leaves the outer face as it is.
    for (Edge e : graph.getEdgeArray()) {
      if (e.index() == dartIndex) {
        outerDart = e;
        setOuterFace(faceOf(e));
      }
    }
  }

  public Face getOuterFace() { return outerFace; }
  public boolean hasOuterFace() { return outerFace != null; }

  public void setOuterFace(Face f) {
    outerFace = f;
    // The old dart is kept while it still bounds f; otherwise f's first dart, or null for a null
    // or empty face.
    if (f == null || !f.darts.contains(outerDart)) outerDart = f == null || f.darts.isEmpty() ? null : f.darts.get(0);
  }

  /**
   * Embeds the new edge, which must have a reverse dart, into face f: at the end that is the
   * target of e1 its dart comes right after reverse(e1) in the rotation, at the end that is
   * the target of e2 right after reverse(e2), so that it follows e1 and e2 on their faces. Returns the two faces f is split into, the face of newEdge
   * first.
   */
  public Face[] splitFace(Face f, Edge newEdge, Edge e1, Edge e2) {
    Edge r = reverse.get(newEdge);
    // Whichever dart leaves e1's target goes after reverse(e1); the other after reverse(e2).
    place(newEdge.source() == e1.target() ? newEdge : r, reverse.get(e1));
    place(newEdge.source() == e1.target() ? r : newEdge, reverse.get(e2));
    boolean wasOuter = f == outerFace;
    faces.remove(f);
    // The old face's darts are freed so trace walks them into the two new faces.
    for (Edge d : f.darts) faceOfDart.remove(d);
    Face[] split = {trace(newEdge), trace(r)};
    // the outer face goes on with the part that keeps its dart
    if (wasOuter) setOuterFace(outerDart != null && graph.contains(outerDart) ? faceOf(outerDart) : split[0]);
    // Over a copy, so a listener may add or remove listeners.
    for (FlowStateListener l : new ArrayList<>(listeners)) {
      l.onEdgeAdded(newEdge, new Face[] {f}, split);
    }
    return split;
  }

  /** Puts dart d right after dart ref in the rotation of their common source. */
  private void place(Edge d, Edge ref) {
    graph.moveOutEdge(d, ref, Graph.AFTER);
  }

  // ---- checks

  /**
   * Whether the map is a planar embedding: every dart has a reverse and every connected part
   * with edges satisfies Euler's formula (nodes - edges + faces = 2).
   */
  public boolean isPlanar() {
    for (Edge e : graph.getEdgeArray()) {
      // Every dart needs its reverse in the graph.
      if (!reverse.containsKey(e) || !graph.contains(reverse.get(e))) return false;
    }
    Map<Node, Integer> comp = new HashMap<>();
    int count = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (comp.containsKey(v)) continue;
      List<Node> stack = new ArrayList<>();
      stack.add(v);
      comp.put(v, count);
      while (!stack.isEmpty()) {
        Node u = stack.remove(stack.size() - 1);
        // Over in- and out-edges, so components ignore direction.
        for (EdgeCursor ec = u.edges(); ec.ok(); ec.next()) {
          Node w = ec.edge().opposite(u);
          if (!comp.containsKey(w)) {
            comp.put(w, count);
            stack.add(w);
          }
        }
      }
      count++;
    }
    int[] euler = new int[count];
    boolean[] hasEdges = new boolean[count];
    // Starts at the component's node count.
    for (Map.Entry<Node, Integer> en : comp.entrySet()) euler[en.getValue()]++;
    for (Edge e : graph.getEdgeArray()) {
      int c = comp.get(e.source());
      hasEdges[c] = true;
      // Forward darts only, so each edge counts once. A triangle: 3 - 3 + 2 faces = 2.
      if (!isReversed(e)) euler[c]--;
    }
    // Retraces the faces first, so the count is current; isPlanar changes faces.
    update();
    // A face counts to the component of its first dart's source.
    for (Face f : faces) euler[comp.get(f.darts.get(0).source())]++;
    for (int c = 0; c < count; c++) {
      // A lone node has no edges and is not checked; it would give 1.
      if (hasEdges[c] && euler[c] != 2) return false;
    }
    return true;
  }

  /** Throws an IllegalStateException if the map is no planar embedding. */
  public void validate() {
    if (!isPlanar()) throw new IllegalStateException("not a planar embedding: " + this);
  }

  // ---- face maps

  public FaceMap createFaceMap() {
    FaceMap m = new FaceMap();
    faceMaps.add(m);
    return m;
  }

  public void disposeFaceMap(FaceMap m) {
    if (m == null) return;
    // Cleared before leaving the list, so a holder of m then reads nothing.
    m.clear();
    faceMaps.remove(m);
  }
  public void destroyFaceMap(FaceMap m) { disposeFaceMap(m); }

  // ---- listeners

  public void addFlowStateListener(FlowStateListener l) { listeners.add(l); }
  public void addListener(FlowStateListener l) { addFlowStateListener(l); }
  public void removeFlowStateListener(FlowStateListener l) { listeners.remove(l); }
  public void removeListener(FlowStateListener l) { removeFlowStateListener(l); }

  /** Tells the listeners that edge was replaced by the path parts. */
  public void fireSplit(Edge edge, Edge[] parts) {
    Edge full = getFullEdge(edge);
    // A path starts as [full]. Splitting a into [b, c] turns [a] into [b, c]; then c into [d, e]
    // gives [b, d, e].
    List<Edge> path = paths.computeIfAbsent(full, k -> new ArrayList<>(java.util.Arrays.asList(k)));
    // An edge not on the path leaves the path as it is.
    int at = path.indexOf(edge);
    if (at >= 0) {
      path.remove(at);
      path.addAll(at, java.util.Arrays.asList(parts));
    }
    // Parts always point to the full edge, never to a piece between.
    for (Edge p : parts) fullEdges.put(p, full);
    for (FlowStateListener l : new ArrayList<>(listeners)) l.splitEdge(edge, parts);
  }

  // ---- pieces of split edges, and the splayed edges they stand for (braid layout)
  private final Map<Edge, Edge> fullEdges = new HashMap<>();
  private final Map<Edge, Edge> splayed = new HashMap<>();

  /** Whether e is a piece of a split edge. */
  public boolean isPartial(Edge e) { return fullEdges.containsKey(e); }

  /** The edge that e is a piece of; e itself if it was not split. */
  public Edge getFullEdge(Edge e) {
    Edge f = fullEdges.get(e);
    return f != null ? f : e;
  }

  /** Records the splayed edge (of the drawing before planarization) that edge e stands for. */
  public void setOpposite(Edge e, Edge splayedEdge) { splayed.put(e, splayedEdge); }

  /** The splayed edge that e stands for; e itself where none was recorded. */
  public Edge getOpposite(Edge e) {
    Edge s = splayed.get(e);
    return s != null ? s : e;
  }

  /** Tells the listeners that the path parts was replaced by edge. */
  public void fireMerge(Edge[] parts, Edge edge) {
    for (FlowStateListener l : new ArrayList<>(listeners)) l.mergeEdge(parts, edge);
  }

  // ---- members, routed paths and snapshots (orthogonal layout)

  public boolean containsNode(Node v) { return graph.contains(v); }
  public boolean containsEdge(Edge e) { return graph.contains(e); }

  /** Takes a new node of the graph into the map; {@link #clear()} removes it again. */
  public void addNode(Node v) {
    if (!graph.contains(v)) throw new IllegalArgumentException(v + " is not in the graph");
    addedNodes.add(v);
  }

  /**
   * Takes new edge e of the graph (shown again if hidden) into the map with a reverse dart;
   * {@link #clear()} removes it again.
   */
  public void addEdge(Edge e) {
    // A hidden edge is shown before it is registered.
    if (!graph.contains(e)) graph.showEdge(e);
    registerEdge(e);
    addedEdges.add(e);
    if (graph instanceof layout.edge.Graph) {
      // on a drawing, the ends take the new darts by the directions they leave in; the other
      // darts keep their order, so the map stays planar
      placeByDirection((layout.edge.Graph) graph, e);
      placeByDirection((layout.edge.Graph) graph, reverse.get(e));
    }
    update();
  }

  /** Moves dart d behind the dart round its source that leaves next counterclockwise before it. */
  private void placeByDirection(layout.edge.Graph g, Edge d) {
    Node v = d.source();
    double x = g.getCenterX(v), y = g.getCenterY(v);
    java.util.function.ToDoubleFunction<Edge> angle =
        a -> Math.atan2(g.getCenterX(a.target()) - x, y - g.getCenterY(a.target()));
    Edge after = null, first = null;
    for (Edge a = v.firstOutEdge(); a != null; a = a.nextOutEdge()) {
      if (a == d) continue;
      if (first == null) first = a;
      // after is the dart with the smallest angle above d's; with none, d goes before the first
      // dart.
      if (angle.applyAsDouble(a) > angle.applyAsDouble(d)
          && (after == null || angle.applyAsDouble(a) < angle.applyAsDouble(after))) after = a;
    }
    if (after != null) graph.moveOutEdge(d, after, Graph.AFTER);
    else if (first != null) graph.moveOutEdge(d, first, Graph.BEFORE);
  }

  /** The number of nodes of the map. */
  public int getNodeCount() { return graph.nodeCount(); }

  /** The number of nodes that stand for crossings of routed edges. */
  public int crossingCount() { return crossings.size(); }

  /** Whether v stands for a crossing made by {@link PathRebuilder}. */
  public boolean isCrossing(Node v) { return crossings.contains(v); }

  void addCrossing(Node v) { crossings.add(v); }
  void removeCrossing(Node v) { crossings.remove(v); }

  private final Set<Node> crossings = new HashSet<>();

  /**
   * Replaces edge e by the path of segments (hidden edges of the graph, from e's source to e's
   * target), from segment first on: each segment and its reverse dart are shown and put into
   * a face that holds both its ends; e leaves the map. The listeners hear of the split.
   */
  public void setEdgePath(Edge e, EdgeSet segments, int first) {
    // Segments from index first on are put in; all of them are reported with the split.
    Edge[] parts = segments.toEdgeArray();
    for (int k = first; k < parts.length; k++) {
      Edge seg = parts[k];
      graph.showEdge(seg);
      Edge back = registerEdge(seg);
      if (!graph.contains(back)) graph.showEdge(back);
      Edge into = null, to = null;
      Face face = null;
      // The first face with a dart into each end of seg, seg and its reverse not counted.
      for (Face f : faces) {
        into = to = null;
        for (Edge d : f.darts) {
          if (d != seg && d != reverse.get(seg)) {
            if (d.target() == seg.source() && into == null) into = d;
            if (d.target() == seg.target() && to == null) to = d;
          }
        }
        if (into != null && to != null) {
          face = f;
          break;
        }
      }
      if (face == null) throw new IllegalStateException("no face holds both ends of " + seg);
      splitFace(face, seg, into, to);
    }
    // e and its reverse are hidden, not removed; faces are retraced only then.
    if (graph.contains(e)) {
      Edge r = reverse.get(e);
      if (r != null && graph.contains(r)) graph.hideEdge(r);
      graph.hideEdge(e);
      update();
    }
    fireSplit(e, parts);
  }

  /** The entry of the map at dart e: its face (null for null). */
  public Face getEntry(Edge e) { return e == null ? null : faceOf(e); }

  /** Makes the given face the current (outer) face; null keeps the outer face as it is. */
  public void setCurrent(Face f) {
    if (f != null) setOuterFace(f);
  }

  /** Traces the faces again (after the graph was changed outside the map). */
  public void reset() { update(); }

  public String describe() {
    return toString() + ", " + crossingCount() + " crossings, outer face " + outerFace;
  }

  /** A snapshot of the rotations and the outer face. */
  public class State {
    private final Map<Node, Edge[]> rotations = new HashMap<>();
    private Edge outer;

    public State copy() {
      State s = new State();
      // Copies the map; the rotation arrays are shared, as nothing writes them after getState.
      s.rotations.putAll(rotations);
      s.outer = outer;
      return s;
    }
  }

  public State getState() {
    State s = new State();
    for (Node v : graph.getNodeArray()) {
      List<Edge> out = new ArrayList<>();
      for (Edge d = v.firstOutEdge(); d != null; d = d.nextOutEdge()) out.add(d);
      s.rotations.put(v, out.toArray(new Edge[0]));
    }
    s.outer = outerDart;
    return s;
  }

  /** Puts the rotations of a snapshot back (for the darts still in the graph). */
  public void setState(State s) {
    for (Map.Entry<Node, Edge[]> en : s.rotations.entrySet()) {
      Edge prev = null;
      for (Edge d : en.getValue()) {
        // Darts gone from the graph are skipped; each kept dart is moved after the one before it.
        if (!graph.contains(d)) continue;
        if (prev != null) graph.moveOutEdge(d, prev, Graph.AFTER);
        prev = d;
      }
    }
    // A gone outer dart leaves no outer face after update.
    outerDart = s.outer;
    update();
  }

  // ---- edge sets handed back

  /** Removes the edges that the last embedding step added, each with its reverse dart. */
  public void setUnfixedEdges(EdgeSet edges) {
    // Faces are not retraced here.
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) Q(ec.edge());
  }
  public void setRemovedEdges(EdgeSet edges) { setUnfixedEdges(edges); }


  /**
   * Turns edge e together with its reverse dart, each taking the other's place in the
   * rotations, so the faces stay as they were. Without a reverse dart only e is turned.
   */
  public void turnEdge(Edge e) {
    Edge t = reverse.get(e);
    if (t == null || !graph.contains(t)) {
      graph.reverseEdge(e);
      return;
    }
    Node u = e.source(), w = e.target();
    List<Edge> ru = rotation(u), rw = rotation(w);
    // Swap first: at u, [a, e, b] becomes [a, t, b], since t leaves u once turned.
    ru.set(ru.indexOf(e), t);
    rw.set(rw.indexOf(t), e);
    graph.reverseEdge(e);
    graph.reverseEdge(t);
    for (List<Edge> r : List.of(ru, rw)) {
      // Rebuilds each rotation in list order by moving every dart after the one before.
      for (int i = 1; i < r.size(); i++) graph.moveOutEdge(r.get(i), r.get(i - 1), Graph.AFTER);
    }
    update();
  }

  private List<Edge> rotation(Node v) {
    List<Edge> out = new ArrayList<>();
    for (Edge d = v.firstOutEdge(); d != null; d = d.nextOutEdge()) out.add(d);
    return out;
  }
  // ---- teardown

  /** The rotations kept by commit, put back by restore (before commit: none). */
  private State committed;
  public void commit() { committed = getState(); }
  public void restore() { if (committed != null) setState(committed); }
  public void clear() { restoreGraph(); }

  /**
   * Removes the reverse darts that the map created and the nodes and edges taken in by
   * {@link #addNode} and {@link #addEdge}, leaving the graph as it was given.
   */
  public void restoreGraph() {
    // Reverse darts, then added edges, then added nodes; each only if still in the graph.
    for (Edge r : created) {
      if (graph.contains(r)) graph.removeEdge(r);
    }
    created.clear();
    for (Edge e : addedEdges) {
      if (graph.contains(e)) graph.removeEdge(e);
    }
    addedEdges.clear();
    for (Node v : addedNodes) {
      if (graph.contains(v)) graph.removeNode(v);
    }
    addedNodes.clear();
    reverse.clear();
    faces.clear();
    faceOfDart.clear();
    outerFace = null;
    outerDart = null;
  }

  /** Releases the face maps and listeners; the darts stay in the graph. */
  public void dispose() {
    // Face maps are emptied, then dropped; faces and darts stay.
    for (FaceMap m : faceMaps) m.clear();
    faceMaps.clear();
    listeners.clear();
  }

  public String toString() {
    return "planar map (" + graph.nodeCount() + " nodes, " + graph.edgeCount() + " darts, "
        + faces.size() + " faces)";
  }

  // ---- the view of the connector optimizer: edge paths, rotations, removal and insertion
  private final Map<Edge, List<Edge>> paths = new HashMap<>();
  /**
   * Each removed dart's predecessor round its source, for H and C.
   */
  private final Map<Edge, Edge> prevOfRemoved = new HashMap<>();

  /** The darts along the path of edge j (j itself where it was not split). */
  public EdgeCursor N(Edge j) {
    List<Edge> path = paths.get(j);
    // An edge never split reads as a one-dart path.
    return new EdgeSet(path != null ? path : java.util.Collections.singletonList(j)).edges();
  }

  /** The edge whose path dart d lies on. */
  public Edge T(Edge d) {
    // A reverse dart maps to its forward dart first, then to the full edge.
    return getFullEdge(isReversed(d) && reverse.get(d) != null ? reverse.get(d) : d);
  }

  /** The dart after e round e's source. */
  public Edge D(Edge e) { return cyclicNextOut(e); }

  /** The dart before e round e's source (for a removed dart, the one before it when it went). */
  public Edge H(Edge e) {
    if (!graph.contains(e)) {
      while (e != null && !graph.contains(e)) e = prevOfRemoved.get(e);
      return e;
    }
    Edge p = e.prevOutEdge();
    return p != null ? p : e.source().lastOutEdge();
  }

  /**
   * The face of e; for a removed dart, the face it lay in: that of the reverse of the dart before
   * it (or before its reverse dart) round its source.
   */
  public Face C(Edge e) {
    if (graph.contains(e)) return faceOf(e);
    // e first, then its reverse dart.
    for (Edge d : new Edge[] {e, reverse.get(e)}) {
      Edge p = d == null ? null : H(d);
      if (p != null && reverse.get(p) != null && faceOf(reverse.get(p)) != null) return faceOf(reverse.get(p));
    }
    return null;
  }

  /** Removes dart e and its reverse from the graph. */
  public void Q(Edge e) {
    for (Edge d : new Edge[] {e, reverse.get(e)}) {
      if (d == null || !graph.contains(d)) continue;
      Edge p = d.prevOutEdge() != null ? d.prevOutEdge() : d.source().lastOutEdge();
      // A dart alone round its source is not recorded as its own predecessor, so the chain in H
      // cannot loop.
      if (p != d) prevOfRemoved.put(d, p);
      graph.removeEdge(d);
    }
  }

  /** All darts. */
  public EdgeSet Q() { return new EdgeSet(graph.edges()); }

  /** Forgets the path of edge j. */
  public void L(Edge j) { paths.remove(j); }

  /** Gives e a reverse dart unless it has one. */
  public void R(Edge e) { registerEdge(e); }

  public void S() { update(); }
  public void Y() { update(); }

  /**
   * Dissolves the crossing v: the edge entering it and the edge leaving it become one edge,
   * which takes their places round their other ends. Returns the new edge.
   */
  public Edge I(Node v) {
    Edge in = null, out = null;
    // The last forward in-edge.
    for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) if (!isReversed(e)) in = e;
    for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge())
      if (!isReversed(e) && (out == null || getFullEdge(e) == getFullEdge(in))) out = e;
    Edge merged = graph.createEdge(in.source(), out.target());
    // merged sits right before in round in's source, twin right before reverse(out) round out's
    // target.
    graph.moveOutEdge(merged, in, Graph.BEFORE);
    Edge twin = registerEdge(merged);
    graph.moveOutEdge(twin, reverse.get(out), Graph.BEFORE);
    Edge full = getFullEdge(in);
    List<Edge> path = paths.get(full);
    if (path != null) {
      int at = path.indexOf(in);
      // indexOf(in) is read before out leaves: [a, in, out, b] becomes [a, merged, b].
      path.remove(out);
      path.set(at, merged);
    }
    if (full != merged) fullEdges.put(merged, full);
    graph.removeNode(v);
    crossings.remove(v);
    // Listeners hear the merge after v and its crossing mark are gone.
    fireMerge(new Edge[] {in, out}, merged);
    return merged;
  }

  /**
   * Puts the new edge e, whose end n is a new node, into face f: at its other end it goes where
   * f passes that node. A null face leaves it at the end of the rotation.
   */
  public void A(Edge e, Node n, Face f) {
    Edge twin = registerEdge(e);
    // at leaves the other end, the one that is not n.
    Edge at = e.source() == n ? twin : e;
    if (f != null) {
      for (Edge d : f.darts) {
        // at goes before the first other dart of f that leaves the same node.
        if (d.source() == at.source() && d != at) {
          graph.moveOutEdge(at, d, Graph.BEFORE);
          break;
        }
      }
    }
  }

  /** Makes face f the outer face. */
  public void A(Face f) { setOuterFace(f); }
}
