/*
 * Paints a framed swatch rectangle in the held color, or, when the color is null, in the
 * component's background crossed by two diagonal lines in a brighter foreground. The outline is
 * always drawn last in the component's foreground. setColor also rebuilds the "RGB[...]" text that
 * toString returns.
 */
package app.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * ColorSwatchIcon renders a RGB color.
 */
final class ColorSwatchIcon implements Icon { 
  
  private Color color;  // swatch color
  
  // bounding box
  private int width;    
  private int height;
  
  // visible description
  private String description;
  
  /**
   * Creates a default 12x12 pixels swatch icon.
   */
  public ColorSwatchIcon(Color color) {
    this(12, 12, color);
    }
  
  /**
   * Creates a swatch icon of specified size.
   */
  public ColorSwatchIcon(int width, int height, Color color) {
    this.width = width;
    this.height = height;
    // Going through setColor instead of assigning the field builds the description, so toString is
    // never null after construction.
    setColor(color);
    }
  
  public int getIconHeight() { return height; }
  public int getIconWidth() { return width; }

  /**
   * Renders the swatch icon.
   */
  public void paintIcon(Component component, Graphics g, int x, int y) {
    if (color != null) {
      g.setColor(color);
      // The fill starts one pixel in from x,y, so the outline drawn afterwards frames it.
      g.fillRect(x + 1, y + 1, width - 1, height - 1);
      }
    
    else {
      g.setColor(component.getBackground());
      g.fillRect(x + 1, y + 1, width - 1, height - 1);
      g.setColor(component.getForeground().brighter());
      g.drawLine(x + 1, y + 1, x + width - 1, y + height - 1);
      g.drawLine(x + width - 1, y + 1, x + 1, y + height - 1);
      }
    
    g.setColor(component.getForeground());
    g.drawRect(x, y, width, height);
    }
  
  public Color getColor() { return color; }
  public void setColor(Color color) { 
    this.color = color;
    if (color == null) {
      // A null color gets dashes in place of the channel numbers.
      this.description = "RGB[-,-,-]";
      }
    else {
      // construct string
      StringBuffer sb = new StringBuffer(24);
      // For example, Color(255,128,0) yields "RGB[255,128,0]"; alpha is left out.
      sb.append("RGB[");
      sb.append(Integer.toString(color.getRed()));
      sb.append(',');
      sb.append(Integer.toString(color.getGreen()));
      sb.append(',');
      sb.append(Integer.toString(color.getBlue()));
      sb.append(']');
      this.description = sb.toString();
      }
    }
  
  // returns the icon description
  @Override
  public String toString() { return description; }
  
  }  // end ColorSwatchIcon
