package app.diagram.group;

import app.edit.edge.Graph;
import graph.base.Node;
import graph.base.NodeCursor;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Drag mode of {@link SelectionHandleTool}: moves the selected nodes (the pressed node is
 * selected first) together with everything inside the selected group nodes.
 */
public class DragEditor extends BaseEditor {
  private double lastX, lastY;
  private Set<Node> moving;

  public void mousePressed(double x, double y) {
    // super selects the pressed node first, so it is among the moving nodes.
    super.mousePressed(x, y);
    lastX = x;
    lastY = y;
    Graph g = getGraph();
    GroupHierarchy h = GroupHierarchy.of(g);
    // A set, so a node that is both selected and inside a selected group moves only once.
    moving = new LinkedHashSet<>();
    for (NodeCursor nc = g.selectedNodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      moving.add(v);
      // traverse enters group nodes only; the contents of a folder node are not collected.
      if (h != null && h.isGroup(v)) h.traverse(v, moving::add);
    }
  }

  public void mouseDragged(double x, double y) {
    if (moving == null) return;
    Graph g = getGraph();
    g.beginUpdate();
    // Only nodes of this graph are moved.
    for (Node v : moving) if (v.getGraph() == g) g.getRealizer(v).moveBy(x - lastX, y - lastY);
    g.endUpdate();
    lastX = x;
    lastY = y;
  }

  public void mouseReleased(double x, double y) {
    // The release point is applied as a last drag step.
    mouseDragged(x, y);
    moving = null;
    finishMode();
  }
}
