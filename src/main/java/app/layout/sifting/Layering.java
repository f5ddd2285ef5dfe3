package app.layout.sifting;

import graph.base.ItemList;

/**
 * The layers of a layered graph, each an ordered list of nodes.
 */
public class Layering {
  /** One layer: its nodes in order. */
  public static class Layer {
    private ItemList nodes = new ItemList();

    public ItemList nodes() {
      return nodes;
    }

    /**
     * Replaces the list, so a list taken from nodes before no longer belongs to this layer.
     */
    public void setNodes(ItemList nodes) {
      this.nodes = nodes;
    }
  }

  private final Layer[] layers;

  /** A layering of count empty layers. */
  public Layering(int count) {
    // A count of 0 gives no layers; a negative count throws NegativeArraySizeException.
    layers = new Layer[count];
    for (int i = 0; i < count; i++) layers[i] = new Layer();
  }

  public int layerCount() {
    return layers.length;
  }

  public Layer layer(int i) {
    return layers[i];
  }
}
