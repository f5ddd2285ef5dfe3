package app.layout.orthogonal;

/** An algorithm that works on a planar map: run changes it, cleanup undoes what run left. */
public interface LayoutAlgorithm {
  /**
   * run and cleanup work on the map given here, so it is set before either is called.
   */
  void setContext(GraphMap context);

  void run();

  void cleanup();
}
