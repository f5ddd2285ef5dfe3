/*
 * Lets the user drag a label and, on release, snap it to the nearest of a set of candidate
 * segments. mousePressed hit-tests for either a node-owned CroppingLabel or an EdgeLabel. It saves
 * the label's model type, asks the label's calculator for candidate segments, switches the label
 * to model type 4 and may add an outline layer per segment. mouseDragged moves the label by each
 * mouse delta. mouseReleased removes the outlines, picks the closest segment, restores the saved
 * type and calculator and retargets the label. The graph.beginUpdate from the press is closed by
 * endUpdate only when dragging is still set at release.
 */
package app.edit.edge;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import layout.geom.Point;
import graph.base.Edge;
import graph.base.ItemIterator;
import graph.base.ItemList;
import graph.base.Node;
import graph.util.Logger2;
import layout.edge.DefaultLayerer;
import layout.edge.EdgeSegment;
import layout.edge.SegmentCalculator;

public class EdgeDragMode extends AbstractEditMode
{
	public EdgeDragMode()
	{		
	}
	
    public EdgeDragMode(EditorContext view)
    {
        super(view);
    }

    @Override
    public void stopDragging()
    {
        // Only clears the flag, so a later release skips outline removal, snapping and endUpdate.
        dragging = false;
    }

    @Override
    public void mousePressed(double px, double py)
    {
        lastX = px;
        startX = px;
        lastY = py;
        startY = py;

        // The update opened on this graph below stays open until mouseReleased.
        Graph graph = getGraph();

        edgeSegments = null;
        handles = null;

        HitTest hitTest = hitTest(px, py);

        if(hitTest.getSegmentHit() != null)
        {
            setActive (true);
            graph.beginUpdate();

            CroppingLabel el = hitTest.getSegmentHit();

            Node v = el.getOwner();

            // Saved before the type is overwritten with 4, so the release can restore it.
            anchorSide = el.getModelType();

            router = el.getLabelModel();

            edgeSegments = router.createSegments(el, graph.getRealizer(v));

            graph.setSelected(v, true); 

            el.setModelType((byte)4);

            dragging = true;

            target = el;
        }
        else if(hitTest.getLabelHit() != null)
        {
            setActive (true);
            graph.beginUpdate();

            EdgeLabel elabel = hitTest.getLabelHit();

            if(elabel.getOwner() != null)
            {
                anchorSide = elabel.getModelType();

                Edge edge = elabel.getEdge();

                nodeRouter = elabel.getRouter();

                edgeSegments = nodeRouter.createSegments(elabel, graph.getEdgeRealizer(edge),
						 graph.getRealizer(edge.getSource()), 
						 graph.getRealizer(edge.getTarget()));

                elabel.getOwner().setHighlighted(true);                
            }
            else
            {
                // edgeSegments stays null from the reset above, so the release will not snap this
                // label.
                Logger2.log((Object) "elabel.getOwner == null");
            }            

            elabel.setModelType((byte) 4);

            target = elabel;

            dragging = true;
        }

        // A label whose saved type is already 4 gets no candidate segments, so the release leaves
        // it where it was dropped.
        if(anchorSide == (byte) 4 || anchorSide == (byte) 4)
        {
            edgeSegments = null;
        }

        // one outline handle per candidate segment
        if (edgeSegments != null && showHandles)
        {
            handles = new ItemList ();

            for(ItemIterator sit = edgeSegments.iterator(); sit.hasNext(); sit.advance())
            {
                EdgeHandle eh = new EdgeHandle((EdgeSegment) sit.current());
                handles.add (eh);
                getGraph().addLayer (eh);
            }
        }

        swatches.update();
        swatches.setMode(1);
        swatches.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
    }

