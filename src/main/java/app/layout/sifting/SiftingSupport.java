package app.layout.sifting;

import graph.base.ItemList;
import graph.base.ListCell;
import graph.base.Node;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * The layer sorting of the sifting orderer (made by the graph's "groupingSupport" provider). It
 * sorts layers by keys, keeps the node positions up to date, tells whether a sweep left every
 * order as it was, and finally puts the edge lists of the nodes in the order of the layers.
 */
public class SiftingSupport {
  private final layout.edge.Graph graph;
  private ItemList[] layers;
  /**
   * Shared with the caller: positions are written into this array, not into a copy.
   */
  private int[] index;
  private boolean done;

  public SiftingSupport(layout.edge.Graph graph) {
    this.graph = graph;
  }

  /** Takes the layers of a run and writes their positions into index; done: the orders are final. */
  public void prepare(ItemList[] layers, int[] index, boolean done) {
    this.layers = layers;
    this.index = index;
    this.done = done;
    // Every layer is numbered up front, so index is valid before any sorting.
    for (ItemList layer : layers)
      number(layer, index);
  }

  /** A sweep begins at layer i, whose order stays as it is; no order has changed yet. */
  public void startAt(int i) {
    number(layers[i], index);
    // Reset here and cleared by sortedLayer when a node moves, so isDone tells whether a whole
    // sweep left the orders unchanged.
    done = true;
  }

  /** Sorts the layer by the keys of its nodes (stable) and writes the new positions into index. */
  public void sortedLayer(ItemList layer, int i, float[] keys, int[] index) {
    Node[] nodes = new Node[layer.size()];
    int k = 0;
    for (ListCell c = layer.head(); c != null; c = c.next())
      nodes[k++] = (Node) c.item();
    // Arrays.sort on objects is stable, so nodes with equal keys keep their present order and do
    // not count as a change.
    Arrays.sort(nodes, (a, b) -> Float.compare(keys[a.index()], keys[b.index()]));
    k = 0;
    for (ListCell c = layer.head(); c != null; c = c.next(), k++) {
      // Compares by identity at each position; e.g. swapping two nodes with different keys clears
      // done.
      if (c.item() != nodes[k])
        done = false;
      c.setItem(nodes[k]);
      // Writes into the index argument, which may be another array than the one given to prepare.
      index[nodes[k].index()] = k;
    }
  }

  /** Whether no layer order changed since the sweep began. */
  public boolean isDone() {
    return done;
  }

  /** Sorts the edges at every node by the positions of their other ends in the layering. */
  public void apply(Layering layering) {
    Map<Node, Integer> pos = new HashMap<>();
    for (int i = 0; i < layering.layerCount(); i++) {
      int k = 0;
      for (ListCell c = layering.layer(i).nodes().head(); c != null; c = c.next())
        pos.put((Node) c.item(), k++);
    }
    // Nodes outside the layering get -1, so they sort before every node that has a position.
    Comparator in = Comparator.comparing(e -> pos.getOrDefault(((graph.base.Edge) e).source(), -1));
    Comparator out = Comparator.comparing(e -> pos.getOrDefault(((graph.base.Edge) e).target(), -1));
    // Positions count from 0 within each layer, so ends in different layers with equal positions
    // tie.
    graph.setPortComparators(in, out);
  }

  private static void number(ItemList layer, int[] index) {
    int k = 0;
    for (ListCell c = layer.head(); c != null; c = c.next())
      index[((Node) c.item()).index()] = k++;
  }
}
