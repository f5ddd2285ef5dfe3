package layout.backend.bpmn.sketch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.edit.edge.Diagram;
import app.edit.edge.Graph;
import graph.base.Node;
import java.util.HashMap;
import layout.backend.NodeAdmin;
import layout.backend.UpwardModule;
import layout.edge.LayoutResult;
import org.junit.jupiter.api.Test;

class SketchDrivenLayouterTest {

  @Test
  void aNewNodeGoesIntoItsSwimlaneAndTheSketchStays() {
    Graph g = new Graph();
    NodeAdmin admin = new NodeAdmin(g);
    String[] lanes = {"0", "0", "1", "1"};
    Node[] n = new Node[lanes.length];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 60, 40);
      admin.setSwimlane(n[i], lanes[i]);
    }
    g.createEdge(n[0], n[1]);
    g.createEdge(n[1], n[2]);
    g.createEdge(n[2], n[3]);
    UpwardModule module = new UpwardModule();
    module.setNodeAdmin(admin);
    module.start(g);
    admin.setBorderNodes(module.getBorderNodes());
    double[][] before = new double[n.length][];
    for (int i = 0; i < n.length; i++) before[i] = new double[] {g.getX(n[i]), g.getY(n[i])};

    // the user adds a node far outside lane 1, linked to a node of that lane
    Node added = g.createNode();
    g.setSize(added, 60, 40);
    g.setLocation(added, -5000, -5000);
    admin.setSwimlane(added, "1");
    g.createEdge(n[3], added);
    g.createEdge(n[0], added);
    admin.getNewNodes().add(added);

    SketchDrivenLayouter layouter = new SketchDrivenLayouter(admin, new Diagram(g));
    LayoutResult result = layouter.layout(g);

    HashMap<String, Node[]> rects = admin.getSwimlaneRectangles();
    double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
    for (Node c : rects.get("1")) {
      minX = Math.min(minX, g.getCenterX(c));
      maxX = Math.max(maxX, g.getCenterX(c));
    }
    assertTrue(g.getCenterX(added) > minX && g.getCenterX(added) < maxX, "in lane 1");
    for (int i = 0; i < n.length; i++) {
      assertEquals(before[i][0], g.getX(n[i]), 1e-9);
      assertEquals(before[i][1], g.getY(n[i]), 1e-9);
    }
    assertTrue(result.getNodeLayout(added) != null);
    assertEquals(0, admin.getNewNodes().size());
  }
}