    @Override
    public void mouseReleased(double px, double py)
    {
        if (dragging)
        {
            if(handles != null)
            {
                for (ItemIterator hit = handles.iterator (); hit.hasNext(); hit.advance())
                {
                    getGraph().removeLayer ((Layer) hit.current());
                }
            }                
            if(edgeSegments != null)
            {                
                Point p = target.getOrigin();

                // Center of the dragged label, e.g. origin (10,20) with width 30 and height 10
                // gives (25,25).
                Point targetLoc = new Point(p.getX() + (target.getWidth()  / 2.0),
											  p.getY() + (target.getHeight() / 2.0));

                // Any finite distance beats this start value; with an empty segment list
                // targetSegment stays null and the label keeps type 4.
                double dist = Double.MAX_VALUE;

                EdgeSegment targetSegment = null;            

                // snap to the segment whose center is closest to the dragged item's center
                for(ItemIterator it = edgeSegments.iterator(); it.hasNext(); it.advance())
                {                
                    EdgeSegment es = (EdgeSegment) it.current();

                    p = new Point(es.getX()     + (es.getWidth()  / 2.0),
								   es.getY()     + (es.getHeight() / 2.0));

                    double d = (Point.distance(targetLoc, p));

                    // Strict comparison keeps the first segment when two are equally close.
                    if(d < dist)
                    {
                        dist = d;
                        targetSegment = es;
                    }                
                }

                if(targetSegment != null)
                {
                    // The calculator is restored along with the type because the press read it
                    // from the label.
                    target.setModelType(anchorSide);

                    if (target instanceof CroppingLabel)
                    {
                        ((CroppingLabel)target).setModel(router);
                    }
                    else
                    {
                        ((EdgeLabel) target).setRouter(nodeRouter);
                    }
                    target.setTarget(targetSegment.getTarget());
                }
            }

            swatches.clear();
            swatches.setMode(0);
            // Passes the total displacement since the press and the release point.
            drawRubberBand (px - startX, py - startY, px, py);
            setActive (false);
            getGraph().endUpdate();
        }
        
        resetState();
    }

    @Override
    public void mouseDragged(double px, double py)
    {
        if(dragging)
        {
            // Delta from the previous event, not the press point, e.g. lastX 100 and px 104 move
            // the label by 4.
            double dx = px - lastX;
            double dy = py - lastY;    
            lastX = px;
            lastY = py;

            double tx = target.getX();
            double ty = target.getY();

            target.setLocation(tx + dx,ty + dy);
            swatches.update();
        }
    }

    /**
     * Empty hook; subclasses can draw feedback for the finished drag.
     */
    protected void drawRubberBand(double dx1, double dy1, double dx2, double dy2)
    {}
    
    @Override
    public void finishIfActive()
        throws UnsupportedOperationException
    {
        if (isActive())
        {
            // Ends an active drag at the last dragged position, running the normal release path.
            mouseReleased (lastX, lastY);
        }
    }
    
    /**
     * Press point and most recent mouse position.
     */
    double startX, startY, lastX, lastY;

    Positionable target;

    boolean dragging;    

    private ItemList edgeSegments;

    private ItemList handles;
    
    /**
     * The label's model type at press time, restored when a segment is chosen.
     */
    private byte anchorSide;

    private boolean showHandles = true;

    /**
     * Calculator for CroppingLabel targets; nodeRouter below serves EdgeLabel targets.
     */
    private DefaultLayerer router;

    private SegmentCalculator nodeRouter;

    
    /**
     * Outline layer drawn around one candidate segment while a drag is in progress.
     */
    class EdgeHandle implements Layer
    {
        private Rectangle bounds = new Rectangle();

        private EdgeSegment segment; 

        EdgeHandle (EdgeSegment model)
        {
            segment = model;
            bounds.setRect (segment.getX(), segment.getY(),
							segment.getWidth(), segment.getHeight());
        }

        public void paint(Graphics2D gfx)
        {
            // Re-reads the segment each paint so the outline follows changes to the segment.
            bounds.setRect (segment.getX(), segment.getY(),
							segment.getWidth(), segment.getHeight());
            gfx.setColor (Color.black);
            gfx.draw(bounds);
        }
        
        /**
         * Left empty, so moving this layer does not change it.
         */
        public void moveBy(double dx, double dy)
        {
        }
        
        public Rectangle getBounds()
        {
            // The rectangle as set at construction or the latest paint.
            return bounds;
        }
    }
}
