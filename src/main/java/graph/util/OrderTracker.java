package graph.util;

import graph.base.ArcCosts;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;

import java.util.Objects;

/**
 * Restricts a graph to one part of a partition at a time: {@link #track(Object)} hides every node
 * whose part differs from the given one, {@link #finish()} shows the whole graph again.
 */
public class OrderTracker {
  private final Graph graph;
  private ArcCosts partition;
  private final PathAugmenter hidden;

  public OrderTracker(Graph graph, ArcCosts partition) {
    this.graph = graph;
    this.partition = partition;
    this.hidden = new PathAugmenter(graph);
  }

  /** Shows the graph again, then hides the nodes that are not in the given part. */
  public void track(Object part) {
    // Undoes the previous call first; otherwise nodes hidden for an earlier part would stay
    // hidden.
    hidden.augment();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      // Parts are compared with equals, so Integer 1 and Long 1 count as different parts, and a
      // null part matches nodes without a part.
      if (!Objects.equals(partition.get(v), part)) hidden.addNode(v);
    }
  }
  public void add(Object part) { track(part); }
  /** Takes the parts from another map from now on (hides nothing). */
  public void track(ArcCosts partition) { this.partition = partition; }
  public void addNode(Object part) { track(part); }
  public void removeNode(Object part) { finish(); }
  public void restoreAll() { finish(); }

  public void finish() { hidden.augment(); }
  public void run() { finish(); }
}
