package app.edit.motion;

/**
 * A width and a height that an animation moves a thing to or from (a node size, a shift, or a
 * scale factor per axis).
 */
public interface Size {
  /**
   * Stands for a width, a horizontal shift or a horizontal scale factor.
   */
  double width();

  double height();
}
