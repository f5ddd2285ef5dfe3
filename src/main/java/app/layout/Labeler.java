package app.layout;

import layout.edge.Graph;

/**
 * Places the labels of a layout graph. A labeler may have a delegate that labels first.
 */
public abstract class Labeler {
  private Labeler delegate;

  /**
   * Null where the labeler has no delegate to label first.
   */
  public Labeler getDelegate() { return delegate; }

  /** Whether the graph can be labeled. */
  public abstract boolean acceptsGraph(Graph graph);

  /** Places the labels of the graph. */
  public abstract void label(Graph graph);
}
