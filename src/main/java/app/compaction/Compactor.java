/*
 * Declares one compaction entry point taking a shape graph and two segment layers.
 */
package app.compaction;

import graphkit.layout.ortho.shape.ShapeGraph;

/**
 * Interface for Compaction algorithms
 */

public interface Compactor {
  
  public void compact(ShapeGraph graph, SegmentList network1, SegmentList network2);

}
