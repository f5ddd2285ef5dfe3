/*
 * Models an edge whose bends are joined by a chain of cubic Bézier curves instead of straight
 * segments. The bends live in the inherited points list, and every insert or removal calls
 * invalidatePath so that buildPath regenerates the shape. buildPath turns the source port, the
 * bends and the target port into control points, flattens the curve, and hands the result to
 * PathUtils.locate. Hit testing, bounds and rectangle checks work on the straight polyline through
 * the source port, the bends and the target port. State is written with a leading record byte that
 * readState checks.
 */
package app.edit.edge;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import graph.base.ListCell;
import graph.io.FormatException;

public class CurveShape extends EdgeLayout 
{
    /**
     * Flatness passed to getPathIterator: the largest distance the flattened line segments may
     * stray from the true curve.
     */
    private final static double CURVE_SMOOTHNESS = 0.75;

    /**
     * Scratch path for the unflattened Bézier chain; it is reset and refilled on every build that
     * has bends.
     */
    private final GeneralPath curvePath;

    public CurveShape() {
        curvePath = new GeneralPath();
    }

    public CurveShape(EdgeLayout link) {
        super(link);
        curvePath = new GeneralPath();
    }

    @Override
    public EdgeLayout createCopy(EdgeLayout link) {
        return (new CurveShape(link));
    }

    @Override
    public Node addPointAt(double x, double y, Node ref, int offset) {
        Node node = new Node(this, x, y);
        insertPoint(node, ref, offset);
        return (node);
    }

    @Override
    public void insertPoint(Node node, Node ref, int offset) {
        // An offset of 0 places the bend before ref, and any other value places it after.
        if (offset == 0)
            points.insertBefore(node, points.cellOf(ref));
        else
            points.insertAfter(node, points.cellOf(ref));
        invalidatePath();
    }

    /**
     * Inserts a new bend before the bend with the index of the hit segment (at the end for the
     * segment into the target), or returns null when no segment is near.
     */
    @Override
    public Node findPointAt(double x, double y) {
        Node node = null;
        // Segment i ends at bend i, so inserting before bend i splits exactly the segment that was
        // hit.
        int i = indexNear(x, y);
        if (i >= 0)
            node = addPointAt(x, y, (Node) points.get(i), 0);
        return (node);
    }

    @Override
    public boolean isHit(double x, double y) 
    {
        // With bends hidden the superclass decides; with bends shown a hit means being near the
        // bend polyline.
        if (!isBendsVisible())
            return super.isHit(x, y);
        else
            return (indexNear(x, y) >= 0);
    }

    @Override
    public Node removePoint(Node node) {
        points.remove(node);
        invalidatePath();
        return (node);
    }

    // index of the segment lying within 5 units of the given point, or -1
    private int indexNear(double x, double y) {
        Port p1 = getSourcePort();
        double lastX = p1.screenX(getSourceRealizer());
        double lastY = p1.screenY(getSourceRealizer());

        int i = 0;

        for (ListCell cell = points.first(); cell != null; cell = cell.next(), ++i) {
            Node node = (Node) cell.getItem();
            double x2 = node.getX();
            double y2 = node.getY();
            // ptSegDist gives the plain distance from the point to the segment, so the threshold
            // below is 5 units.
            double distSq = Line2D.ptSegDist(lastX, lastY, x2, y2, x, y);
            if (distSq < 5.0)
                return (i);
            lastX = x2;
            lastY = y2;
        }

        // After the loop i equals the bend count, so the last segment into the target port gets
        // that index. With no bends it is 0.
        Port p2 = getTargetPort();
        double distSq = Line2D.ptSegDist(lastX, lastY, p2.screenX(getTargetRealizer()), p2.screenY(getTargetRealizer()), x, y);
        if (distSq < 5.0)
            return (i);

        return -1;
    }

