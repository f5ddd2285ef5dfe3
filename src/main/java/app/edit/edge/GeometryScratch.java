/*
 * Keeps one set of reusable transform, point, rectangle, line, ellipse, array and Swing buffers
 * per thread, so geometry code can borrow scratch objects instead of allocating. Callers reach the
 * set through getInstance, and all code on one thread shares the same mutable objects.
 */
package app.edit.edge;

import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Per-thread set of reusable geometric scratch objects.
 */
class GeometryScratch
{
    /**
     * Builds a fresh set the first time each thread calls get.
     */
    static final ThreadLocal threadLocal = new ThreadLocal(){
        @Override
        public Object initialValue(){
            return new GeometryScratch();
        }
    };

    public final AffineTransform transform = new AffineTransform();
    /**
     * Six entries match the flat matrix form of an AffineTransform.
     */
    public final float[] matrixBuffer = new float[6];
    public final JLabel labelBuffer = new JLabel();
    public final JPanel panelBuffer = new JPanel();
    public final Point2D.Double pointA = new Point2D.Double();
    public final Point2D.Double pointB = new Point2D.Double();
    public final Point2D.Double pointC = new Point2D.Double();
    public final Rectangle2D.Double rectA = new Rectangle2D.Double();
    public final Rectangle2D.Double rectB = new Rectangle2D.Double();
    public final Line2D.Double lineBuffer = new Line2D.Double();
    public final Ellipse2D.Double ellipseBuffer = new Ellipse2D.Double();
    /**
     * Holds one x,y pair.
     */
    public final double[] coordBuffer = new double[2];

    public static GeometryScratch getInstance(){
        return (GeometryScratch) threadLocal.get();
    }
}
