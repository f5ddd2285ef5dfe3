package layout.edge;

import geom.NodeBounds;
import graph.base.ItemIterator;
import graph.base.ItemList;
import layout.geom.Point;
import layout.geom.Point2;

/**
 * A node label model: the places where a label may stand around or inside its node, each named
 * by a model parameter. The other names of a member are synonyms that the callers use.
 */
public interface DefaultLayerer {
  /** The parameter of a new label. */
  Object getKey();

  /** The upper left corner of a label of the given size at the place named by parameter. */
  Point computeLabelPosition(Point2 labelSize, NodeLayout node, Object parameter);

  /** The parameter whose place is nearest to the label box. */
  Object getLabelParameter(NodeBounds labelBounds, NodeLayout node);

  /** One candidate (an {@link EdgeLabelLayout}) for each place of the label. */
  ItemList createLabelCollection(LabelLayout label, NodeLayout node);

  /**
   * Same as getKey: the parameter of a new label.
   */
  default Object getDefaultValue() { return getKey(); }
  /**
   * Same as computeLabelPosition.
   */
  default Point getLabelLocation(Point2 labelSize, NodeLayout node, Object parameter) {
    return computeLabelPosition(labelSize, node, parameter);
  }
  /** The places of the label as {@link EdgeSegment}s (box and parameter of each candidate). */
  default ItemList createSegments(LabelLayout label, NodeLayout node) {
    ItemList segments = new ItemList();
    // Segments follow the order of the collection. Every element must be a LabelCandidate, or the
    // cast throws ClassCastException.
    for (ItemIterator it = createLabelCollection(label, node).iterator(); it.ok(); it.next()) {
      LabelCandidate c = (LabelCandidate) it.current();
      // The candidate's cost key becomes the segment's target, the parameter that puts the label
      // in that box.
      segments.add(new EdgeSegment(c.x(), c.y(), c.width(), c.height(), c.costKey()));
    }
    return segments;
  }
}
