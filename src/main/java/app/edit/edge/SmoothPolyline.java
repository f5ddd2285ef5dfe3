/*
 * Lays out an edge as a polyline through its bend points, open or closed. drawStyle picks the
 * PathRouter route: a loop route for self-loops with fewer than two bends, otherwise the closed or
 * open route by the closed flag. Segment hit tests, bounds and intersection tests all walk the
 * same legs from source point through the bends to target point, and bounds and intersection also
 * take in visible labels. Every change to bends or the closed flag calls invalidate.
 */
package app.edit.edge;

import graph.base.ListCell;
import geom.NodeBounds;
import graph.io.FormatException;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SmoothPolyline extends EdgeLayout {

  /**
   * Selects routeClosed over routeOpen in drawStyle; kept by the copy constructor and written by
   * writeState.
   */
  private boolean closed;

  public SmoothPolyline() {
    this.closed = false;
  }

  /**
   * The closed state is copied only from another SmoothPolyline; anything else starts open.
   */
  public SmoothPolyline(EdgeLayout bendList) {
    super(bendList);

    if (bendList instanceof SmoothPolyline) {
      this.closed = ((SmoothPolyline) bendList).isClosed();
    } else {
      this.closed = false;
    }
  }

  @Override
  public EdgeLayout createCopy(EdgeLayout bendList) {
    return new SmoothPolyline(bendList);
  }

  /**
   * Determines if this is a closed polyline.
   *
   * Input parameters:
   * @param closed if set to true, polyline will be closed
   *
   */
  public void setClosed(boolean closed) {
    if (closed != this.closed) {
      this.closed = closed;
      invalidate();
    }
  }

  /**
   * Is this a closed polyline.
   */
  public boolean isClosed() {
    return closed;
  }

  // documentation inherited from EdgeLayout
  @Override
  public Node insertPoint(double x, double y, Node ref, int delta) {
    Node pt = new Node(this, x, y);
    insertPointAt(pt, ref, delta);
    return pt;
  }

  // documentation inherited from EdgeLayout
  @Override
  public void insertPointAt(Node p, Node ref, int delta) {
    // When inserting before the last point or after the first, the cell comes straight from
    // lastCell or firstCell rather than from findCell.
    if (delta == 0) {
      if ((points.size() > 0) && (ref == points.lastElement())) {
        points.insertBefore(p, points.lastCell());
      } else {
        points.insertBefore(p, points.findCell(ref));
      }
    } else if ((points.size() > 0) && (ref == points.firstElement())) {
      points.insertAfter(p, points.firstCell());
    } else {
      points.insertAfter(p, points.findCell(ref));
    }

    invalidate();
  }

  // documentation inherited from EdgeLayout
  @Override
  public Node addPointAt(double x, double y) {
    // Hits 1..size insert the point before point index-1. A miss (0) or a hit on the segment into
    // the target (size+1) falls back to addPoint.
    int index = findSegmentIndex(x, y);
    // With bends A and B, a hit on A to B returns 2, so the point is inserted before B, between A
    // and B.
    if ((index > 0) && (index <= points.size())) {
      return insertPoint(x, y, (Node) points.elementAt(index - 1), 0);
    } else {
      return addPoint(x, y);
    }
  }

  // documentation inherited from EdgeLayout
  @Override
  public Node removePoint(Node point) {
    points.remove(point);

    invalidate();
    return point;
  }

  // documentation inherited from EdgeLayout
  @Override
  public int findSegmentIndex(double xpos, double ypos) {
    // Self-loops with fewer than two bends use the inherited hit test, matching the loop route
    // drawStyle gives them.
    if ((getEdge().isSelfLoop()) && (pointCount() < 2)) {
      return super.findSegmentIndex(xpos, ypos);
    }

    // update runs first when the layout is dirty, so source and target points are read after it.
    if (isDirty()) {
      update();
    }

    Point2D p = getSourcePoint();
    double x1 = p.getX();
    double y1 = p.getY();
    double x2;
    double y2;
    // Legs are numbered from 1 (source to first bend) so 0 can mean a miss; a squared distance
    // under 25 is a distance under 5 pixels.
    int herespot = 1;

    for (ListCell pCell = points.firstCell(); (pCell != null);
        pCell = pCell.getSucc(), herespot++) {
      Node pNode = (Node) pCell.getInfo();
      x2 = pNode.getX();
      y2 = pNode.getY();
      if (Line2D.ptSegDistSq(x1, y1, x2, y2, xpos, ypos) < 25) {
        return herespot;
      }
      x1 = x2;
      y1 = y2;
    }

    p = getTargetPoint();
    if (Line2D.ptSegDistSq(x1, y1, p.getX(), p.getY(), xpos, ypos) < 25) {
      return herespot;
    }

    return 0;
  }

  // documentation inherited from EdgeLayout
  @Override
  Rectangle2D.Float computeBounds(Rectangle2D.Float bbox) {
    // Self-loops with fewer than two bends take the inherited bounds, widened by their single bend
    // when there is one.
    if ((getEdge().isSelfLoop()) && (pointCount() < 2)) {
      bbox = super.computeBounds(bbox);
      if (pointCount() == 1) {
        Node pt = points.head();
        bbox.add(pt.getX(), pt.getY());
      }
      return bbox;
    }

    // Starts from a 1x1 box at the target point, reusing the passed rectangle when given, then
    // adds bends and both ports' bounds.
    Point2D point = getTargetPoint();
    if (bbox != null) {
      bbox.setFrame(point.getX(), point.getY(), 1, 1);
    } else {
      bbox = new Rectangle2D.Float((float) point.getX(), (float) point.getY(),
          1, 1);
    }
    for (ListCell pCell = points.firstCell(); (pCell != null); pCell = pCell.getSucc()) {
      Node pNode = (Node) pCell.getInfo();
      bbox.add(pNode.getX(), pNode.getY());
    }

    Port source = getSourcePort();
    Port target = getTargetPort();
    source.addBounds(bbox, getSourceRealizer());
    target.addBounds(bbox, getTargetRealizer());

    // Labels widen the box through separate min/max values; only visible labels with text or an
    // icon count, and the frame is set once at the end.
    double minX = bbox.getX();
    double maxX = minX + bbox.getWidth();
    double minY = bbox.getY();
    double maxY = minY + bbox.getHeight();

    for (int i = labelCount() - 1; i >= 0; i--) {
      EdgeLabel bend = getLabel(i);

      if (bend.isVisible()
          && ((bend.getText().length() != 0) || (bend.getIcon() != null))) {
        NodeBounds lblbox = bend.getBounds();

        maxX = Math.max(lblbox.x + lblbox.width, maxX);
        minX = Math.min(lblbox.x, minX);
        maxY = Math.max(lblbox.y + lblbox.height, maxY);
        minY = Math.min(lblbox.y, minY);
      }
    }
    bbox.setFrame(minX, minY, maxX - minX, maxY - minY);

    return bbox;
  }

  // documentation inherited from EdgeLayout
  @Override
  public boolean intersects(Rectangle2D bbox, boolean labels) {
    // Cached bounds allow an early reject only when the layout is not dirty.
    if (!isDirty() && (cachedBounds != null)) {
      if (!cachedBounds.intersects(bbox)) {
        return false;
      }
    }
    // Point containment tests run before the label and leg crossing tests.
    if (points.size() > 0) {
      for (ListCell pCell = points.firstCell(); (pCell != null);
          pCell = pCell.getSucc()) {
        Node pNode = (Node) pCell.getInfo();
        if (bbox.contains(pNode.getX(), pNode.getY())) {
          return true;
        }
      }
    }

    Point2D targetPoint = getTargetPoint();
    if (bbox.contains(targetPoint)) {
      return true;
    }

    Point2D point = getSourcePoint();
    if (bbox.contains(point)) {
      return true;
    }

    if (labels) {
      for (int i = labelCount() - 1; i >= 0; i--) {
        EdgeLabel bend = getLabel(i);
        if (bend.isVisible()
            && ((bend.getText().length() != 0) || (bend.getIcon() != null))) {
          NodeBounds lblbox = bend.getBounds();
          if (bbox.intersects(lblbox.x, lblbox.y, lblbox.width, lblbox
              .height)) {
            return true;
          }
        }
      }
    }

    // Walks legs from the source point through each bend; the final leg to the target is tested on
    // return.
    double x1 = point.getX();
    double y1 = point.getY();

    if (points.size() > 0) {
      for (ListCell pCell = points.firstCell(); (pCell != null);
          pCell = pCell.getSucc()) {
        Node pNode = (Node) pCell.getInfo();
        if (bbox.intersectsLine(x1, y1, pNode.getX(), pNode.getY())) {
          return true;
        }
        x1 = pNode.getX();
        y1 = pNode.getY();
      }
    }

    return bbox.intersectsLine(x1, y1, targetPoint.getX(), targetPoint.getY());
  }

  // documentation inherited from EdgeLayout
  @Override
  protected byte drawStyle(Point2D s, Point2D e) {
    boolean hereflag = false;

    // A self-loop with no bends gets one added through addPoint, above the source port by the node
    // height plus 10, and then takes the loop route; a self-loop with exactly one bend takes the
    // loop route as is.
    if (getEdge().isSelfLoop()) {
      if (pointCount() == 0) {
        NodeRealizer onr = getSourceRealizer();
        addPoint(getSourcePort().screenX(onr), getSourcePort().screenY(onr)
                - 10.0 - onr.getHeight());
        hereflag = true;
      } else if (pointCount() == 1) {
        hereflag = true;
      }
    }

    if (hereflag) {
      return PathRouter.routeLoop(this, outline, s, e);
    } else if (closed) {
      return PathRouter.routeClosed(this, outline, s, e);
    } else {
      return PathRouter.routeOpen(this, outline, s, e);
    }
  }

  // documentation inherited from EdgeLayout
  @Override
  public void exportPath(Region region) {
    region.addPath(getPath().getPathIterator(null));
  }

  // documentation inherited from EdgeLayout
  @Override
  public void writeState(ObjectOutputStream out) throws IOException {
    // Version 1 appends the closed flag after the inherited state.
    out.writeByte(1);
    super.writeState(out);
    out.writeBoolean(closed);
  }

  // documentation inherited from EdgeLayout
  @Override
  public void readState(ObjectInputStream in) throws IOException,
      ClassNotFoundException {
    // Version 0 carries no closed flag and reads as open; version 1 reads the flag; any other
    // version throws FormatException.
    switch (in.readByte()) {
      case 0:
        super.readState(in);
        closed = false;
        break;
      case 1:
        super.readState(in);
        closed = in.readBoolean();
        break;
      default:
        throw new FormatException();
    }
  }

}
