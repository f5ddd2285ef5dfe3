/*
 * Tests whether a graph is a tree through TreeUtils.isTree.
 */
package B.F;

import graph.base.Graph;
import graph.centrality.TreeUtils;

/**
 * Tree test.
 */
public final class g {
  private g() {
  }

  public static boolean I(Graph graph) {
    return TreeUtils.isTree(graph);
  }
}
