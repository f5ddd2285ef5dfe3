package graph.layout.common;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeSet;
import graph.base.Graph;
import graph.base.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the edges of a graph by a node ranking (rank 1 on top): forward edges point to a
 * smaller rank, backward edges to a larger one. The backward edges are the back edges of the
 * ranking; their summed cost rates it.
 */
public class ChangeSource {
  private final Graph graph;
  private final ArcCosts costs;
  private final List<Edge> forward = new ArrayList<>();
  private final List<Edge> backward = new ArrayList<>();

  public ChangeSource(Graph graph, ArcCosts costs) {
    this.graph = graph;
    this.costs = costs;
  }

  /** Classifies the edges by the ranks (indexed by node index) of their ends. */
  public void initialize(NodeList ranking, int[] ranks) {
    forward.clear();
    backward.clear();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int rs = ranks[e.source().index()], rt = ranks[e.target().index()];
      if (rt < rs) forward.add(e);
      else if (rt > rs) backward.add(e);
    }
  }
  public void process(NodeList ranking, int[] ranks) { initialize(ranking, ranks); }

  /** The summed cost of the back edges of the ranks. */
  public int cost(int[] ranks) {
    int sum = 0;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (ranks[e.target().index()] > ranks[e.source().index()]) sum += costs.getInt(e);
    }
    return sum;
  }

  public EdgeSet getBackEdges() { return new EdgeSet(backward); }
  public EdgeSet getEdges() { return getBackEdges(); }

  public List<Edge> getForwardEdges() { return forward; }
  public List<Edge> getBackwardEdges() { return backward; }
}
