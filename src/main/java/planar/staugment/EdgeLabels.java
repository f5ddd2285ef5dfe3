package planar.staugment;

import app.layout.orthogonal.GraphMap;
import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;

import java.util.HashMap;
import java.util.Map;

/**
 * The upward orientation of a planar map: an int label per dart (0 none, 1 the dart points
 * upward, 2 it points downward) and per node its first incoming and first outgoing dart. The
 * other names of a member are synonyms that the callers use.
 */
public class EdgeLabels {
  public static final int NONE = 0;
  public static final int OUTGOING = 1;
  public static final int INCOMING = 2;

  private Graph graph;
  /**
   * Unlabelled darts read as NONE, and unset handles read as null.
   */
  private final Map<Edge, Integer> labels = new HashMap<>();
  private final Map<Node, Edge> inHandles = new HashMap<>();
  private final Map<Node, Edge> outHandles = new HashMap<>();

  /**
   * Without a graph, isStGraph cannot run; init binds one.
   */
  public EdgeLabels() {
  }

  public EdgeLabels(Graph graph) {
    this.graph = graph;
  }

  public EdgeLabels(GraphMap map) {
    init(map);
  }

  /** Binds the labels to the graph of the map. */
  public void init(GraphMap map) {
    this.graph = map.getGraph();
  }

  public int getLabel(Edge e) {
    Integer v = labels.get(e);
    return v == null ? NONE : v.intValue();
  }
  public int getDirection(Edge e) { return getLabel(e); }
  public int get(Edge e) { return getLabel(e); }

  public void setLabel(Edge e, int label) { labels.put(e, Integer.valueOf(label)); }
  public void setDirection(Edge e, int label) { setLabel(e, label); }
  public void set(Edge e, int label) { setLabel(e, label); }
  // OrthogonalLayouter's short names
  public void A(GraphMap map) { init(map); }
  /**
   * The overloads of A differ only in their argument types.
   */
  public int A(Edge e) { return getLabel(e); }
  public void A(Edge e, int label) { setLabel(e, label); }
  public Edge A(Node v) { return getInHandle(v); }
  public Edge C(Node v) { return getOutHandle(v); }
  public void A(Node v, Edge e) { setInHandle(v, e); }
  public void B(Node v, Edge e) { setOutHandle(v, e); }

  public Edge getInHandle(Node v) { return inHandles.get(v); }
  public Edge getFirstIn(Node v) { return getInHandle(v); }
  public Edge getFirstIncoming(Node v) { return getInHandle(v); }
  public Edge getOutHandle(Node v) { return outHandles.get(v); }
  public Edge getFirstOut(Node v) { return getOutHandle(v); }
  public Edge getFirstOutgoing(Node v) { return getOutHandle(v); }

  /**
   * This overwrites any earlier handle. Nothing checks that e is incident to v.
   */
  public void setInHandle(Node v, Edge e) { inHandles.put(v, e); }
  public void setFirstIn(Node v, Edge e) { setInHandle(v, e); }
  public void setFirstIncoming(Node v, Edge e) { setInHandle(v, e); }
  public void setOutHandle(Node v, Edge e) { outHandles.put(v, e); }
  public void setFirstOut(Node v, Edge e) { setOutHandle(v, e); }
  public void setFirstOutgoing(Node v, Edge e) { setOutHandle(v, e); }

  // the names of the bend table and the edge kinds (braid layout)
  public int getBend(Edge e) { return getLabel(e); }
  public void setBend(Edge e, int bend) { setLabel(e, bend); }
  public int getKind(Edge e) { return getLabel(e); }
  public Edge leftEdge(Node v) { return getInHandle(v); }
  public Edge rightEdge(Node v) { return getOutHandle(v); }
  public Edge getFirstKindEdge(Node v) { return getInHandle(v); }
  public Edge getSecondKindEdge(Node v) { return getOutHandle(v); }

  /** The labels as data: the label of a dart read as int. */
  public ArcCosts getCosts() {
    // The labels are read live, so later changes show. A key that is not an Edge makes the cast
    // throw.
    return new ArcCosts() {
      public int getInt(Object e) { return getLabel((Edge) e); }
      public Object get(Object e) { return Integer.valueOf(getLabel((Edge) e)); }
    };
  }

  /**
   * Whether exactly one node has only upward out-darts (the source) and exactly one has only
   * downward ones (the sink); unlabelled darts are not counted.
   */
  public boolean isStGraph() {
    int sources = 0, sinks = 0;
    // Needs a bound graph, from the constructor or from init.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      int up = 0, down = 0;
      // Only out-darts are counted, so each dart counts for its source. An isolated node, or one
      // with only unlabelled darts, is neither source nor sink.
      for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
        int l = getLabel(ec.edge());
        if (l == OUTGOING) up++;
        else if (l == INCOMING) down++;
      }
      if (up > 0 && down == 0) sources++;
      else if (down > 0 && up == 0) sinks++;
    }
    // Example: darts u→v and v→w labelled 1, with v→u and w→v labelled 2. u is the source, w the
    // sink, and v neither, so the result is true.
    return sources == 1 && sinks == 1;
  }

  /** Forgets all labels and handles. */
  public void dispose() {
    // The graph binding stays, so the labels can be filled again.
    labels.clear();
    inHandles.clear();
    outHandles.clear();
  }
}
