/*
 * Attaches one label to the fixture's edge, runs the greedy labeler over the whole graph, and
 * checks that the label received a model parameter and lies clear of the edge line.
 */
package app.edit.edge;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.labeling.GreedyMisLabeler;
import geom.NodeBounds;
import graph.base.Edge;
import org.junit.jupiter.api.Test;

class EdgeLabelPlacementTest {
  @Test
  void labelerPlacesTheLabelOfAViewEdge() {
    Graph g = RendererTest.twoNodes();
    Edge e = g.firstEdge();
    EdgeLabel l = new EdgeLabel("label");
    g.getEdgeLayout(e).addLabel(l);
    assertSame(e, g.getEdgeOfPort(g.getEdgePorts(e)[0]));

    new GreedyMisLabeler().runLabeling(g);
    assertNotNull(l.getModelParameter());
    // the edge runs at y = 25: the label now stands beside it, the offset (4) away
    NodeBounds b = l.getBounds();
    // With the edge at y = 25 and offset 4, the label must start at y ≥ 29 (below the line) or end
    // at y ≤ 21 (above it); 1e-9 absorbs rounding.
    assertTrue(b.y >= 29 - 1e-9 || b.y + b.height <= 21 + 1e-9, b.y + " " + b.height);
  }
}