    @Override
    protected byte buildPath(Point2D src, Point2D tgt) {
        byte segmap = 0;
        // With no bends the edge is located from shapePath alone, and curvePath is not touched.
        if (getPointCount() == 0)
            segmap = PathUtils.locate(this, shapePath, src, tgt);
        else {
            // Start and end ports take two slots; bends are used in pairs as the two controls of
            // one cubic, joined by midpoints. For example, 1 bend gives 2+2=4 points (source,
            // bend, bend, target); 3 bends give 2+5=7 points (source, b0, b1, mid(b1,b2), b2, b2,
            // target); 4 bends give 2+5=7 points.
            int len = 2;
            if ((getPointCount() & 1) == 1)
                len += ((3 * getPointCount() + 1) >> 1);
            else
                len += (3 * (getPointCount() >> 1) - 1);

            float[] xPts = new float[len];
            float[] yPts = new float[len];
            NodeRealizer rlz = getSourceRealizer();
            Port port = getSourcePort();
            xPts[0] = (float) port.screenX(rlz);
            yPts[0] = (float) port.screenY(rlz);
            int i = 1;
            // every third control point is the midpoint between neighbouring bends
            for (PortCursor corners = bendCursor(); corners.valid(); corners.next(), ++i) {
                Node node = corners.current();
                // Every third slot is a junction between two cubics; its point is filled in below.
                if ((i % 3) == 0) {
                    // The junction is the midpoint of this bend and the previous bend, so it lies
                    // on the line between the two neighbouring controls and the chain joins with a
                    // continuous tangent.
                    xPts[i] = (float) (node.getX() + xPts[i - 1]) / 2f;
                    yPts[i] = (float) (node.getY() + yPts[i - 1]) / 2f;
                    ++i;
                }
                xPts[i] = (float) node.getX();
                yPts[i] = (float) node.getY();
            }
            // An odd bend count leaves the last cubic one control short, so the last bend is used
            // twice.
            if ((i % 3) == 2) {
                xPts[i] = xPts[i - 1];
                yPts[i] = yPts[i - 1];
            }
            NodeRealizer nr = getTargetRealizer();
            port = getTargetPort();
            xPts[xPts.length - 1] = (float) port.screenX(nr);
            yPts[yPts.length - 1] = (float) port.screenY(nr);

            shapePath.reset();
            curvePath.reset();
            curvePath.moveTo(xPts[0], yPts[0]);
            // Each curveTo uses the three points after the current shared start, so point i+3
            // becomes the next start.
            for (i = 0; i < xPts.length - 3; i += 3) 
                curvePath.curveTo(xPts[i + 1], yPts[i + 1], xPts[i + 2], yPts[i + 2], xPts[i + 3], yPts[i + 3]);
            // The flattened form is appended, giving straight segments for locate and hit logic.
            shapePath.append(curvePath.getPathIterator(null, CURVE_SMOOTHNESS), false);
            // the flattened curve is passed on while a fresh path replaces it
            segmap = PathUtils.locate(this, shapePath, shapePath = new GeneralPath(GeneralPath.WIND_NON_ZERO, getPointCount() + 4), src, tgt);
        }
        return (segmap);
    }

    @Override
    public void expandBounds(Rectangle2D bounds) 
    {
        super.expandBounds(bounds);
        // With bends shown, every bend and both port positions widen the bounds; otherwise only
        // selected bends do.
        if (isBendsVisible()) 
        {
            for (ListCell cell = points.first(); cell != null; cell = cell.next()) 
            {
                Node node = (Node) cell.getItem();
                bounds.add(node.getX(), node.getY());
            }
            NodeRealizer rlz1 = getSourceRealizer();
            Port p1 = getSourcePort();
            bounds.add(p1.screenX(rlz1), p1.screenY(rlz1));
            NodeRealizer rlz2 = getTargetRealizer();
            Port p2 = getTargetPort();
            bounds.add(p2.screenX(rlz2), p2.screenY(rlz2));
        } 
        else 
            for (ListCell cell = points.first(); cell != null; cell = cell.next()) 
            {
                Node node = (Node) cell.getItem();
                if (node.isSelected())
                    bounds.add(node.getX(), node.getY());
            }
    }

    @Override
    public boolean intersectsRect(Rectangle2D rectangle) 
    {
        // Returns true if the superclass shape meets the rectangle, or if a qualifying point lies
        // inside it. The points are all bends plus both ports when bends are shown, and only
        // selected bends otherwise.
        if (!super.intersectsRect(rectangle)) 
        {
            if (isBendsVisible())
            {
                for (ListCell cell = points.first(); cell != null; cell = cell.next()) 
                {
                    Node node = (Node) cell.getItem();
                    if (rectangle.contains(node.getX(), node.getY()))
                        return (true);
                }
                NodeRealizer rlz1 = getSourceRealizer();
                Port p1 = getSourcePort();
                if (rectangle.contains(p1.screenX(rlz1), p1.screenY(rlz1)))
                    return (true);
                NodeRealizer rlz2 = getTargetRealizer();
                Port p2 = getTargetPort();
                if (rectangle.contains(p2.screenX(rlz2), p2.screenY(rlz2)))
                    return (true);
            } 
            else 
                for (ListCell cell = points.first(); cell != null; cell = cell.next())
                {
                    Node node = (Node) cell.getItem();
                    if (node.isSelected() && rectangle.contains(node.getX(), node.getY()))
                        return (true);
                }
            return (false);
        } 
        else
            return (true);
    }

    @Override
    protected void paintHead(Graphics2D g2) {
        // Paints the background before the head, so the head is drawn on top of it.
        super.paintBackground(g2);
        super.paintHead(g2);
    }

    @Override
    public void writeState(ObjectOutputStream out) throws IOException 
    {
        // Record type 0 precedes the superclass state. readState accepts only that value and
        // throws FormatException for any other, so the two methods must change together.
        out.writeByte(0);
        super.writeState(out);
    }

    @Override
    public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException 
    {
        byte recordType = in.readByte();
        switch (recordType) 
        {
        case 0:
            super.readState(in);
            break;
        default:
            throw new FormatException();
        }
    }
}
