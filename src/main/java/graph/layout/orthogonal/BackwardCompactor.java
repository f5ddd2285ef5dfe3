/*
 * Compacts two segment lists, first then second, each on its own: for each list the longest paths
 * between its segments are computed, then every segment is placed at the list's extent minus the
 * longest path that leaves it.
 */
package graph.layout.orthogonal;

import app.compaction.Compactor;
import app.compaction.Segment;
import app.compaction.SegmentList;
import graphkit.layout.ortho.shape.ShapeGraph;

import java.util.Iterator;

/**
 * Longest-path compaction away from the origin: every segment takes the largest position its
 * constraints allow within the extent of the drawing.
 */
public class BackwardCompactor implements Compactor {

  public void compact(ShapeGraph graph, SegmentList first, SegmentList second) {
    compactLayer(first);
    compactLayer(second);
  }

  private void compactLayer(SegmentList list) {
    // The longest paths must be computed here, before any getLongestPath call below reads them.
    list.computeLongestPaths();
    // extent becomes the longest path between any two segments, the span the list needs; it stays
    // 0 for an empty list.
    int extent = 0;
    for (Iterator i = list.iterator(); i.hasNext(); ) {
      Segment a = (Segment) i.next();
      for (Iterator j = list.iterator(); j.hasNext(); ) {
        extent = Math.max(extent, list.getLongestPath(a, (Segment) j.next()));
      }
    }
    for (Iterator i = list.iterator(); i.hasNext(); ) {
      Segment seg = (Segment) i.next();
      int tail = 0;
      for (Iterator j = list.iterator(); j.hasNext(); ) {
        tail = Math.max(tail, list.getLongestPath(seg, (Segment) j.next()));
      }
      // tail is the longest path from seg to any segment, so seg is placed that far short of the
      // extent: with extent 10 and tail 4 the position is 6.
      seg.setPosition(extent - tail);
    }
  }
}
