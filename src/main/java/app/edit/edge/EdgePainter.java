/*
 * Paints an edge in a fixed sequence of passes on a private copy of the Graphics2D. The path is
 * optionally smoothed; when selected, a wider highlight stroke is drawn; then the fill stroke and
 * the terminal are drawn. After that come an outline pass that is off by default, the model's
 * style, the tail, the head for selected edges, and the arrows. Paints and strokes come from
 * protected hooks, so a subclass can change the look without touching the sequence. paintSegments
 * separately draws a straight polyline through a node list.
 */
package app.edit.edge;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

import graph.base.ListCell;

public class EdgePainter implements EdgeRendering.Painter 
{
    protected GeneralPath applyCurve(EdgeLayout edge, SwatchModel swatches, GeneralPath path, 
                                     RenderContext context, boolean selected) {
        // Curved edges get a smoothed path; otherwise the same path instance is returned.
        if (edge.isCurved())
            return (PathUtils.smooth(path));
        else
            return (path);
    }

    protected Paint getFillPaint(EdgeLayout model, boolean selected) {
        return model.getFillPaint();
    }

    protected Paint getOutlinePaint(EdgeLayout model, boolean selected) {
        return EdgeLayout.defaultOutlinePaint();
    }

    protected Stroke getHighlightStroke(EdgeLayout model, boolean selected) {
        return model.getHighlightStroke();
    }

    protected Stroke getBaseStroke(EdgeLayout model, boolean selected) {
        return EdgeLayout.defaultStroke();
    }

    protected boolean paintHighlight(EdgeLayout model, Graphics2D g2, boolean selected) {
        // Returns true only for a selected edge with a non-null outline paint, after setting the
        // stroke and paint that the caller then draws with.
        Paint highPaint = getOutlinePaint(model, selected);
        if ((highPaint != null) && selected) {
            Stroke highStroke = getHighlightStroke(model, true);
            Stroke baseStroke = getBaseStroke(model, selected);
            if ((highStroke instanceof BasicStroke) && (baseStroke instanceof BasicStroke)) {
                // The width gap is truncated to int. For example, highlight 3 and base 1 give 2,
                // so a 3+4=7 square-capped, bevel-joined stroke is used. Highlight 1 and base 3
                // give -2, so the base stroke is used. Highlight 1.0 and base 1.5 give -0.5, which
                // truncates to 0 and still takes the wider stroke.
                int deltaWidth = (int) (((BasicStroke) highStroke).getLineWidth() - ((BasicStroke) baseStroke).getLineWidth());
                if (deltaWidth >= 0) {
                    float width = ((BasicStroke) highStroke).getLineWidth() + 4;
                    int capS = BasicStroke.CAP_SQUARE;
                    int join = BasicStroke.JOIN_BEVEL;
                    g2.setStroke(new BasicStroke(width, capS, join));
                } 
                else
                    g2.setStroke(baseStroke);
            } 
            else
                g2.setStroke(baseStroke);
            g2.setPaint(highPaint);
            return (true);
        } 
        else
            return (false);
    }

    protected boolean paintFill(EdgeLayout model, Graphics2D g2, boolean selected) {
        // A null fill paint skips the fill pass and, with it, the terminal.
        Paint fillPaint = getFillPaint(model, selected);
        if (fillPaint != null) {
            g2.setStroke(getHighlightStroke(model, selected));
            g2.setPaint(fillPaint);
            return (true);
        } 
        else
            return (false);
    }

    protected boolean shouldPaintOutline(EdgeLayout edge, Graphics2D g2, boolean selected) {
        // Always false here, so paintOutline draws nothing unless a subclass overrides this.
        return (false);
    }

