/*
 * Shows a color as a 10 by 10 swatch icon with the icon's string as its text, and reports each
 * color change as a bound "color" property.
 */
package app.editor;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JButton;

class ColorButton extends JButton {

    private ColorSwatchIcon icon;
    private Color color;

    public ColorButton(Color color) {
        this.color = color;
        icon = new ColorSwatchIcon(10, 10, color);
        setIcon(icon);
        setText(icon.toString());
        // Widens the minimum width to at least 40 pixels while keeping the computed minimum
        // height.
        setMinimumSize(new Dimension(Math.max(getMinimumSize().width, 40),
                                               getMinimumSize().height));
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        Color colorBack = this.color;

        this.color = color;
        icon.setColor(color);
        setIcon(icon);
        setText(icon.toString());
        firePropertyChange("color", colorBack, color);
        repaint();
    }

}
