/*
 * Checks ShuffleLayout and its NodeOverlapRemover. Overlapping nodes must end at least the
 * module's minimal distance apart. Bends must take part in the layout without leaving extra nodes
 * or data providers behind. In simple mode, only the later node is pushed, along the axis the
 * overlap criterion picks, with the barycenter kept when that mode is on.
 */
package layout.shuffle;

import static org.junit.jupiter.api.Assertions.*;

import graph.base.Edge;
import graph.base.Node;
import layout.edge.GraphMapper;
import layout.edge.core.NodeOverlapRemover;
import layout.geom.Point;
import org.junit.jupiter.api.Test;

class ShuffleLayoutTest {

  /** Whether the boxes of u and v, grown by gap, overlap. */
  static boolean tooClose(GraphMapper g, Node u, Node v, double gap) {
    // Boxes clash only when they overlap on both axes, each after growing by gap. The 1e-9 slack
    // lets boxes exactly gap apart pass. For example, with widths 30 and 30 and a gap of 10,
    // centres 39.99 apart in x are close, and 40 apart are not.
    return Math.abs(g.getCenterX(u) - g.getCenterX(v)) < (g.getWidth(u) + g.getWidth(v)) / 2 + gap - 1e-9
        && Math.abs(g.getCenterY(u) - g.getCenterY(v)) < (g.getHeight(u) + g.getHeight(v)) / 2 + gap - 1e-9;
  }

  @Test
  void removesOverlapsAndMovesBends() {
    GraphMapper g = new GraphMapper();
    Node[] n = new Node[4];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      // The four nodes sit along a diagonal only 5 by 3 apart, so every pair overlaps at the
      // start.
      g.setPosition(n[i], 5 * i, 3 * i);
    }
    Edge e = g.createEdge(n[0], n[3]);
    // A bend placed among the crowded nodes; the test later expects it to have been moved and no
    // extra nodes to remain.
    g.getEdgeLayout(e).addPoint(6, 4);

    ShuffleLayout module = new ShuffleLayout();
    module.start(g);

    // The gap is read from the module's own option, so the check follows whatever default it
    // carries.
    double gap = module.getOptionHandler().getDouble("MINIMAL_NODE_DISTANCE");
    for (int i = 0; i < n.length; i++)
      for (int j = i + 1; j < n.length; j++)
        assertFalse(tooClose(g, n[i], n[j], gap), "nodes " + i + " and " + j + " overlap");
    assertEquals(4, g.nodeCount(), "bend nodes are gone again");
    assertEquals(1, g.getEdgeLayout(e).pointCount());
    assertNotEquals(new Point(6, 4), g.getEdgeLayout(e).getPoint(0), "the bend took part in the layout");
    // After start, the graph must no longer hold the node-distance provider.
    assertNull(g.getDataProvider(NodeOverlapRemover.NODE_DISTANCE_KEY));
  }

  @Test
  void simpleModeMovesOnlyTheLaterNodeAlongTheChosenAxis() {
    GraphMapper g = new GraphMapper();
    Node a = g.createNode(), b = g.createNode();
    g.setPosition(a, 0, 0);
    g.setPosition(b, 10, 2);
    NodeOverlapRemover r = new NodeOverlapRemover();
    r.setSimpleModeEnabled(true);
    r.setBarycenterModeEnabled(false);
    r.setGlobalNodeDistance(5);
    r.setHorizontalOverlapCriterium(NodeOverlapRemover.NODE_CENTER);
    r.doLayout(g);
    assertEquals(new Point(0, 0), g.getPosition(a));
    // b goes from x 10 to x 35: a width of 30 plus the gap of 5. Its y of 2 is untouched, and a,
    // the earlier node, keeps its place.
    assertEquals(new Point(35, 2), g.getPosition(b), "30 wide nodes 5 apart");

    // b is now more below a than beside it, so the push turns vertical.
    g.setPosition(b, 2, 10);
    r.setBarycenterModeEnabled(true);
    r.doLayout(g);
    // The centre x values still sum to 0 + 2, as set, so with barycenter mode the vertical push
    // leaves the mean x unchanged.
    assertEquals(0, g.getCenterX(a) + g.getCenterX(b) - 2, 1e-9, "barycenter kept");
    assertEquals(35, g.getCenterY(b) - g.getCenterY(a), 1e-9, "pushed vertically");
  }

  @Test
  void simpleModeTakesALaterNodeOutFromBetweenTwoEarlierOnes() {
    // Run 0 goes through ShuffleLayout and run 1 through a bare simple-mode remover. Both must
    // keep n[0] and n[1] 60 apart on one y and move n[2], placed midway at 30, out from between
    // them.
    for (int run = 0; run < 2; run++) {
      GraphMapper g = new GraphMapper();
      Node[] n = {g.createNode(), g.createNode(), g.createNode()};
      g.setLocation(n[0], 0, 0);
      g.setLocation(n[1], 60, 0);
      g.setLocation(n[2], 30, 0);
      g.createEdge(n[0], n[2]);
      g.createEdge(n[2], n[1]);
      if (run == 0) {
        new ShuffleLayout().start(g);
      } else {
        NodeOverlapRemover r = new NodeOverlapRemover();
        r.setSimpleModeEnabled(true);
        r.doLayout(g);
      }
      assertEquals(60, g.getCenterX(n[1]) - g.getCenterX(n[0]), 1e-9, "the earlier nodes stay as they were");
      assertEquals(g.getCenterY(n[0]), g.getCenterY(n[1]), 1e-9);
      for (int i = 0; i < n.length; i++)
        for (int j = i + 1; j < n.length; j++)
          assertFalse(tooClose(g, n[i], n[j], 10), "run " + run + ": nodes " + i + " and " + j + " overlap");
    }
  }
}
