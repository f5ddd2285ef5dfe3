package app.anim;

/**
 * What an animation player shows its frames on: after each frame it asks for a new view.
 */
public interface Viewable {
  /**
   * Called once per frame, so slow work here slows the whole animation.
   */
  void updateView();
}
