package app.diagram.group;

import app.edit.edge.Graph;
import graph.base.Node;

/**
 * Release mode of {@link SelectionHandleTool} (a click without a drag): selects the clicked node
 * alone, or clears the selection on the background; with the modifier down it toggles the node.
 */
public class ClickEditor extends BaseEditor {
  private boolean toggle;

  /**
   * Neither press calls super, so the press leaves the selection alone; toggle decides what the
   * release does.
   */
  public void onPressWithKey(double x, double y) { toggle = true; }
  public void mousePressed(double x, double y) { toggle = false; }

  public void mouseReleased(double x, double y) {
    Graph g = getGraph();
    Node v = getHitTest(x, y).getNodeHit();
    if (toggle) {
      if (v != null) g.setSelected(v, !g.isSelected(v));
    } else {
      // A release on the background leaves nothing selected.
      g.unselectAll();
      if (v != null) g.setSelected(v, true);
    }
    finishMode();
  }
}
