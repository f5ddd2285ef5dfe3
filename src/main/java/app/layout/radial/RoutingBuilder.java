package app.layout.radial;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the routing cost of an edge from a start cost: constraints are collected, applied by
 * {@link #update()} and weighed by {@link #finish()}.
 */
public class RoutingBuilder {
  private static final int SEGMENTS = 2;

  private final RoutingPolicy.Kind kind;
  private final RouteData.Cost cost;
  /**
   * Entries are {segment, flag, on, mode}; a mode of -1 marks a flag entry.
   */
  private final List<int[]> pending = new ArrayList<>();

  public RoutingBuilder(RoutingPolicy.Kind kind, RouteData.Cost start) {
    this.kind = kind;
    // The start cost is copied, so the caller's cost is not changed; without one, two FREE
    // segments with no flags.
    this.cost = start == null ? new RouteData.Cost(SEGMENTS) : new RouteData.Cost(start);
  }

  /** Queues a flag bit (set or cleared) on a segment. */
  void flag(int segment, int flag, boolean on) {
    pending.add(new int[] {segment, flag, on ? 1 : 0, -1});
  }

  /** Queues a mode for a segment. */
  void mode(int segment, int mode) {
    pending.add(new int[] {segment, 0, 0, mode});
  }

  /** Applies the queued constraints in order. */
  public void update() {
    for (int[] c : pending) {
      int s = c[0];
      // Segments added here start FREE with no flags, and weigh counts them too.
      if (s >= cost.modes.length) {
        cost.modes = java.util.Arrays.copyOf(cost.modes, s + 1);
        cost.flags = java.util.Arrays.copyOf(cost.flags, s + 1);
      }
      if (c[3] >= 0) {
        cost.modes[s] = c[3];
      } else if (c[2] == 1) {
        cost.flags[s] |= c[1];
      } else {
        cost.flags[s] &= ~c[1];
      }
    }
    pending.clear();
  }

  /** Weighs the constraints into the cost's value. */
  public void finish() {
    // Only applied constraints count; queued ones are ignored until update runs.
    cost.value = kind.weigh(cost);
  }

  public RouteData.Cost result() {
    return cost;
  }
}