    public void paint(EdgeLayout model, SwatchModel swatches, GeneralPath basePath, Graphics2D g2,
                      boolean selected) {
        RenderContext context = RenderHelper.contextFor(model, g2);
        
        // All stroke and paint changes go to this copy, leaving the caller's context untouched.
        // The finally block disposes it even if a pass throws.
        Graphics2D g2d = (Graphics2D) g2.create();
        try {
            GeneralPath path = applyCurve(model, swatches, basePath, context, selected);
            paintShape(model, swatches, path, g2d, selected);
            paintOutline(model, swatches, path, g2d, selected);
            applyStyle(model, g2d, selected);
            paintTail(model, swatches, path, g2d, selected);
            paintArrows(model, swatches, path, g2d, selected);
        } 
        finally {
            g2d.dispose();
        }
    }

    protected void paintShape(EdgeLayout model, SwatchModel swatches, GeneralPath path, Graphics2D g2d,
            boolean selected) 
    {
        // The wide highlight is drawn first so the thinner fill stroke lands on top of it.
        if (paintHighlight(model, g2d, selected))
            drawPath(model, g2d, path, true);
        if (paintFill(model, g2d, selected)) {
            drawPath(model, g2d, path, false);
            paintTerminal(model, swatches, path, g2d);
        }
    }

    protected void paintOutline(EdgeLayout model, SwatchModel swatches, GeneralPath path, Graphics2D g2d,
                                boolean selected) {
        if (shouldPaintOutline(model, g2d, selected))
            drawPath(model, g2d, path, selected);
    }

    protected void drawPath(EdgeLayout model, Graphics2D g2d, GeneralPath path, boolean selected) {
        g2d.draw(path);
    }

    protected void applyStyle(EdgeLayout model, Graphics2D g2d, boolean selected) {
        model.applyStyle(g2d);
    }
    
    protected void paintTail(EdgeLayout model, SwatchModel swatches, GeneralPath path, Graphics2D g2d,
                             boolean selected) {
        model.paintTail(g2d);
    }

    protected void paintHead(EdgeLayout model, SwatchModel swatches, GeneralPath path, Graphics2D g2d) {
        model.paintHead(g2d);
    }

    protected void paintArrows(EdgeLayout model, SwatchModel swatches, GeneralPath path, Graphics2D g2d,
                               boolean selected) {
        // The head is painted only for selected edges; arrows are painted in both cases.
        if (selected)
            paintHead(model, swatches, path, g2d);
        model.paintArrows(g2d);
    }

    protected void paintTerminal(EdgeLayout model, SwatchModel swatches, GeneralPath path, Graphics2D g2d) {
        model.paintTerminal(g2d);
    }

    public void paintSegments(EdgeLayout model, SwatchModel swatches, GeneralPath path, Graphics2D g2d,
                              boolean selected) {
        // Selected edges use the outline paint and others use the fill paint; a null paint means
        // nothing is drawn. The paint is set on the given Graphics2D itself, not on a copy.
        if (selected) {
            Paint outlinePaint = getOutlinePaint(model, selected);
            if (outlinePaint == null)
                return;
            g2d.setPaint(outlinePaint);
        } 
        else {
            Paint fillPaint = getFillPaint(model, selected);
            if (fillPaint == null)
                return;
            g2d.setPaint(fillPaint);
        }
        
        NodeRealizer rlz1 = model.getSourceRealizer();
        double lastX = model.getSourcePort().screenX(rlz1);
        double lastY = model.getSourcePort().screenY(rlz1);
        
        for (ListCell cell = swatches.first(); cell != null; cell = cell.next()) {
            Node node = (Node) cell.getItem();
            double x = node.getX();
            double y = node.getY();
            
            // Coordinates are truncated to int for drawLine.
            g2d.drawLine((int) lastX, (int) lastY, (int) x, (int) y);
            lastX = x;
            lastY = y;
        }
        
        NodeRealizer rlz2 = model.getTargetRealizer();
        g2d.drawLine((int) lastX, (int) lastY, (int) model.getTargetPort().screenX(rlz2), (int) model.getTargetPort().screenY(rlz2));
    }
}
