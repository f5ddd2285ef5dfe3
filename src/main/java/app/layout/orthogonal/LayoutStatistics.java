package app.layout.orthogonal;

/** Counts and phase times (ms) of the last run of {@link OrthogonalLayouter}. */
public class LayoutStatistics {
  public int nodeCount;
  public int edgeCount;
  public int unreversedEdgeCount;
  public int nodesBeforeCompaction;
  public int nodesAfterCompaction;
  public long layeringTime;
  public long routingTime;
  public long compactionTime;
  public long elapsedTime;

  /**
   * Sets every count and time back to zero; a field added to this class is only cleared once it is
   * added here too.
   */
  public void reset() {
    nodeCount = edgeCount = unreversedEdgeCount = 0;
    nodesBeforeCompaction = nodesAfterCompaction = 0;
    layeringTime = routingTime = compactionTime = elapsedTime = 0;
  }
}
