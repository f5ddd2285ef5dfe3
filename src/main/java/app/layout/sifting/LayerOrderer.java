package app.layout.sifting;

/**
 * Orders the nodes inside the layers of a layered graph.
 */
public interface LayerOrderer {
  /**
   * Puts the nodes of every layer of the layering in a new order. The info map lists the
   * same-layer edges of the nodes, for which the insertion splices in temporary dummy nodes.
   */
  void orderLayers(layout.edge.Graph graph, Layering layering, NodeInfoMap infoMap, EdgeInsertion insertion);
}
