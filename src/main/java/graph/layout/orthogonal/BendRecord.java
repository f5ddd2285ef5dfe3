package graph.layout.orthogonal;

import graph.base.ItemList;

/**
 * A routing constraint round a node: the interval of edges it spans (in the node's order), then
 * the bend distance between its end edges, then the upper limit of the bends.
 */
public class BendRecord extends ItemList {
  public BendRecord() {
  }

  /** The edges of the interval, in order. */
  public graph.base.EdgeCursor edges() {
    graph.base.EdgeSet es = new graph.base.EdgeSet();
    // Only Edge items count; the Integer items are skipped.
    for (Object o : toArray()) if (o instanceof graph.base.Edge) es.add((graph.base.Edge) o);
    return es.edges();
  }

  private int number(int k) {
    // This returns the k-th Integer item (0-based), or 0 if there are fewer.
    for (Object o : toArray()) if (o instanceof Integer && k-- == 0) return ((Integer) o).intValue();
    return 0;
  }

  /** The angle units (bend distance) the interval takes from its node. */
  public int getSupply() { return number(0); }

  /** The units the gaps of the interval need: one for each edge after the first. */
  public int getDemand() { return Math.max(0, edges().size() - 1); }

  /** The cost of a bend inside the interval (its limit). */
  public int getWeight() { return number(1); }
}
