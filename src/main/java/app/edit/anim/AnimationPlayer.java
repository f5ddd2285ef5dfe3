package app.edit.anim;

import app.anim.Viewable;

import java.util.ArrayList;
import java.util.List;
import javax.swing.Timer;

/**
 * Plays animations frame by frame and asks the attached views to show each frame. A blocking
 * player plays an animation in the calling thread and returns when it has ended; another one
 * plays it on a Swing timer and returns at once. {@link #begin} and {@link #advance} drive the
 * frames by hand.
 */
public class AnimationPlayer {
  /** Milliseconds between two frames. */
  public static final int FRAME_TIME = 25;

  private final boolean blocking;
  private final List<Viewable> views = new ArrayList<>();
  /**
   * playing and elapsed are parallel lists: index i of each belongs to the same animation.
   */
  private final List<Animation> playing = new ArrayList<>();
  private final List<Long> elapsed = new ArrayList<>();
  private Timer timer;
  private long lastTick;

  public AnimationPlayer(boolean blocking) {
    this.blocking = blocking;
  }

  /** Shows the frames on v too. */
  public void attach(Viewable v) {
    views.add(v);
  }

  /** Plays a (see the class comment for when this returns). */
  public void animate(Animation a) {
    begin(a);
    if (blocking) {
      // Advances by the wall time that really passed, so a slow frame skips ahead rather than
      // slowing the animation.
      long last = System.currentTimeMillis();
      while (isPlaying()) {
        try {
          Thread.sleep(FRAME_TIME);
        } catch (InterruptedException e) {
          // The interrupt flag is set again, and the loop still runs until the animation has
          // ended.
          Thread.currentThread().interrupt();
        }
        long now = System.currentTimeMillis();
        advance(now - last);
        last = now;
      }
    } else if (timer == null || !timer.isRunning()) {
      lastTick = System.currentTimeMillis();
      // lastTick is a field because the lambda updates it across ticks.
      timer = new Timer(FRAME_TIME, e -> {
        long now = System.currentTimeMillis();
        advance(now - lastTick);
        lastTick = now;
      });
      timer.start();
    }
  }

  /** Starts a and shows its first frame; later frames come with {@link #advance}. */
  public void begin(Animation a) {
    // Started before its first frame, as the Animation contract requires.
    a.start();
    playing.add(a);
    elapsed.add(0L);
    // The first frame is time 0, unless the duration is 0; then the animation ends here.
    advance(0);
  }

  /**
   * Lets millis pass for every animation that plays: each shows its frame of the new time, and
   * those whose time is up show their last frame and finish.
   */
  public void advance(long millis) {
    for (int i = 0; i < playing.size(); i++) {
      Animation a = playing.get(i);
      long t = elapsed.get(i) + millis;
      long d = a.getDuration();
      // Zero-length animations end here, so the division below never sees a zero duration.
      if (t >= d) {
        a.update(1);
        a.finish();
        playing.remove(i);
        elapsed.remove(i);
        // Stays on the same index, which now holds the next animation.
        i--;
      } else {
        elapsed.set(i, t);
        // 100 ms passed of a 400 ms animation gives 0.25.
        a.update((double) t / d);
      }
    }
    for (Viewable v : views) v.updateView();
    // The timer stops once nothing plays; the next animate makes a new one.
    if (playing.isEmpty() && timer != null) timer.stop();
  }

  public boolean isPlaying() {
    return !playing.isEmpty();
  }
}
