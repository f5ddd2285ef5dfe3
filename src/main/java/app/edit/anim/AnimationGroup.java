package app.edit.anim;

import java.util.ArrayList;
import java.util.List;

/**
 * Animations played as one: all together (a group, as long as the longest part) or one after
 * another in the order they were added (a sequence, as long as all parts together). Each part is
 * started by the first frame that reaches its time and finished after its last frame.
 */
public class AnimationGroup implements Animation {
  private static final int WAITING = 0, RUNNING = 1, DONE = 2;

  private final boolean sequential;
  private final List<Animation> parts = new ArrayList<>();
  /**
   * Sized and cleared by start, so start must run before the first update; a later start replays
   * every part.
   */
  private long[] begins = new long[0];
  private int[] states = new int[0];

  AnimationGroup(boolean sequential) {
    this.sequential = sequential;
  }

  public void add(Animation a) {
    parts.add(a);
  }

  public long getDuration() {
    long d = 0;
    // For parts of 100 and 300 ms, a sequence lasts 400 ms and a group 300 ms.
    for (Animation a : parts) d = sequential ? d + a.getDuration() : Math.max(d, a.getDuration());
    return d;
  }

  public void start() {
    int n = parts.size();
    begins = new long[n];
    states = new int[n];
    long t = 0;
    for (int i = 0; i < n; i++) {
      // In a sequence of parts of 100, 0 and 200 ms, the parts begin at 0, 100 and 100.
      begins[i] = sequential ? t : 0;
      t += parts.get(i).getDuration();
    }
  }

  public void update(double time) {
    // Turns the fraction into milliseconds: 0.5 of a 400 ms group is 200.
    advanceTo(time * getDuration());
  }

  public void finish() {
    // Drives every part still waiting or running to its end, so each part is finished exactly
    // once.
    advanceTo(getDuration());
  }

  /** Starts, updates and finishes the parts as of the time now (milliseconds from the start). */
  private void advanceTo(double now) {
    for (int i = 0; i < parts.size(); i++) {
      Animation a = parts.get(i);
      long d = a.getDuration();
      // A frame that jumps past a whole part starts it, gives it 1 and finishes it in the same
      // call.
      if (states[i] == WAITING && now >= begins[i]) {
        a.start();
        states[i] = RUNNING;
      }
      if (states[i] != RUNNING) continue;
      // A part of 0 ms ends here as soon as it starts, so the division below never sees a zero
      // duration.
      if (now >= begins[i] + d) {
        a.update(1);
        a.finish();
        states[i] = DONE;
      } else {
        a.update((now - begins[i]) / d);
      }
    }
  }
}
