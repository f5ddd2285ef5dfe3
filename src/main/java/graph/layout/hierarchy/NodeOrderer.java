package graph.layout.hierarchy;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeList;

import java.util.ArrayList;
import java.util.Random;

/**
 * Base of the minimum-degree node orderings: the subclass counts per node what keeps it
 * waiting, collects the waiting-free nodes of minimum degree and emits one at a time. With
 * sorting enabled, ties are broken at random.
 */
public abstract class NodeOrderer {
  protected Graph graph;
  protected int[] degree;
  protected boolean sortEnabled = false;
  protected int gap = 1;
  protected ArrayList newNodes = new ArrayList();
  protected ArrayList minRankNodes = new ArrayList();
  protected final Shuffler sorter = new Shuffler();
  protected final TypeSelector selector = new TypeSelector();
  private ArcCosts edgeWeight;

  public void setGraph(Graph graph) {
    this.graph = graph;
    // The lists are cleared so that an orderer reused on another graph starts empty.
    newNodes.clear();
    minRankNodes.clear();
  }

  public void setGap(int gap) {
    this.gap = gap;
  }

  /** The edge types read by the selector. */
  public void setEdgeWeight(ArcCosts edgeWeight) {
    this.edgeWeight = edgeWeight;
  }

  /** Enables random tie breaking, seeded for repeatable runs. */
  public void setSortEnabled(boolean enabled, long seed) {
    sortEnabled = enabled;
    // The random source is reseeded on every call, even with sorting off, so the same seed gives
    // the same choices.
    sorter.random.setSeed(seed);
  }

  /** A node of the list, picked at random. */
  protected Node selectNode(ArrayList nodes) {
    // The list must not be empty: Random.nextInt(0) throws IllegalArgumentException.
    return (Node) nodes.get(sorter.random.nextInt(nodes.size()));
  }

  /** Fills order with all nodes of the graph, in the order of this orderer. */
  public abstract void orderNodes(NodeList order);

  protected abstract void initCounts();

  protected abstract void collectMinRank(ArrayList nodes, ArrayList out);

  public abstract void emitNext(ArrayList nodes, ArrayList minrankNodes, ArrayList tmpNodes, NodeList order);

  /** Puts nodes or edges in random order. */
  protected static class Shuffler {
    /**
     * The seed is 0 until setSortEnabled reseeds it.
     */
    final Random random = new Random(0);

    public void sort(Object[] items) {
      // This is a Fisher-Yates shuffle: each step swaps i with a random j in 0..i, so every order
      // is equally likely. Arrays of length 0 or 1 stay as they are.
      for (int i = items.length - 1; i > 0; i--) {
        int j = random.nextInt(i + 1);
        Object t = items[i];
        items[i] = items[j];
        items[j] = t;
      }
    }
  }

  /** The type of an edge: its edge weight, 0 where none is set. */
  protected class TypeSelector {
    public int type(Edge e) {
      // Without edge weights every edge has type 0.
      return edgeWeight == null ? 0 : edgeWeight.getInt(e);
    }
  }
}
