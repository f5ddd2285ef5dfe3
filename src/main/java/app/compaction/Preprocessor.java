package app.compaction;

import java.util.Iterator;

/**
 * Gives every segment of a list a feasible start position: the longest path that reaches it in
 * the constraint network.
 */
public class Preprocessor {

  public void process(SegmentList list) {
    list.computeLongestPaths();
    for (Iterator i = list.iterator(); i.hasNext(); ) {
      Segment seg = (Segment) i.next();
      // Start at 0; pairs without a path give -1 and a segment reaches itself with 0, so neither
      // lowers the position.
      int pos = 0;
      for (Iterator j = list.iterator(); j.hasNext(); ) {
        pos = Math.max(pos, list.getLongestPath((Segment) j.next(), seg));
      }
      seg.setPosition(pos);
    }
  }
}
