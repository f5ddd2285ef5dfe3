package graph.layout.orthogonal;

import app.layout.orthogonal.GraphMap;

/**
 * Brackets the edits of a planar map: {@link #init()} traces its faces before the edits,
 * {@link #finish()} traces them again from the changed rotations.
 */
public class FaceTraversal {
  private final GraphMap map;

  public FaceTraversal(GraphMap map) {
    this.map = map;
  }

  /**
   * Both ends call the same update; it runs once before the edits and again after them.
   */
  public void init() {
    map.update();
  }

  public void finish() {
    map.update();
  }
}
