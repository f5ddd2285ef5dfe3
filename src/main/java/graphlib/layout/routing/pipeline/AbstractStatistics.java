package graphlib.layout.routing.pipeline;

/**
 * Times, in milliseconds, that the stages of a routing run took.
 */
public abstract class AbstractStatistics {
  /**
   * totalTime is a long. The stage times are int milliseconds.
   */
  public long totalTime;
  public int embedderTime;
  public int orthogonalizationTime;
  public int compactionTime;
}
