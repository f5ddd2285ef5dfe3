package app.layout;

import app.geom.Region;
import graph.base.ItemList;
import layout.edge.EdgePort;
import layout.edge.NodeLayout;
import layout.geom.Point;
import layout.geom.Point2;

/**
 * The model of an edge label of a given size: it puts the label beside the edge path, at a
 * share of the path's length and on its left or right side, a given distance away. Its keys
 * are {@link Place}s.
 */
public class ChangeSource implements layout.edge.ChangeSource {
  /** A place beside the path: share of the path's length, side 1 (left) or -1 (right). */
  public static class Place extends CostKey.Weight {
    private final int side;

    public Place(double share, int side) {
      super(share);
      this.side = side;
    }

    public int side() { return side; }

    public String toString() {
      return value() + (side > 0 ? " left" : " right");
    }
  }

  /**
   * The middle is tried first, then the quarters; placeLabels makes candidates in this order.
   */
  private static final double[] SHARES = {0.5, 0.25, 0.75};

  private final Point2 size;
  private final double distance;

  public ChangeSource(Point2 size, double distance) {
    this.size = size;
    this.distance = distance;
  }

  public Object defaultKey() {
    return new Place(0.5, 1);
  }

  /** The box of the label at the place key, for the path port between nodes src and tgt. */
  public Region placeLabel(String text, BaseEditor port, NodeLayout src, NodeLayout tgt, Object key) {
    // A key that is not a Place falls back to the default: middle, side 1.
    Place place = (Place) (key instanceof Place ? key : defaultKey());
    Point[] p = port.path(src, tgt);
    double length = 0;
    for (int i = 1; i < p.length; i++) length += p[i - 1].distance(p[i]);
    // walk to the segment that holds the share
    double rest = place.value() * length;
    int i = 1;
    // The walk never passes the last segment, so a share above 1 stays on it and Math.min below
    // stops at its end.
    while (i < p.length - 1 && rest > p[i - 1].distance(p[i])) {
      rest -= p[i - 1].distance(p[i]);
      i++;
    }
    double seg = p[i - 1].distance(p[i]);
    // A zero-length segment takes direction (1, 0), which avoids dividing by zero.
    double dx = seg > 0 ? (p[i].x - p[i - 1].x) / seg : 1;
    double dy = seg > 0 ? (p[i].y - p[i - 1].y) / seg : 0;
    double qx = p[i - 1].x + dx * Math.min(rest, seg);
    double qy = p[i - 1].y + dy * Math.min(rest, seg);
    // the normal on the chosen side, far enough that the box keeps the distance
    double nx = -dy * place.side(), ny = dx * place.side();
    double w = size.getWidth(), h = size.getHeight();
    // On a horizontal segment (dx 1, dy 0) the normal is vertical, so off = distance + h / 2 and
    // the box edge is distance from the path.
    double off = distance + Math.abs(nx) * w / 2 + Math.abs(ny) * h / 2;
    return new Region(qx + nx * off - w / 2, qy + ny * off - h / 2, w, h);
  }

  /** A candidate at each place: three shares of the length, both sides. */
  public ItemList placeLabels(EdgePort label, BaseEditor port, NodeLayout src, NodeLayout tgt) {
    ItemList candidates = new ItemList();
    for (double share : SHARES) {
      // Side 1 before -1, so each share yields two candidates, six in all, none fixed.
      for (int side = 1; side >= -1; side -= 2) {
        Place place = new Place(share, side);
        Region box = placeLabel(label.getLabelText(), port, src, tgt, place);
        candidates.add(new LabelOnEdge(box, label.getLabelText(), place, label, false));
      }
    }
    return candidates;
  }
}
