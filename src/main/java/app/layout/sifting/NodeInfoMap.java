package app.layout.sifting;

import graph.base.Edge;
import graph.base.Node;

import java.util.HashMap;
import java.util.Map;

/**
 * The node and edge data of a layering. Same-layer edges are kept out of the graph (hidden)
 * while the layers are ordered; they are listed at both of their end nodes.
 */
public class NodeInfoMap {
  private final Map<Node, NodeInfo> nodes = new HashMap<>();
  private final Map<Edge, EdgeInfo> edges = new HashMap<>();

  /** The data of v (empty until something is added). */
  public NodeInfo get(Node v) {
    // Looking up a node without data stores an empty entry for it. So get never returns null, and
    // count() is 0 for such a node.
    return nodes.computeIfAbsent(v, k -> new NodeInfo());
  }

  /**
   * Likewise, an unknown edge gets a fresh EdgeInfo on first lookup.
   */
  public EdgeInfo get(Edge e) {
    return edges.computeIfAbsent(e, k -> new EdgeInfo());
  }

  /** Lists the same-layer edge e at both ends; reversed routes it on the previous layer's side. */
  public void addEdge(Edge e, boolean reversed) {
    get(e.source()).edges.add(e);
    get(e.target()).edges.add(e);
    get(e).reversed = reversed;
  }

  /** Fixes the order of v within its layer. */
  public void setOrder(Node v, int order) {
    get(v).portInfo = new PortInfo(order);
  }
}
