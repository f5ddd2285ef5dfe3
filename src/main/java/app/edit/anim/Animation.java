package app.edit.anim;

/**
 * Something that changes over a time. A player calls {@link #start} once, then {@link #update}
 * for each frame with the part of the duration that has passed (0 at the start, 1 at the end, the
 * last frame always 1), then {@link #finish} once.
 */
public interface Animation {
  void start();

  /**
   * The times follow the player's clock, so they need not be evenly spaced.
   */
  void update(double time);

  void finish();

  /** The duration in milliseconds. */
  long getDuration();
}
