package app.layout;

import graph.base.ItemIterator;
import graph.base.ItemList;
import layout.edge.NodeLayout;
import layout.geom.Point;

/**
 * The path of an edge as a layout graph keeps it: the end points as offsets from the centers of
 * the end nodes, and the bend points.
 */
public class BaseEditor {
  private final Point source;
  private final ItemList bends;
  private final Point target;

  public BaseEditor(Point source, ItemList bends, Point target) {
    this.source = source;
    this.bends = bends;
    this.target = target;
  }

  /** The points of the path in absolute coordinates, for end nodes laid out as given. */
  public Point[] path(NodeLayout src, NodeLayout tgt) {
    Point[] p = new Point[bends.size() + 2];
    // End = node center plus offset: a node at x 10 with width 20 and an offset x of 3 gives 10 +
    // 10 + 3 = 23.
    p[0] = new Point(src.getX() + src.getWidth() / 2 + source.x, src.getY() + src.getHeight() / 2 + source.y);
    int i = 1;
    // Bends are taken as they are, already absolute; the array holds both ends and every bend in
    // between.
    for (ItemIterator it = bends.iterator(); it.hasNext(); it.next()) p[i++] = (Point) it.current();
    p[i] = new Point(tgt.getX() + tgt.getWidth() / 2 + target.x, tgt.getY() + tgt.getHeight() / 2 + target.y);
    return p;
  }
}
