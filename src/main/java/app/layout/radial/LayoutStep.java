package app.layout.radial;

import graph.base.Embedding;

/**
 * Modifier of the graph around the layout of a subtree.
 */
public interface LayoutStep {

  /**
   * Restructure the graph before the subtree is laid out.
   * @param metrics receives the layouter of each node added
   */
  public void placeEnds(Embedding metrics,
                        Embedding left,
                        Embedding right);

  /**
   * Restore the graph after the layout.
   */
  public void finish();
}
