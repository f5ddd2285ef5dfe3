/*
 * Draws an edge as a smoothed path through its bend points, with the amount of rounding set by a
 * tension in [0, 1]. drawStyle builds the curve from the source port through each bend to the
 * target port, flattens it and hands it to PathRouter; with no bends or tension 1 the plain open
 * route is used instead. segmentIndexAt tests the straight legs between bends with a 5-pixel
 * tolerance, and point insertion and hit tests build on it. Every change to bends or tension calls
 * invalidate so the curve is rebuilt.
 */
package app.edit.edge;

import graph.base.ListCell;
import graph.io.FormatException;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SmoothCurve extends EdgeLayout {
	/**
	 * Scratch path, reset and rebuilt on each curved drawStyle call.
	 */
	private final GeneralPath path = new GeneralPath();

  private static final double DEFAULT_TENSION = 0.5d;

  /**
   * The current relative curvature.
   */
  private double tension = .1;

  public SmoothCurve() {
  }

  /**
   * Tension is copied only from another SmoothCurve; any other layout leaves the initial 0.1.
   */
  public SmoothCurve(EdgeLayout bends) {
    super(bends);
    if (bends instanceof SmoothCurve) {
      setTension(((SmoothCurve)bends).getTension());
    }
  }

  @Override
  public EdgeLayout createCopy(EdgeLayout bends) {
    return new SmoothCurve(bends);
  }

  @Override
  public Node insertPoint(double x, double y, Node ref  ,  int delta) {
    Node pt = new Node(this, x, y);
    insertPointAt(pt, ref, delta);
    return pt;
  }

  @Override
  public void insertPointAt(Node p, Node ref  ,  int delta) {
    if (delta == 0) {
      points.insertBefore(p, points.findCell(ref));
    } else {
      points.insertAfter(p, points.findCell(ref));
    }
    invalidate();
  }

  @Override
  public Node addPointAt(double x, double y) {
    // segmentIndexAt numbers legs from 0 (source to first bend). Leg 0 inserts before the first
    // bend, leg k after bend k-1: with bends A and B, a hit on B to target gives 2 and the point
    // goes after B. A miss (-1) returns null.
    int index = segmentIndexAt(x, y);
    if (index == 0) {
      Node first = points.firstCell() == null ? null : (Node) points.firstCell().getInfo();
      return insertPoint(x, y, first, 0);
    }
    if (index > 0) {
      return insertPoint(x, y, (Node) points.elementAt(index - 1), 1);
    }
    return null;
  }

  @Override
  public boolean containsPoint(double x, double y) {
    // Selected edges are hit near any straight leg of the bend polygon, not near the drawn curve.
    if(!isSelected()) {
      return super.containsPoint(x,y);
    }
    return segmentIndexAt(x,y) >= 0;
  }

  @Override
  public Node removePoint(Node point) {
    points.remove(point);
    invalidate();
    return point;
  }

  /**
   * Walks source port, bends, target port and returns the 0-based index of the first leg within 5
   * pixels of the point, or -1.
   */
  private int segmentIndexAt(double xpos, double ypos) {
    int herespot = 0;
    double x1 = getSourcePort().screenX(getSourceRealizer());
    double y1 = getSourcePort().screenY(getSourceRealizer());
    double x2;
    double y2;

    PortCursor pc = pointCursor();
    while(pc.hasNext()) {
      Node pNode = pc.current();
      x2 = pNode.getX();
      y2 = pNode.getY();
      if (Line2D.ptSegDist(x1,y1,x2,y2,xpos,ypos) < 5) {
        return herespot;
      }
      x1 = x2;
      y1 = y2;
      pc.next();
      herespot++;
    }

    if (Line2D.ptSegDist(x1,y1,getTargetPort().screenX(getTargetRealizer()),getTargetPort().screenY(getTargetRealizer()),xpos,ypos) < 5) {
      return herespot;
    }
    return -1;
  }

  @Override
  protected byte drawStyle(Point2D s, Point2D e) {
    if (pointCount() == 0  || tension >= 1) {
      return PathRouter.routeOpen(this, outline,s,e);
    }
    else {
      int n = pointCount();

      // t is the fraction of each leg cut away on both sides of a bend. Each corner becomes a
      // straight run to the point u of the way along the incoming leg, then a quadratic with the
      // bend as control, ending t of the way along the outgoing leg. Tension 0.5 gives t = 0.25
      // and u = 0.75; tension 0 is special-cased to t = 0, which takes the midpoint branch below.
      float t = tension == 0.0 ? 0f : (float)(1.0d - tension) * 0.5f;
      float u = 1f - t;

      outline.reset();

      path.reset();
      NodeRealizer nr = getSourceRealizer();
      Port source = getSourcePort();

      float x1 = (float) source.screenX(nr);
      float y1 = (float) source.screenY(nr);
      path.moveTo(x1, y1);

      // x2/y2 hold the previous vertex, starting at the source port; x/y hold the bend whose
      // corner is drawn next.
      float x2 = x1;
      float y2 = y1;

      PortCursor pc = pointCursor();
      Node currentNode = pc.current();
      float x = (float) currentNode.getX();
      float y = (float) currentNode.getY();
      pc.next();

      // Rounds the corners of all bends but the last; the last bend is joined to the target after
      // the loop.
      for (int i = 1; i < n; i++) {
        currentNode = pc.current();
        float nextX = (float) currentNode.getX();
        float nextY = (float) currentNode.getY();

        if(t > 0) {
          path.lineTo(u * x + t * x2, u * y + t * y2);
          path.quadTo(x, y, t * nextX + u* x, t * nextY + u* y);
          x2 = x;
          y2 = y;          
          x = nextX;
          y = nextY;
        } else {
          // Each quadratic ends halfway along the outgoing leg, so consecutive arcs meet at leg
          // midpoints.
          path.quadTo(x, y, (x + nextX ) * 0.5f, (y + nextY) * 0.5f);
          x = nextX;
          y = nextY;
        }
        pc.next();
      }

      nr = getTargetRealizer();
      Port target = getTargetPort();

      x1 = (float) target.screenX(nr);
      y1 = (float) target.screenY(nr);
      if (t > 0) {
        path.lineTo(u * x + t * x2, u * y + t * y2);
        path.quadTo(x, y, t * x1 + u* x, t * y1 + u* y);
        path.lineTo(x1,y1);
      } else {
        path.quadTo(x, y, x1,y1);
      }
      // Arguments run left to right, so the first outline is the just-filled flattened path and
      // the assignment installs a new empty path, sized from the point count, as the field the
      // router writes into.
      outline.append(path.getPathIterator(null,0.5d),false);
      return PathRouter.routeFlattened(this, outline,
                   outline = new GeneralPath(GeneralPath.WIND_NON_ZERO,pointCount()+4)
                         ,s,e);
    }
  }

  /**
   * Selected edges also count as touching when the rectangle holds any bend or either port;
   * unselected ones only through their own selected bends.
   */
  @Override
  public boolean touches(Rectangle2D rect) {
    if (super.touches(rect)) {
      return true;
    }

    if(isSelected()) {
      for (ListCell pCell = points.firstCell(); (pCell != null); pCell = pCell.getSucc()) {
        Node pNode = (Node)pCell.getInfo();
        if (rect.contains(pNode.getX(),pNode.getY())) {
          return true;
        }
      }

      //check positions of source-/targetport
      NodeRealizer nr = getSourceRealizer();
      Port source = getSourcePort();
      if(rect.contains(source.screenX(nr),source.screenY(nr))) {
        return true;
      }

      nr = getTargetRealizer();
      Port target = getTargetPort();
      if(rect.contains(target.screenX(nr),target.screenY(nr))) {
        return true;
      }
    } else {
      for (ListCell pCell = points.firstCell(); (pCell != null); pCell = pCell.getSucc()) {
        Node pNode = (Node)pCell.getInfo();
        if (pNode.isSelected() && rect.contains(pNode.getX(),pNode.getY())) {
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public void addToBounds(Rectangle2D rect) {
    super.addToBounds(rect);

    if(isSelected()) {
      for (ListCell pCell = points.firstCell(); (pCell != null); pCell = pCell.getSucc()) {
        Node pNode = (Node)pCell.getInfo();
        rect.add(pNode.getX(),pNode.getY());
      }

      //include positions of source-/targetport
      NodeRealizer nr = getSourceRealizer();
      Port source = getSourcePort();
      rect.add(source.screenX(nr),source.screenY(nr));

      nr = getTargetRealizer();
      Port target = getTargetPort();
      rect.add(target.screenX(nr),target.screenY(nr));
    } else {
      for (ListCell pCell = points.firstCell(); (pCell != null); pCell = pCell.getSucc()) {
        Node pNode = (Node)pCell.getInfo();
        if (pNode.isSelected()) {
          rect.add(pNode.getX(),pNode.getY());
        }
      }
    }
  }

  @Override
  protected void paintOutline(Graphics2D g) {
    // Handles are painted first, so the outline is drawn over them.
    super.paintHandles(g);
    super.paintOutline(g);
  }

  @Override
  public void writeState(ObjectOutputStream out) throws IOException {
    out.writeByte(0);
    super.writeState(out);
    out.writeDouble(getTension());
  }

  @Override
  public void readState(ObjectInputStream in) throws IOException,
                                                     ClassNotFoundException {
    switch(in.readByte()) {
      case 0:
        super.readState(in);
        setTension(in.readDouble());
        break;
      default:
        throw new FormatException();
    }
  }


    public double getTension() {
        return tension;
    }

    /**
     * Rejects values outside [0, 1]; invalidates only when the value actually changes.
     */
    public void setTension(double tension) {
        if (tension < 0.0 || tension > 1.0) {
            throw new IllegalArgumentException();
        }
        if(this.tension != tension) {
            this.tension = tension;
            invalidate();
        }
    }
}
