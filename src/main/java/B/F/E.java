package B.F;

import graph.base.EdgeSet;
import graph.base.Graph;
import graph.centrality.ComponentSplitter;

/**
 * Components.
 */
public final class E {
  private E() {
  }

  /** Joins the components of g by new edges and returns them. */
  public static EdgeSet F(Graph g) {
    // Returns only the added edges, so removing them restores the graph.
    return ComponentSplitter.connectComponents(g);
  }

  /** Writes the connected component of each node into comp and returns their number. */
  public static int C(Graph g, graph.base.Embedding comp) {
    // comp is written per node; the count comes from ComponentSplitter.
    return ComponentSplitter.assignComponents(g, comp);
  }
}
