package app.layout.sifting;

import graph.base.ItemList;
import graph.base.ListCell;

/**
 * The data of a node: the same-layer edges at it and its port data (null where it has none).
 */
public class NodeInfo {
  /**
   * Same-layer edges at this node in the order they were added. A self-loop is listed twice, since
   * addEdge adds at both ends.
   */
  final ItemList edges = new ItemList();
  /**
   * Null until NodeInfoMap.setOrder gives the node an order.
   */
  PortInfo portInfo;

  /** The number of same-layer edges at the node. */
  public int count() {
    return edges.size();
  }

  /** The first cell of the same-layer edges (cells hold Edges). */
  public ListCell firstCell() {
    return edges.head();
  }

  public PortInfo portInfo() {
    return portInfo;
  }
}
