/*
 * Base node painter that wraps subclass content painting in saving and restoring the Graphics2D
 * color, stroke and paint. paintBackground paints shadow and content, restores that state and then
 * paints the border; paintOverlay paints content in selection-only mode. Helpers derive the
 * stroke, solid paint and gradient fill from the realizer, darkening gradient colors for selected
 * nodes.
 */
package app.edit.edge;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;

public abstract class StyledPainter implements StyledNode.Painter {
    /**
     * One saved set per painter instance, so saveState and restoreState must pair up. A nested
     * saveState overwrites the set the outer call needs.
     */
    private Color savedColor;
    private Stroke savedStroke;
    private Paint savedPaint;

    public void paintBackground(NodeRealizer realizer, Graphics2D g) {
        if (!realizer.isVisible()) {
            return;
        }

        saveState(g);

        try {
            if (realizer.isSelected()) {
                // The shadow is drawn only for selected nodes, and before the content.
                realizer.paintShadow(g);
            }
            paintContent(realizer, g, false);
        } finally {
            restoreState(g);
        }

        // The border is drawn after state is restored, so it starts from the caller's color,
        // stroke and paint.
        if (realizer.getBorderWidth() > 0) {
            realizer.paintBorder(g);
        }
    }

    protected void saveState(Graphics2D g) {
        savedColor = g.getColor();
        savedStroke = g.getStroke();
        savedPaint = g.getPaint();
    }

    protected void restoreState(Graphics2D g) {
        g.setColor(savedColor);
        g.setStroke(savedStroke);
        g.setPaint(savedPaint);
    }

    /**
     * Returns false and leaves g untouched when getPaint yields null; by default that paint is the
     * realizer's fill color.
     */
    protected boolean applyPaint(NodeRealizer realizer, Graphics2D g) {
        Paint paint = getPaint(realizer, realizer.isSelected());
        if (paint != null) {
            g.setStroke(getStroke(realizer, realizer.isSelected()));
            g.setPaint(paint);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A no-fill realizer or a missing start color gives false with g unchanged.
     */
    protected boolean applyFill(NodeRealizer realizer, Graphics2D g) {
        boolean selected = realizer.isSelected();
        if (realizer.isNoFill()) {
            return false;
        } else {
            Paint paint = createGradient(realizer, selected);
            if (paint != null) {
                g.setPaint(paint);
                return true;
            } else {
                return false;
            }
        }
    }

    protected Color getPrimaryColor(NodeRealizer realizer, boolean isSelected) {
        return realizer.getFillColor();
    }

    protected Stroke getStroke(NodeRealizer realizer, boolean isSelected) {
        return realizer.getLineStroke();
    }

    protected Paint getPaint(NodeRealizer realizer, boolean isSelected) {
        return getPrimaryColor(realizer, isSelected);
    }

    protected Color getStartColor(NodeRealizer realizer, boolean isSelected) {
        Color color = realizer.getGradientStart();
        if (color != null) {
            return isSelected ? color.darker() : color;
        } else {
            return null;
        }
    }

    /**
     * A start and an end color give a cyclic horizontal gradient along the top edge, from a third
     * of the width to the right edge. For example, x 100 and width 60 run from 119.8 to 160 and
     * repeat beyond. A start color alone is used as a solid paint.
     */
    protected Paint createGradient(NodeRealizer realizer, boolean isSelected) {
        Color from = getStartColor(realizer, isSelected);
        if (from != null) {
            Color to = getEndColor(realizer, isSelected);
            if (to != null) {
                return new GradientPaint(
                  (float)(realizer.getX() + realizer.getWidth() * 0.33),
                  (float)realizer.getY(), from,
                  (float)(realizer.getX() + realizer.getWidth()),
                  (float)realizer.getY(), to, true);
            } else {
                return from;
            }
        } else {
            return null;
        }
    }

    protected Color getEndColor(NodeRealizer realizer, boolean isSelected) {
        Color color = realizer.getGradientEnd();
        if (color != null) {
            return isSelected ? color.darker() : color;
        } else {
            return null;
        }
    }

    protected abstract void paintContent(NodeRealizer realizer, Graphics2D g, boolean selectionOnly);

    public void paintOverlay(NodeRealizer realizer, Graphics2D g) {
        if (!realizer.isVisible()) {
            return;
        }

        saveState(g);

        try {
            paintContent(realizer, g, true);
        } finally {
            restoreState(g);
        }
    }
}
