package app.layout.radial;

/**
 * The tree driver that the {@link Layouter}s serve.
 */
public class TreeLayouter {

  /**
   * The finished drawing of a subtree, relative to where its root was first centered: what a
   * parent reads from the metrics to place the subtree.
   */
  public static class Outline {
    private final SubtreeLayout layout;

    Outline(SubtreeLayout layout) {
      this.layout = layout;
    }

    /** A movable copy for the given owner. */
    SubtreeLayout toLayout(RotatableLayout owner) {
      // Each call gives an independent copy, so the outline's own layout is never changed.
      return new SubtreeLayout(owner, layout);
    }
  }
}
