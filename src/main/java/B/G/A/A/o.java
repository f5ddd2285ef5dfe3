package B.G.A.A;

import graph.base.Node;
import layout.edge.Graph;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of a run of the spring embedder {@link w}: the graph, the temperature and, per
 * node, position, weight, size and force.
 */
public class o {
  /** The state of one node. */
  public static class _A {
    double x, y;
    double weight;
    double size;
    double fx, fy;
    double moved;

    /** Puts the node at (x, y); the third coordinate is not used in the plane. */
    public void A(double x, double y, double z) {
      // z is ignored.
      this.x = x;
      this.y = y;
    }

    public void B(double weight) {
      this.weight = weight;
    }

    public void D(double size) {
      this.size = size;
    }

    public double D() {
      return x;
    }

    public double I() {
      return y;
    }

    /** How far the node moved in the last iteration. */
    public double S() {
      return moved;
    }
  }

  private final Graph graph;
  /**
   * Filled once at construction; A and B return null for nodes added later.
   */
  private final Map<Node, _A> states = new HashMap<>();
  /**
   * Overwritten by w before each iteration.
   */
  double temperature = 1;

  o(Graph graph) {
    this.graph = graph;
    for (Node v : graph.getNodeArray()) {
      _A s = new _A();
      s.x = graph.getCenterX(v);
      s.y = graph.getCenterY(v);
      // The larger side counts as the node's size in pull and push.
      s.size = Math.max(graph.getWidth(v), graph.getHeight(v));
      states.put(v, s);
    }
  }

  public Graph G() {
    return graph;
  }

  /** The temperature: the longest move a node may make in this iteration. */
  public double E() {
    return temperature;
  }

  /**
   * A and B return the same state object.
   */
  public _A A(Node v) {
    return states.get(v);
  }

  public _A B(Node v) {
    return states.get(v);
  }
}
