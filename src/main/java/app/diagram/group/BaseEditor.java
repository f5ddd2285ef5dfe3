package app.diagram.group;

import app.edit.edge.AbstractEditMode;
import app.edit.edge.Graph;
import graph.base.Node;

/**
 * Press mode of {@link SelectionHandleTool}: a press on a node that is not selected selects it
 * alone (with the modifier down it is added to the selection).
 */
public class BaseEditor extends AbstractEditMode {
  public void onPressWithKey(double x, double y) {
    Node v = getHitTest(x, y).getNodeHit();
    // With the modifier down a hit node joins the selection; a miss changes nothing.
    if (v != null) getGraph().setSelected(v, true);
  }

  public void mousePressed(double x, double y) {
    Node v = getHitTest(x, y).getNodeHit();
    Graph g = getGraph();
    // A press on a node that is already selected keeps the selection, so a drag moves all of it.
    if (v != null && !g.isSelected(v)) {
      g.unselectAll();
      g.setSelected(v, true);
    }
  }
}
