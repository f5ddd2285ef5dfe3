package graph.layout.orthogonal;

import app.compaction.Compactor;
import app.compaction.Preprocessor;
import app.compaction.SegmentList;
import graphkit.layout.ortho.shape.ShapeGraph;

/**
 * Longest-path compaction toward the origin: every segment takes the smallest position its
 * constraints allow.
 */
public class ForwardCompactor implements Compactor {

  public void compact(ShapeGraph graph, SegmentList first, SegmentList second) {
    // One Preprocessor serves both lists, the first before the second.
    Preprocessor pre = new Preprocessor();
    pre.process(first);
    pre.process(second);
  }
}
