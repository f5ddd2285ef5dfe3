/*
 * Holds grid bag layout settings in public mutable fields and turns them into a
 * GridBagConstraints; the default constructor sets the same defaults a new GridBagConstraints has.
 */
package app.editor;

import java.awt.GridBagConstraints;
import java.awt.Insets;

class GridBagConfig {
  /**
   * RELATIVE, NONE, REMAINDER, BOTH, HORIZONTAL, VERTICAL and the compass anchors equal the
   * java.awt.GridBagConstraints constants of the matching names, so they pass through
   * toGridBagConstraints unchanged.
   */
  public static final int RELATIVE      = -1;
  public static final int NONE          = 0;
  /**
   * NONE and REMAINDER share 0; the field the value goes into, fill or a grid width or height,
   * decides which meaning applies.
   */
  public static final int REMAINDER     = 0;
  public static final int BOTH          = 1;
  public static final int HORIZONTAL    = 2;
  public static final int VERTICAL      = 3;
  public static final int ANCHOR_CENTER    = 10;
  public static final int ANCHOR_NORTH     = 11;
  public static final int ANCHOR_NORTHEAST = 12;
  public static final int ANCHOR_EAST      = 13;
  public static final int ANCHOR_SOUTHEAST = 14;
  public static final int ANCHOR_SOUTH     = 15;
  public static final int ANCHOR_SOUTHWEST = 16;
  public static final int ANCHOR_WEST      = 17;
  public static final int ANCHOR_NORTHWEST = 18;
  /**
   * These aliases map to the absolute compass anchors, so unlike GridBagConstraints' own
   * PAGE_START and LINE_START family they do not follow component orientation; LINE_START is
   * always west.
   */
  public static final int PAGE_START       = ANCHOR_NORTH;
  public static final int PAGE_END         = ANCHOR_SOUTH;
  public static final int LINE_START       = ANCHOR_WEST;
  public static final int LINE_END         = ANCHOR_EAST;
  public static final int FIRST_LINE_START = ANCHOR_NORTHWEST;
  public static final int FIRST_LINE_END   = ANCHOR_NORTHEAST;
  public static final int LAST_LINE_START  = ANCHOR_SOUTHWEST;
  public static final int LAST_LINE_END    = ANCHOR_SOUTHEAST;
  public int gridx;
  public int gridy;
  public int gridwidth;
  public int gridheight;
  public double weightx;
  public double weighty;
  public int anchor;
  public int fill;
  public Insets insets;
  public int ipadX;
  public int ipadY;

  public GridBagConfig() {
    gridx = RELATIVE;
    gridy = RELATIVE;
    gridwidth = 1;
    gridheight = 1;
    weightx = 0;
    weighty = 0;
    anchor = ANCHOR_CENTER;
    fill = NONE;
    insets = new Insets(0, 0, 0, 0);
    ipadX = 0;
    ipadY = 0;
  }

  public GridBagConfig(int gridx, int gridy, int gridwidth, int gridheight,
                       double weightx, double weighty, int anchor, int fill,
                       Insets insets, int ipadX, int ipadY) {
    this.gridx = gridx;
    this.gridy = gridy;
    this.gridwidth = gridwidth;
    this.gridheight = gridheight;
    this.fill = fill;
    this.ipadX = ipadX;
    this.ipadY = ipadY;
    // Keeps the Insets object passed in, so later changes to it show in this config.
    this.insets = insets;
    this.anchor = anchor;
    this.weightx = weightx;
    this.weighty = weighty;
  }

  GridBagConstraints toGridBagConstraints() {
    return new GridBagConstraints(gridx, gridy, gridwidth, gridheight, weightx,
                                  weighty, anchor, fill, insets, ipadX, ipadY);
  }
}
