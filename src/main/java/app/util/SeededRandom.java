package app.util;

import java.util.Random;

/**
 * A random source; built with a seed it repeats its sequence from run to run.
 */
public class SeededRandom extends Random {
  public SeededRandom() {
  }

  public SeededRandom(long seed) {
    super(seed);
  }

  /** Puts the entries of a in random order. */
  public void shuffle(Object[] a) {
    // Fisher-Yates from the end; arrays of length 0 or 1 are left as they are.
    for (int i = a.length - 1; i > 0; i--) {
      // j ranges over 0..i, so an entry may stay where it is.
      int j = nextInt(i + 1);
      Object t = a[i];
      a[i] = a[j];
      a[j] = t;
    }
  }
}
