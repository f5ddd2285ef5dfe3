/*
 * Draws an Indicator in list and table cells as a horizontal line that ends in the indicator's own
 * painted pattern. The two get...Component methods let the default Swing renderers set up colours,
 * border and selection. They blank the text and store the cell value in the shared indicator
 * field. The anonymous renderer subclasses then call paintIndicator after their normal painting,
 * and it reads that field. Because one field serves both renderers, each paint draws whatever
 * value the most recent get call stored.
 */
package app.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import app.edit.edge.Indicator;
import app.edit.edge.PatternStroke;

/**
 * A renderer that paints an edge pattern Indicator object in
 * list and table cells. This class implements the
 * ListCellRenderer and TableCellRenderer interfaces and delegates
 * to default Swing renderers for the cell background.
 */
public class IndicatorCellRenderer implements ListCellRenderer, TableCellRenderer {
    private final DefaultListCellRenderer listRenderer;

    private final DefaultTableCellRenderer tableRenderer;

    /**
     * Set on every get...Component call, and null when the value is not an Indicator;
     * paintIndicator then draws nothing beyond the default background.
     */
    private Indicator indicator = null;

    /**
     * Creates renderer component for the new IndicatorCellRenderer instance.
     */
    public IndicatorCellRenderer() {
        // Painting the indicator after super.paintComponent puts it on top of the background and
        // border that the default renderer has already drawn.
        listRenderer = new DefaultListCellRenderer() {
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                paintIndicator(this, g);
            }
        };
        tableRenderer = new DefaultTableCellRenderer() {
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                paintIndicator(this, g);
            }
        };
    }

    public Component getListCellRendererComponent
        (JList list,
         Object value,            // value to display
         int index,               // row index
         boolean isSelected,      // is selected
         boolean cellHasFocus)    // cell has focus
    {
        JLabel renderer
            = (JLabel)listRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // The preferred size is a fixed 30 by 20, and the text is cleared so the value's toString
        // does not show beneath the drawing.
        renderer.setPreferredSize(new Dimension(30, 20));
        renderer.setText("");
        if (value instanceof Indicator)
            indicator = (Indicator)value;
        else
            indicator = null;
        return renderer;
    }

    public Component getTableCellRendererComponent
        (JTable table,
         Object value,            // value to display
         boolean isSelected,      // is selected
         boolean hasFocus,      // has focus
         int row,               // row index
         int column)            // column index
    {
        JLabel renderer
            = (JLabel)tableRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        renderer.setPreferredSize(new Dimension(30, 20));
        renderer.setText("");
        if (value instanceof Indicator)
            indicator = (Indicator)value;
        else
            indicator = null;
        return renderer;
    }

    void paintIndicator(JComponent renderer, Graphics g) {
        Graphics2D g2 = (Graphics2D)g;
        Dimension dim = renderer.getSize();
        if (indicator != null) {
            Color oldColor = g2.getColor();
            Stroke oldStroke = g2.getStroke();
            Object oldAntialiasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            try {
                g2.setColor(renderer.getForeground());
                g2.setStroke(PatternStroke.SOLID_1);
                Insets insets = renderer.getInsets();
                if (insets == null)
                    insets = new Insets(0, 0, 0, 0);
                // Vertical centre of the area inside the insets. For example, height 20 with top
                // and bottom insets of 2 gives y = 2 + 16/2 = 10.
                int y = insets.top + (int)((dim.getHeight()-insets.top-insets.bottom)/2.0);
                // The lead line starts 5 px inside the left inset and stops short of the
                // indicator's length plus its offset plus a 5 px right margin. For example, width
                // 100, length 10, offset 0 and no insets draw from x=5 to x=85.
                g2.drawLine(insets.left+5, y, (int)(dim.getWidth() - 5.0 - indicator.getLength() - indicator.getOffset()) - insets.right, y);
                // The indicator is painted with its origin moved to 5 px plus its offset left of
                // the right inset, at the same height as the line.
                AffineTransform at = AffineTransform.getTranslateInstance(dim.getWidth() - 5.0 - indicator.getOffset() - insets.right, y);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                indicator.paint(g2, at);
                // A positive offset adds a vertical bar 5 px from the right edge, running from
                // just below the top inset to near the bottom.
                if (indicator.getOffset() > 0)
                    g2.drawLine((int)dim.getWidth() - 5, insets.top + 1, (int)(dim.getWidth() - 5.0), (int)(dim.getHeight() - insets.top - insets.bottom - 1.0));
            }
            finally {
                // Colour, stroke and antialiasing hint are restored even if painting throws, so
                // the caller gets its Graphics back unchanged.
                g2.setColor(oldColor);
                g2.setStroke(oldStroke);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
            }
        }
    }
}
