package app.layout;

/**
 * Rates a candidate by what it overlaps: 1 for none, 0.5 for nodes or edges, 0 for both.
 */
public class DefaultFilter implements Filter {
  public double computeCost(EdgeInsertion candidate) {
    // Counts kinds, not amounts: five node overlaps rate like one, 0.5.
    int kinds = (candidate.nodeOverlap() > 0 ? 1 : 0) + (candidate.edgeOverlap() > 0 ? 1 : 0);
    return 1 - kinds / 2.0;
  }
}
