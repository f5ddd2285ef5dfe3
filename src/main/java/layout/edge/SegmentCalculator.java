package layout.edge;

import app.edit.edge.EdgeLabel;
import app.edit.edge.EdgeLayout;
import geom.NodeBounds;
import graph.base.ItemList;

/**
 * An edge label model: the places of a label along its edge's path, at evenly spaced fractions
 * of the path's length (the model parameter, a Double).
 */
public class SegmentCalculator {
  private final int count;

  /** count places, at 1/(count+1), 2/(count+1) ... of the path. */
  public SegmentCalculator(int count) {
    this.count = count;
  }

  public ItemList createSegments(EdgeLabel label, EdgeLayout edge, NodeLayout source, NodeLayout target) {
    ItemList segments = new ItemList();
    double old = label.getRatio();
    for (int i = 1; i <= count; i++) {
      // Example: count 3 gives 0.25, 0.5 and 0.75. Count 0 gives an empty list.
      Double ratio = (double) i / (count + 1);
      // The label's own ratio is moved to measure each place; it is put back only after the loop
      // completes.
      label.setRatio(ratio);
      NodeBounds b = label.getBounds();
      segments.add(new EdgeSegment(b.x, b.y, b.width, b.height, ratio));
    }
    label.setRatio(old);
    return segments;
  }
}
