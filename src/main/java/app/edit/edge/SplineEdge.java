/*
 * Lays an edge out as a natural cubic spline through the source port, each bend and the target
 * port. hitTest gathers those control points, fits one cubic per span and axis with
 * computeSplines, and samples every span into path as short lines. findSegment walks that
 * flattened path to find which stretch between bends lies near a point, and addPointAt inserts a
 * bend there. Changes to the bend list call invalidate.
 */
package app.edit.edge;

import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import graph.io.FormatException;

public class SplineEdge extends EdgeLayout {
    /**
     * Two bends give three spans, so 36 lineTo calls follow the moveTo.
     */
    private static final int SEGMENTS_PER_SPAN = 12;

    public SplineEdge() {
    }

    public SplineEdge(EdgeLayout e1) {
        super(e1);
    }

    @Override
    public EdgeLayout copy(EdgeLayout super_copy) {
        return new SplineEdge(super_copy);
    }

    @Override
    public Node insertPoint(double x, double y, final Node node, int position) {
        Node newPoint = new Node(this, x, y);
        attachPoint(newPoint, node, position);

        return newPoint;
    }

    @Override
    public void attachPoint(Node point, Node existing, int position) {
        // 0 inserts before existing; any other value inserts after it.
        if (position == 0) {
            points.insertBefore(point, points.findCell(existing));
        } else {
            points.insertAfter(point, points.findCell(existing));
        }
        invalidate();
    }

    @Override
    public Node addPointAt(double x, double y) {
        int segment = findSegment(x, y);
        // Segment 1 runs from the source to the first bend, and segment k ends at bend k. So
        // segment 3 inserts after points.elementAt(1), and 0 means no hit and inserts nothing.
        if (segment == 1) {
            return insertPoint(x, y, (Node)points.elementAt(0), 0);
        } else if (segment > 1) {
            return insertPoint(x, y, (Node)points.elementAt(segment - 2), 1);
        } else {
            return null;
        }
    }

    @Override
    public Node removePoint(final Node point) {
        points.remove(point);
        invalidate();
        // Returns the given point whether or not it was in the list.
        return point;
    }

    @Override
    protected byte hitTest(Point2D worldPoint, Point2D viewPoint) {
        // With no bends, the current path is tested without spline fitting.
        if (pointCount() == 0) {
            return HitTester.calculate(this, this.path, worldPoint, viewPoint);
        }

        // Build the control points
        int numPoints = pointCount() + 2;
        int[] x = new int[numPoints];
        int[] y = new int[numPoints];

        NodeRealizer source = sourceRealizer();
        NodeRealizer target = targetRealizer();
        Port sourcePort = sourcePort();
        Port targetPort = targetPort();

        int i = 0;
        // Truncated to int, so the spline passes through whole-number points.
        x[i] = (int)sourcePort.screenX(source);
        y[i] = (int)sourcePort.screenY(source);
        i++;

        PortCursor pointIterator = bendCursor();
        for ( ; pointIterator.isValid(); i++) {
            Node bend = pointIterator.current();
            x[i] = (int)bend.getX();
            y[i] = (int)bend.getY();
            pointIterator.next();
        }

        x[i] = (int)targetPort.screenX(target);
        y[i] = (int)targetPort.screenY(target);

        // Now that all of the points exist, we can compute the parameters
        // of all the cubic functions (we have numPoints - 1 functions).
        Cubic[] cx = computeSplines(numPoints - 1, x);
        Cubic[] cy = computeSplines(numPoints - 1, y);

        // Now we can generate the geometry
        this.path.reset();
        // The path is rebuilt from scratch. At the return, left-to-right argument order hands this
        // built path to HitTester before the field is set to a fresh GeneralPath.
        this.path.moveTo(cx[0].evaluate(0.0f), cy[0].evaluate(0.0f));
        for (i = 0; i < cx.length; i++) {
            for (int j = 1; j <= SEGMENTS_PER_SPAN; j++) {
                // u runs from 1/12 up to 1, and evaluate(1) equals the span's end point, so
                // consecutive spans join.
                float u = j / (float)SEGMENTS_PER_SPAN;
                this.path.lineTo(cx[i].evaluate(u), cy[i].evaluate(u));
            }
        }

        // The generated path is passed on; the field receives a fresh path
        return HitTester.calculateInto(this, this.path,
                this.path = new GeneralPath(GeneralPath.WIND_NON_ZERO, pointCount() + 4),
                worldPoint, viewPoint);
    }

