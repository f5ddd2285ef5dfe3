package B.G.A.A;

import graph.base.Node;

/**
 * A force term of the spring embedder: a repulsion between pairs of nodes or a force on each
 * node, with a weight and a mode.
 */
public class j {
  /** Pair force on all pairs. */
  public static final byte Ó = 0;
  /** Pair force on the pairs whose distance lies in the range. */
  public static final byte Ð = 1;
  /** Node force on each node, scaled by the node's weight held in the range. */
  public static final byte Û = 2;
  /** Node force on each node. */
  public static final byte Í = 3;

  private final p pairForce;
  private final u nodeForce;
  private byte mode;
  /**
   * lo and hi are a distance range for Ð and a weight clamp for Û; other modes ignore them.
   */
  private final double lo, hi;
  private double weight = 1;

  public j(p force, byte mode, double lo, double hi) {
    this.pairForce = force;
    this.nodeForce = null;
    this.mode = mode;
    this.lo = lo;
    this.hi = hi;
  }

  public j(u force, byte mode, double lo, double hi) {
    this.pairForce = null;
    this.nodeForce = force;
    this.mode = mode;
    this.lo = lo;
    this.hi = hi;
  }

  public p p() {
    return pairForce;
  }

  public void X(double weight) {
    this.weight = weight;
  }

  public void A(byte mode) {
    this.mode = mode;
  }

  void apply(o ctx, Node[] nodes, BA ba) {
    // For a pair term, every mode except Ð takes all pairs.
    if (pairForce != null) {
      for (int i = 0; i < nodes.length; i++) {
        o._A a = ctx.B(nodes[i]);
        // Starting at i+1 visits each unordered pair once.
        for (int k = i + 1; k < nodes.length; k++) {
          o._A b = ctx.B(nodes[k]);
          if (mode == Ð) {
            double d = Math.hypot(a.x - b.x, a.y - b.y);
            // Both ends of the range are inclusive.
            if (d < lo || d > hi) continue;
          }
          pairForce.apply(a, b, weight);
        }
      }
      return;
    }
    for (Node v : nodes) {
      o._A s = ctx.B(v);
      double scale = weight;
      if (mode == Û) {
        // Weight clamped into [lo, hi]: lo 0.5, hi 2, node weight 3 gives weight times 2.
        scale *= Math.max(lo, Math.min(hi, s.weight));
      }
      // A zero scale skips the node force entirely.
      if (scale == 0) continue;
      Y r = new Y();
      nodeForce.A(new F(ctx, v), ba, r);
      // The result is relative to the length: length 100, result -0.2, scale 1 adds -20.
      s.fx += r.x * nodeForce.length * scale;
      s.fy += r.y * nodeForce.length * scale;
    }
  }
}
