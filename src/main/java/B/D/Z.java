package B.D;

import graph.base.Embedding;
import graph.util.ArrayFactory;

/** Node maps backed by arrays indexed by node index. */
public final class Z {
  private Z() {
  }

  public static Embedding A(int[] values) {
    // The array is read by node index, so it must cover every node.
    return ArrayFactory.wrap(values);
  }

  public static graph.base.EdgeMap A(boolean[] values) {
    return ArrayFactory.createEdgeMap(values);
  }
}