    @Override
    public int findSegment(double x, double y) {
        if (pointCount() == 0) return super.findSegment(x, y);

        int segment = 1;

        if (needsRebuild()) {
            rebuild();
        }

        PortCursor pointIterator = bendCursor();
        // The early return guarantees at least one bend, so current is valid here.
        double xb = pointIterator.current().getX();
        double yb = pointIterator.current().getY();

        PathIterator iterator = this.path.getPathIterator(null);
        if (iterator.isDone()) {
            return 0;
        }

        // Only the first coordinate pair is read, which is the end point of moveTo and lineTo
        // segments.
        float[] coords = GeometryScratch.getInstance().matrixBuffer;

        iterator.currentSegment(coords);
        iterator.next();

        float x1 = coords[0];
        float y1 = coords[1];

        while (!iterator.isDone()) {
            iterator.currentSegment(coords);

            // The point is tested before the bend, so a piece near both reports the earlier
            // segment.
            if (Line2D.ptSegDist(x1, y1, coords[0], coords[1], x, y) < 5.0) {
                return segment;
            } else if (Line2D.ptSegDist(x1, y1, coords[0], coords[1], xb, yb) < 5.0) {
                // We crossed an edge point, we need a new control point for
                // better hit tests
                if (pointIterator.isValid()) {
                    // segment tops out at bends + 1, because later pieces near the last bend fail
                    // the isValid test.
                    segment++;
                    pointIterator.next();
                    if (pointIterator.isValid()) {
                        xb = pointIterator.current().getX();
                        yb = pointIterator.current().getY();
                    }
                }
            }

            iterator.next();
            x1 = coords[0];
            y1 = coords[1];
        }

        return 0;
    }

    @Override
    public void writeData(ObjectOutputStream out) throws IOException {
        // A leading 0 byte precedes the base data; readData throws FormatException for any other
        // value.
        out.writeByte(0);
        super.writeData(out);
    }

    @Override
    public void readData(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        switch (in.readByte()) {
            case 0:
                super.readData(in);
                break;
            default:
                throw new FormatException();
        }
    }

    /**
     * Solves the natural cubic spline system: p holds the elimination factors, q the eliminated
     * right side, and back substitution leaves u as the slope at each of the numPoints + 1 points.
     * Each span's cubic on 0..1 starts at x[i] with slope u[i] and ends at x[i+1]. For points 0,
     * 10, 20: p = 0.5, 2/7, 7/12; q = 15, 90/7, 10; u = 10, 10, 10. Both spans then have zero
     * quadratic and cubic terms, which is a straight line.
     */
    private Cubic[] computeSplines(int numPoints, int[] x) {
        float[] p = new float[numPoints + 1];
        float[] q = new float[numPoints + 1];
        float[] u = new float[numPoints + 1];

        p[0] = 1.0f / 2.0f;
        for (int i = 1; i < numPoints; i++) {
            p[i] = 1.0f / (4.0f - p[i - 1]);
        }
        p[numPoints] = 1.0f / (2.0f - p[numPoints - 1]);

        q[0] = 3 * (x[1] - x[0]) * p[0];
        for (int i = 1; i < numPoints; i++) {
            q[i] = (3 * (x[i + 1] - x[i - 1]) - q[i - 1]) * p[i];
        }
        q[numPoints] = (3 * (x[numPoints] - x[numPoints - 1]) -
                q[numPoints - 1]) * p[numPoints];

        u[numPoints] = q[numPoints];
        for (int i = numPoints - 1; i >= 0; i--) {
            u[i] = q[i] - p[i] * u[i + 1];
        }

        Cubic[] c = new Cubic[numPoints];

        for (int i = 0; i < numPoints; i++) {
            c[i] = new Cubic(x[i], u[i], 3 * (x[i + 1] - x[i]) - 2 * u[i] - u[i + 1],
                    2 * (x[i] - x[i + 1]) + u[i] + u[i + 1]);
        }

        return c;
    }

    private static final class Cubic {
        float offset, linear, quadratic, cubic;

        public Cubic(float a, float b, float c, float d) {
            offset = a;
            linear = b;
            quadratic = c;
            cubic = d;
        }

        public float evaluate(float u) {
            // Horner form of offset + linear u + quadratic u squared + cubic u cubed.
            return (((cubic * u) + quadratic) * u + linear) * u + offset;
        }
    }
}
