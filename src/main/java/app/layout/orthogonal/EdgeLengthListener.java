package app.layout.orthogonal;

import graph.base.Edge;
import graph.base.EdgeMap;

/** Hands the length of an edge on to the parts when the map splits it. */
public class EdgeLengthListener implements FlowStateListener {
  private final GraphMap map;
  private final EdgeMap lengths;

  public EdgeLengthListener(GraphMap map, EdgeMap lengths) {
    this.map = map;
    this.lengths = lengths;
  }

  @Override
  public void splitEdge(Edge edge, Edge[] parts) {
    for (Edge p : parts) {
      // Each part takes the whole length, not a share: length 4 split in two gives two parts of 4.
      lengths.set(p, lengths.get(edge));
    }
  }

  /** The merged edge takes the length of its first part. */
  @Override
  public void mergeEdge(Edge[] parts, Edge edge) {
    // parts must hold at least one edge.
    lengths.set(edge, lengths.get(parts[0]));
  }

  /** A new edge of a face split has length 1. */
  @Override
  public void onEdgeAdded(Edge edge, Face[] oldFaces, Face[] newFaces) {
    lengths.set(edge, Integer.valueOf(1));
  }

  /** A removed edge keeps its length; nothing is handed on. */
  @Override
  public void onEdgeRemoved(Edge edge, Face[] oldFaces, Face[] newFaces) {
  }
}
