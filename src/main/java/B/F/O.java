/*
 * Answers whether a graph is connected by handing it to ComponentSplitter.isConnected.
 */
package B.F;

import graph.base.Graph;
import graph.centrality.ComponentSplitter;

/**
 * Connectivity test.
 */
public final class O {
  private O() {
  }

  public static boolean A(Graph g) {
    return ComponentSplitter.isConnected(g);
  }
}
