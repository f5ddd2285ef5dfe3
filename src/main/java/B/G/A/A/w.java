package B.G.A.A;

import graph.base.Edge;
import graph.base.Node;
import layout.edge.Graph;

import java.util.ArrayList;
import java.util.List;

/**
 * A spring embedder: in each iteration the edges pull their ends to the edge length, node boxes
 * closer than the node distance push apart, the force terms add their forces, and every node
 * moves along its force by at most the temperature, which cools down over the run. Setup hooks
 * run once before the first iteration, hooks before each one.
 */
public class w {
  private boolean edgeSprings;
  private b ager = new b();
  private G limit = new G();
  private final List<j> forces = new ArrayList<>();
  private final List<q> setup = new ArrayList<>();
  private final List<q> hooks = new ArrayList<>();
  private double edgeLength = 50;
  private double nodeDistance = 10;

  public w(boolean edgeSprings) {
    this.edgeSprings = edgeSprings;
  }

  public void t(boolean edgeSprings) {
    this.edgeSprings = edgeSprings;
  }

  public void A(b ager) {
    this.ager = ager;
  }

  public void A(G limit) {
    this.limit = limit;
  }

  public G Ŋ() {
    // Ŋ and ō return the same limit object.
    return limit;
  }

  public G ō() {
    return limit;
  }

  /** Adds a force term. */
  public void B(j force) {
    forces.add(force);
  }

  /** Removes a force term. */
  public void A(j force) {
    forces.remove(force);
  }

  public void H(q hook) {
    setup.add(hook);
  }

  public void D(q hook) {
    hooks.add(hook);
  }

  public void F(q hook) {
    // Removes the hook from both the per-iteration and the setup list.
    hooks.remove(hook);
    setup.remove(hook);
  }

  public void R(double edgeLength) {
    this.edgeLength = edgeLength;
  }

  public void Q(double nodeDistance) {
    this.nodeDistance = nodeDistance;
  }

  /** Runs the embedder on the graph and writes the node centers. */
  public void J(Graph graph) {
    o ctx = new o(graph);
    BA ba = new BA();
    // Setup hooks see the states built from the graph; iterating a copy lets them change the
    // lists.
    for (q h : new ArrayList<>(setup)) h.A(ba, ctx);
    Node[] nodes = graph.getNodeArray();
    Edge[] edges = graph.getEdgeArray();
    // Edge length 50 with 10 nodes gives scale 500, hot 0.1*500*1 = 50 and cold 5.
    double scale = Math.max(1, edgeLength) * Math.max(1, nodes.length);
    double hot = limit.startTemperature * scale * ager.start;
    double cold = limit.endTemperature * scale;
    // At least one iteration, even for a zero or negative limit.
    long n = Math.max(1, limit.iterations);
    for (long it = 0; it < n; it++) {
      ba.progress = it / (double) n;
      // Never below cold: with hot 50, progress 0.5 and exponent 2 the temperature is 12.5.
      ctx.temperature = Math.max(cold, hot * Math.pow(1 - ba.progress, ager.exponent));
      // Hooks run before the force reset, so forces they write are cleared.
      for (q h : new ArrayList<>(hooks)) h.A(ba, ctx);
      for (Node v : nodes) {
        o._A s = ctx.B(v);
        s.fx = 0;
        s.fy = 0;
      }
      if (edgeSprings) {
        for (Edge e : edges) pull(ctx.B(e.source()), ctx.B(e.target()));
      }
      for (int i = 0; i < nodes.length; i++) {
        // Every pair is pushed: quadratic in the node count.
        for (int k = i + 1; k < nodes.length; k++) push(ctx.B(nodes[i]), ctx.B(nodes[k]));
      }
      for (j f : new ArrayList<>(forces)) f.apply(ctx, nodes, ba);
      for (Node v : nodes) {
        o._A s = ctx.B(v);
        double len = Math.sqrt(s.fx * s.fx + s.fy * s.fy);
        // A move is capped by the temperature; a node with zero force stays and reports moved 0.
        double step = Math.min(len, ctx.temperature);
        if (len > 0) {
          s.x += s.fx / len * step;
          s.y += s.fy / len * step;
        }
        s.moved = step;
      }
    }
    for (Node v : nodes) {
      o._A s = ctx.B(v);
      // Only centers are written; edge bends are left as they were.
      graph.setPosition(v, s.x, s.y);
    }
  }

  private void pull(o._A a, o._A c) {
    double dx = c.x - a.x, dy = c.y - a.y;
    double d = Math.sqrt(dx * dx + dy * dy);
    double want = edgeLength + (a.size + c.size) / 2;
    // Coinciding ends get no spring force.
    if (d < 1e-9) return;
    // Each end takes half: d 100, want 50 gives f 0.25, so each end moves toward the other by 25.
    double f = 0.5 * (d - want) / d;
    a.fx += dx * f;
    a.fy += dy * f;
    c.fx -= dx * f;
    c.fy -= dy * f;
  }

  private void push(o._A a, o._A c) {
    double dx = a.x - c.x, dy = a.y - c.y;
    double d = Math.sqrt(dx * dx + dy * dy);
    double want = (a.size + c.size) / 2 + nodeDistance;
    if (d >= want) return;
    if (d < 1e-9) {
      dx = 1;
      // The direction mirrors p's (1, 0.5), so both pushes agree on no axis.
      dy = -0.5;
      d = Math.sqrt(1.25);
    }
    double f = (want - d) / d;
    a.fx += dx * f;
    a.fy += dy * f;
    c.fx -= dx * f;
    c.fy -= dy * f;
  }
}
