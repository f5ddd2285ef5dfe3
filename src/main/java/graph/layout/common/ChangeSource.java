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
 * smaller rank, backward edges to a larger one. A ranking costs the summed cost of its backward
 * edges; its back edges are the backward edges that cost more than the cheapest edge, the ones
 * the ranking should not have turned down.
 */
public class ChangeSource {
  private final Graph graph;
  private final ArcCosts costs;
  private final List<Edge> forward = new ArrayList<>();
  private final List<Edge> backward = new ArrayList<>();
  private final List<Edge> back = new ArrayList<>();

  public ChangeSource(Graph graph, ArcCosts costs) {
    this.graph = graph;
    this.costs = costs;
  }

  /** Classifies the edges by the ranks (indexed by node index) of their ends. */
  public void initialize(NodeList ranking, int[] ranks) {
    // The lists are cleared first, so they describe only the latest ranking.
    forward.clear();
    backward.clear();
    back.clear();
    // This stays Integer.MAX_VALUE on a graph without edges, which leaves all three lists empty.
    int cheapest = Integer.MAX_VALUE;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // The cheapest cost is taken over all edges, not only the backward ones.
      cheapest = Math.min(cheapest, costs.getInt(e));
      int rs = ranks[e.source().index()], rt = ranks[e.target().index()];
      // Edges between equal ranks, self-loops included, land in neither list.
      if (rt < rs) forward.add(e);
      else if (rt > rs) backward.add(e);
    }
    for (Edge e : backward) {
      if (costs.getInt(e) > cheapest) back.add(e);
    }
  }
  public void process(NodeList ranking, int[] ranks) { initialize(ranking, ranks); }

  /** The summed cost of the back edges of the ranks. */
  public int cost(int[] ranks) {
    int sum = 0;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Example: source rank 1, target rank 2 and cost 3 add 3. Equal ranks add nothing.
      if (ranks[e.target().index()] > ranks[e.source().index()]) sum += costs.getInt(e);
    }
    return sum;
  }

  /**
   * A new set is built on every call. The two lists below are live and change at the next
   * initialize.
   */
  public EdgeSet getBackEdges() { return new EdgeSet(back); }
  public EdgeSet getEdges() { return getBackEdges(); }

  public List<Edge> getForwardEdges() { return forward; }
  public List<Edge> getBackwardEdges() { return backward; }
}
