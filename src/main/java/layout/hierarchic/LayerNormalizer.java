package layout.hierarchic;

import graph.base.ArcCosts;
import graph.base.BaseGraph;
import graph.base.Embedding;
import graph.base.NodeCursor;

/**
 * Shifts layer numbers so that the lowest is 0.
 */
public class LayerNormalizer {

  /**
   * Writes every node's layer from raw, less the lowest raw layer, into layers.
   *
   * @return the number of layers, from 0 to the highest
   */
  public int normalize(BaseGraph g, ArcCosts raw, Embedding layers) {
    // An empty graph has no layers, and layers is left untouched.
    if (g.nodeCount() == 0) return 0;
    int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      min = Math.min(min, raw.getInt(nc.node()));
      max = Math.max(max, raw.getInt(nc.node()));
    }
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      layers.setInt(nc.node(), raw.getInt(nc.node()) - min);
    }
    // Raw layers -2 to 3 become 0 to 5, and the count is 6.
    return max - min + 1;
  }
}
