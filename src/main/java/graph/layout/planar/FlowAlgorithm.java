package graph.layout.planar;

import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeList;

import java.util.ArrayList;
import java.util.Random;

/**
 * The minimum-degree node ordering loop: again and again the subclass selects the candidates
 * of minimum degree, and one of them is taken into the ordering, which lowers the degrees of its
 * neighbours. Subclasses add what keeps a candidate back.
 */
public abstract class FlowAlgorithm {
  protected Graph G;
  protected int[] degree;
  protected boolean[] marked;
  protected boolean useRandom = false;
  /**
   * Fixed seed: random picks repeat from run to run.
   */
  private final Random random = new Random(0);

  public void setUseRandom(boolean useRandom) {
    this.useRandom = useRandom;
  }

  public void init(Graph graph) {
    G = graph;
    // The arrays are indexed by node index, so indices must lie below nodeCount.
    degree = new int[graph.nodeCount()];
    marked = new boolean[graph.nodeCount()];
  }

  /** Resets the degrees of the nodes. */
  protected void recountPending() {
    for (Node v : G.getNodeArray()) degree[v.index()] = v.degree();
  }

  /** Fills minimals with the candidates that may be taken next. */
  protected abstract void selectCandidates(ArrayList candidates, ArrayList minimals);

  /** Takes one of minimals out of candidates into ordering; neighbours receives its unmarked neighbours. */
  public abstract void augment(ArrayList candidates, ArrayList minimals, ArrayList neighbours, NodeList ordering);

  protected Node pickRandom(ArrayList nodes) {
    return (Node) nodes.get(random.nextInt(nodes.size()));
  }

  /** Orders all nodes of the graph; throws if at some point no candidate may be taken. */
  public NodeList computeOrdering(Graph graph) {
    init(graph);
    recountPending();
    ArrayList candidates = new ArrayList();
    // Every node starts as a candidate.
    for (Node v : graph.getNodeArray()) candidates.add(v);
    ArrayList minimals = new ArrayList();
    ArrayList neighbours = new ArrayList();
    NodeList ordering = new NodeList();
    // augment must remove a node from candidates on every pass, or this loop never ends.
    while (!candidates.isEmpty()) {
      selectCandidates(candidates, minimals);
      // Nothing may be taken while nodes remain, so the ordering cannot be finished.
      if (minimals.isEmpty()) throw new IllegalStateException("no node can be taken next");
      augment(candidates, minimals, neighbours, ordering);
    }
    return ordering;
  }
}
