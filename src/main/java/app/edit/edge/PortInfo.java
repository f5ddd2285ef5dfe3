package app.edit.edge;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A port of a node or an edge shown with a label: its text, its place (relative to the owner's
 * upper left corner) and whether it shows.
 */
public class PortInfo {
  private final NodeRealizer owner;
  private final CroppingLabel label;
  private boolean visible = true;

  public PortInfo(NodeRealizer owner, String text, double dx, double dy) {
    this.owner = owner;
    // The label is placed freely, at an offset from the owner's upper left corner.
    label = new CroppingLabel(text, CroppingLabel.MODEL_FREE);
    label.setNode(owner);
    label.setLocation(dx, dy);
  }

  /**
   * Empty text counts as no label, and paint then draws nothing.
   */
  public boolean hasLabel() { return label.getText().length() > 0; }
  public String getText() { return label.getText(); }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean v) { visible = v; }

  /** Adds the label box to r. */
  public void computeBounds(Rectangle r) {
    geom.NodeBounds b = label.getBounds();
    // The box is rounded to whole pixels: the corner is floored and the size ceiled.
    Rectangle lb = new Rectangle((int) Math.floor(b.x), (int) Math.floor(b.y), (int) Math.ceil(b.width), (int) Math.ceil(b.height));
    // An empty r is replaced rather than joined, so its corner does not stretch the result.
    if (r.isEmpty()) r.setBounds(lb); else r.add(lb);
  }

  public void paint(Graphics2D g) {
    if (visible && hasLabel()) label.paint(g);
  }
}
