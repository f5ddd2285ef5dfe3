package app.edit.motion;

/**
 * Takes the two values that an animation computes for each frame (e.g. the x and y of a point on
 * a path) and applies them to something.
 */
public interface Accessor {
  /**
   * This receives the first of each frame's two values, for example x.
   */
  void setFirst(double value);

  void setSecond(double value);
}
