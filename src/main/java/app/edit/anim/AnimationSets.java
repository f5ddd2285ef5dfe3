package app.edit.anim;

/**
 * Builds animations out of others: groups, sequences and pauses.
 */
public final class AnimationSets {
  /**
   * Only static factories; no instances.
   */
  private AnimationSets() {
  }

  /** Its parts play together. */
  public static AnimationGroup group() {
    return new AnimationGroup(false);
  }

  /** Its parts play one after another. */
  public static AnimationGroup sequence() {
    return new AnimationGroup(true);
  }

  /** A pause of the given milliseconds (in a sequence: the wait before the next part). */
  public static Animation delay(long millis) {
    // In a group a delay makes the group last at least millis; in a sequence it moves the later
    // parts back by millis.
    return new Delay(millis);
  }

  /** Changes nothing: only its duration counts. */
  private static final class Delay implements Animation {
    private final long millis;

    Delay(long millis) {
      this.millis = millis;
    }

    public long getDuration() {
      return millis;
    }

    public void start() {
    }

    public void update(double time) {
    }

    public void finish() {
    }
  }
}
