package app.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Colors, icons and font sizes of the editors, taken from the look and feel.
 */
final class UiDefaults {
  private UiDefaults() {
  }

  static Color getColor(String key) {
    return UIManager.getColor(key);
  }

  /**
   * A key that is missing or not mapped to a Color yields the fallback.
   */
  static Color getColor(String key, Color fallback) {
    Color c = UIManager.getColor(key);
    return c != null ? c : fallback;
  }

  /** Background of a field whose value is undefined. */
  static Color getNullBackground() {
    // Same color as getBackground, so an undefined field matches the panel behind it.
    return getColor("Panel.background", Color.lightGray);
  }

  static Color getBackground() {
    return getColor("Panel.background", Color.lightGray);
  }

  /** Background of the value cell of a section row. */
  static Color getSectionBackground() {
    return getColor("Table.gridColor", Color.gray);
  }

  static Icon getCollapsedIcon() {
    Icon icon = UIManager.getIcon("Tree.collapsedIcon");
    // Draws its own arrow when the look and feel has no tree icon.
    return icon != null ? icon : new Arrow(false);
  }

  static Icon getExpandedIcon() {
    Icon icon = UIManager.getIcon("Tree.expandedIcon");
    return icon != null ? icon : new Arrow(true);
  }

  static float getFontSize(String key) {
    Font f = UIManager.getFont(key);
    // 12 points when the key has no font.
    return f != null ? f.getSize2D() : 12f;
  }

  /** A small triangle pointing right, or down when expanded. */
  private static final class Arrow implements Icon {
    private final boolean down;

    Arrow(boolean down) {
      this.down = down;
    }

    public int getIconWidth() {
      return 9;
    }

    public int getIconHeight() {
      return 9;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
      // Within the 9 by 9 box: the down arrow spans x 0..8 and y 2..7; the right arrow spans x
      // 2..7 and y 0..8.
      Polygon p = down
          ? new Polygon(new int[] {x, x + 8, x + 4}, new int[] {y + 2, y + 2, y + 7}, 3)
          : new Polygon(new int[] {x + 2, x + 7, x + 2}, new int[] {y, y + 4, y + 8}, 3);
      // Painted in the component's foreground, or black without a component.
      g.setColor(c != null ? c.getForeground() : Color.black);
      g.fillPolygon(p);
    }
  }
}
