package app.compaction;

import graphkit.layout.ortho.shape.ShapeGraph;

/**
 * Interface for compaction components
 */
  
public interface CompactionStep {
  
  /**
   * Compact a graph according to two SegmentLists 
   */
  public void compact(ShapeGraph graph, SegmentList seg1, SegmentList seg2);

}
