package B.G.G;

import graph.base.Node;
import layout.edge.Graph;

/**
 * Scales a drawing about the origin: node centers, and node sizes too where asked.
 */
public class B_2 {
  /**
   * With factor 1, positions and sizes stay as they are.
   */
  private double factor = 1;
  private boolean scaleSizes = true;

  public void Ç(double factor) {
    this.factor = factor;
  }

  public void Ă(boolean scaleSizes) {
    this.scaleSizes = scaleSizes;
  }

  public void J(Graph graph) {
    for (Node v : graph.getNodeArray()) {
      graph.setPosition(v, graph.getCenterX(v) * factor, graph.getCenterY(v) * factor);
      if (scaleSizes) {
        // With size scaling off, only positions move, so a factor below 1 can make nodes overlap.
        graph.setSize(v, graph.getWidth(v) * factor, graph.getHeight(v) * factor);
      }
    }
  }
}
