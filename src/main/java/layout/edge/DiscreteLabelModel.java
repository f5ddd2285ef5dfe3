package layout.edge;

import geom.NodeBounds;
import graph.base.ItemList;
import layout.geom.Point;
import layout.geom.Point2;

/**
 * A node label model with a fixed set of places, one bit each of the mask given; the model
 * parameter is the place's bit as an Integer. Outside the node: 1 north, 2 north-west, 4
 * north-east, 8 east, 16 west, 32 south, 64 south-west, 128 south-east; inside: 256 centre, 512
 * bottom, 1024 top, 2048 left, 4096 right, 8192 top left, 16384 top right, 32768 bottom left,
 * 65536 bottom right. Labels keep the offset from the node's border.
 */
public class DiscreteLabelModel implements DefaultLayerer {
  /**
   * Only bits 1 to 65536 are ever looked at, so higher bits of the mask name no place.
   */
  private final int mask;
  private double offset;

  public DiscreteLabelModel(int mask, double offset) {
    this.mask = mask;
    this.offset = offset;
  }

  public void setOffset(double offset) { this.offset = offset; }

  /** Whether value is the bit of one place of this model. */
  public boolean acceptsValue(Object value) {
    if (!(value instanceof Integer)) return false;
    int v = (Integer) value;
    // Exactly one bit, and it must be in the mask. So 3 is rejected even when the mask holds both
    // 1 and 2.
    return Integer.bitCount(v) == 1 && (mask & v) != 0;
  }

  /** The lowest place of the mask. */
  public Object getKey() { return Integer.valueOf(Integer.lowestOneBit(mask)); }

  public Point computeLabelPosition(Point2 size, NodeLayout n, Object parameter) {
    double w = size.getWidth(), h = size.getHeight();
    double l = n.getX(), t = n.getY(), r = l + n.getWidth(), b = t + n.getHeight();
    // Left and top that centre the label on the node. Example: node x 0, width 30, label width 10
    // gives cx = 10.
    double cx = l + n.getWidth() / 2 - w / 2, cy = t + n.getHeight() / 2 - h / 2, o = offset;
    // A parameter that is not an Integer counts as 256. Any integer without a case below, 256
    // included, also centres the label.
    switch (parameter instanceof Integer ? (Integer) parameter : 256) {
      // Outside places keep a gap of o between the label and the border; the inside places from
      // 512 up keep o inside it.
      case 1: return new Point(cx, t - o - h);
      case 2: return new Point(l - o - w, t - o - h);
      case 4: return new Point(r + o, t - o - h);
      case 8: return new Point(r + o, cy);
      case 16: return new Point(l - o - w, cy);
      case 32: return new Point(cx, b + o);
      case 64: return new Point(l - o - w, b + o);
      case 128: return new Point(r + o, b + o);
      case 512: return new Point(cx, b - o - h);
      case 1024: return new Point(cx, t + o);
      case 2048: return new Point(l + o, cy);
      case 4096: return new Point(r - o - w, cy);
      case 8192: return new Point(l + o, t + o);
      case 16384: return new Point(r - o - w, t + o);
      case 32768: return new Point(l + o, b - o - h);
      case 65536: return new Point(r - o - w, b - o - h);
      default: return new Point(cx, cy);
    }
  }

  public Object getLabelParameter(NodeBounds box, NodeLayout n) {
    Point2 size = new Point2(box.getWidth(), box.getHeight());
    // With no place bit in the mask, the loop finds nothing and the model's key is returned.
    Object best = getKey();
    double bestD = Double.MAX_VALUE;
    // Compares upper left corners by squared distance. With the strict <, a tie keeps the lower
    // bit.
    for (int bit = 1; bit <= 65536; bit <<= 1) {
      if ((mask & bit) == 0) continue;
      Point p = computeLabelPosition(size, n, bit);
      double d = (p.x - box.getX()) * (p.x - box.getX()) + (p.y - box.getY()) * (p.y - box.getY());
      if (d < bestD) {
        bestD = d;
        best = Integer.valueOf(bit);
      }
    }
    return best;
  }

  public ItemList createLabelCollection(LabelLayout label, NodeLayout n) {
    ItemList result = new ItemList();
    // One candidate per place of the mask, in ascending bit order.
    for (int bit = 1; bit <= 65536; bit <<= 1) {
      if ((mask & bit) == 0) continue;
      Integer v = Integer.valueOf(bit);
      result.add(new EdgeLabelLayout(computeLabelPosition(label.getSize(), n, v), label.getSize(), v, label));
    }
    return result;
  }
}
