package layout.edge;

import geom.NodeBounds;
import graph.base.ItemList;
import layout.geom.Point;
import layout.geom.Point2;

/**
 * A node label model that puts the label anywhere: the model parameter is a {@link FreeOffset},
 * the label's upper left corner relative to the node's.
 */
public class FreeLabelModel implements DefaultLayerer {
  private double x, y;

  /** The offset of a label from its node's upper left corner. */
  public static class FreeOffset {
    /**
     * Package-private, so the model reads the offsets directly.
     */
    double dx, dy;

    public FreeOffset(double dx, double dy) {
      this.dx = dx;
      this.dy = dy;
    }

    public void setOffset(double dx, double dy) {
      this.dx = dx;
      this.dy = dy;
    }
  }

  /** The offset of new labels. */
  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /**
   * A new offset on every call, so changing a returned one leaves the offset of later new labels
   * as it is.
   */
  public Object getKey() { return new FreeOffset(x, y); }

  public Point computeLabelPosition(Point2 size, NodeLayout n, Object parameter) {
    // Any other parameter, null included, places the label at the offset of new labels.
    FreeOffset o = parameter instanceof FreeOffset ? (FreeOffset) parameter : (FreeOffset) getKey();
    return new Point(n.getX() + o.dx, n.getY() + o.dy);
  }

  public Object getLabelParameter(NodeBounds box, NodeLayout n) {
    // The inverse of computeLabelPosition: a box at (50, 40) on a node at (30, 30) gives the
    // offset (20, 10).
    return new FreeOffset(box.getX() - n.getX(), box.getY() - n.getY());
  }

  /**
   * Exactly one candidate, at the label's current parameter.
   */
  public ItemList createLabelCollection(LabelLayout label, NodeLayout n) {
    ItemList result = new ItemList();
    Object v = label.getModelParameter();
    result.add(new EdgeLabelLayout(computeLabelPosition(label.getSize(), n, v), label.getSize(), v, label));
    return result;
  }
}
