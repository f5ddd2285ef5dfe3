package app.layout.orthogonal;

import graph.base.Edge;
import graph.base.EdgeMap;

/** Hands the weight and the fixed flag of an edge on to the parts when the map splits it. */
public class EdgeWeightListener implements FlowStateListener {
  private final GraphMap map;
  private final EdgeMap weights;
  private final EdgeMap fixed;

  public EdgeWeightListener(GraphMap map, EdgeMap weights, EdgeMap fixed) {
    this.map = map;
    this.weights = weights;
    this.fixed = fixed;
  }

  @Override
  public void splitEdge(Edge edge, Edge[] parts) {
    for (Edge p : parts) {
      weights.set(p, weights.get(edge));
      // Both values go to every part unchanged.
      fixed.set(p, fixed.get(edge));
    }
  }

  /** The merged edge takes the values of its first part. */
  @Override
  public void mergeEdge(Edge[] parts, Edge edge) {
    weights.set(edge, weights.get(parts[0]));
    // parts must hold at least one edge.
    fixed.set(edge, fixed.get(parts[0]));
  }

  /** A new edge of a face split starts without weight and unfixed: nothing is handed on. */
  @Override
  public void onEdgeAdded(Edge edge, Face[] oldFaces, Face[] newFaces) {
    // Boolean.FALSE stands for no weight as well as unfixed.
    weights.set(edge, Boolean.FALSE);
    fixed.set(edge, Boolean.FALSE);
  }

  /** A removed edge keeps its values; nothing is handed on. */
  @Override
  public void onEdgeRemoved(Edge edge, Face[] oldFaces, Face[] newFaces) {
  }
}
