package graph.util;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.Graph;
import graph.base.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes nodes and edges out of a graph for a while: the algorithm in between sees the graph
 * without them, and {@link #augment()} puts them all back.
 */
public class PathAugmenter {
  private final Graph graph;
  private final List<Node> hiddenNodes = new ArrayList<>();
  private final List<Edge> hiddenEdges = new ArrayList<>();

  public PathAugmenter(Graph graph) {
    this.graph = graph;
  }

  /** Hides v with its edges. */
  public void addNode(Node v) {
    // Nodes no longer in the graph are skipped, so hiding a node twice records it once.
    if (!graph.contains(v)) return;
    // The edges are listed while v is still in the graph, so augment can show each of them once v
    // is back.
    for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) hiddenEdges.add(ec.edge());
    graph.hideNode(v);
    hiddenNodes.add(v);
  }

  public void addEdge(Edge e) {
    if (!graph.contains(e)) return;
    graph.hideEdge(e);
    hiddenEdges.add(e);
  }

  /** Hides the edges of the list. */
  public void setEdges(graph.base.EdgeSet edges) {
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) addEdge(ec.edge());
  }

  /** Puts back all nodes, then all edges hidden so far. */
  public void augment() {
    // Nodes go back first so that every edge finds both of its ends in the graph.
    for (Node v : hiddenNodes) graph.showNode(v);
    for (Edge e : hiddenEdges) graph.showEdge(e);
    // Emptying the lists makes a second augment do nothing.
    hiddenNodes.clear();
    hiddenEdges.clear();
  }
  public void apply() { augment(); }
  public void reset() { augment(); }
}
