package graphlib.algo;

import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/**
 * Puts the elements it is handed into a new random order, in place: the timed runner takes its
 * elements out and puts them back in that order, so that each pass starts from another order.
 */
public class ScratchBuffer {
  private final Random random = new Random();

  public void store(Object[] items) {
    // Arrays.asList writes through to the array, so this reorders items itself. The unseeded
    // Random gives another order on every run.
    Collections.shuffle(Arrays.asList(items), random);
  }
}
