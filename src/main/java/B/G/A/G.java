package B.G.A;

import B.G.A.A.b;
import B.G.A.A.w;
import graph.base.Node;
import layout.edge.Graph;

/**
 * A force-directed layout of a whole graph, run by the spring embedder: quality sets the
 * length of the run, compactness a pull towards the origin.
 */
public class G {
  private double quality = 0.5;
  private double compactness = 0.5;
  private boolean nodeSizes = true;
  private boolean fromScratch;
  private boolean scatter;
  private int nodeDistance = 10;
  private int edgeLength = 50;

  public void d(double quality) {
    this.quality = quality;
  }

  /** Whether node sizes count (else every node is a point). */
  public void ¥(boolean nodeSizes) {
    this.nodeSizes = nodeSizes;
  }

  /** Whether the run ignores the present positions. */
  public void ¤(boolean fromScratch) {
    this.fromScratch = fromScratch;
  }

  public void c(double compactness) {
    this.compactness = compactness;
  }

  public void b(int nodeDistance) {
    this.nodeDistance = nodeDistance;
  }

  public void a(int edgeLength) {
    this.edgeLength = edgeLength;
  }

  /** Makes the next run start from the nodes spread on a circle. */
  public void Ĝ() {
    scatter = true;
  }

  public void B(Graph graph) {
    Node[] nodes = graph.getNodeArray();
    if (fromScratch || scatter) {
      // Circumference equals n*(edgeLength+nodeDistance): 12 nodes with 50+10 give r ≈ 114.6.
      double r = (edgeLength + nodeDistance) * nodes.length / (2 * Math.PI);
      for (int i = 0; i < nodes.length; i++) {
        double a = 2 * Math.PI * i / Math.max(1, nodes.length);
        graph.setPosition(nodes[i], r * Math.cos(a), r * Math.sin(a));
      }
      // Scatter applies to one run; fromScratch applies to every run.
      scatter = false;
    }
    w embedder = new w(true);
    b cooling = new b();
    // Compactness raises the cooling exponent: 0.5 gives 1.5.
    cooling.E(1 + compactness);
    embedder.A(cooling);
    embedder.R(edgeLength);
    embedder.Q(nodeDistance);
    B.G.A.A.G limit = new B.G.A.A.G();
    // Quality 0 gives 100 iterations, 1 gives 1000, 0.5 gives 550; the cast truncates.
    limit.B((long) (100 + 900 * quality));
    embedder.A(limit);
    if (!nodeSizes) {
      // Sizes are zeroed in the run's state only, once before the first iteration; graph sizes
      // stay.
      embedder.H((ba, ctx) -> {
        for (Node v : nodes) ctx.B(v).D(0);
      });
    }
    embedder.J(graph);
  }
}
