package app.layout.orthogonal;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A face of a {@link GraphMap}: the cyclic sequence of darts that bound it, each dart pointing
 * to the next one's source.
 */
public class Face {
  /**
   * Filled and rewritten by GraphMap, which reuses a Face when its darts are unchanged.
   */
  final List<Edge> darts = new ArrayList<>();
  final int id;

  Face(int id) {
    this.id = id;
  }

  /** The bounding darts in face order; the cursor is cyclic ({@code cyclicNext}). */
  public EdgeCursor edges() {
    // A copy: later changes to darts do not reach the cursor.
    return new EdgeSet(darts.toArray()).edges();
  }

  public int size() {
    return darts.size();
  }

  public String toString() {
    return "face " + id + " " + darts;
  }
}
