/*
 * Tests TimedLayoutRunner, which repeats layout passes up to a pass limit or a time limit and
 * keeps the best one. It checks that nodes assigned to lanes through a NodeColors partition end up
 * between their lane's corners. The first test also checks the pass count, and that the recorded
 * statistics match a fresh recount of the drawing that was left behind. The second test checks
 * that lanes hold even when the graph has more than one component.
 */
package layout.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.layering.LayerRegion;
import app.layering.NodeColors;
import graph.base.Node;
import graph.base.NodeList;
import layout.backend.StatisticsTool;
import layout.edge.GraphMapper;
import layout.geom.Point;
import org.junit.jupiter.api.Test;

class TimedLayoutRunnerTest {

  @Test
  void keepsTheBestOfSeveralPassesWithNodesInTheirLanes() {
    // two lanes of three nodes; every node of the left lane is joined to every node of the right
    GraphMapper g = new GraphMapper();
    Node[] v = new Node[6];
    NodeList left = new NodeList(), right = new NodeList();
    for (int i = 0; i < 6; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 20);
      (i < 3 ? left : right).add(v[i]);
    }
    for (int i = 0; i < 3; i++) {
      // Joins each of the three left nodes to each of the three right nodes, giving nine edges.
      for (int j = 3; j < 6; j++) g.createEdge(v[i], v[j]);
    }
    NodeColors lanes = new NodeColors();
    // Lane 0 holds the left list and lane 1 holds the right list.
    lanes.addNode(new LayerRegion(0, 0, 1, 1, left));
    lanes.addNode(new LayerRegion(1, 0, 1, 1, right));

    TimedLayoutRunner runner = new TimedLayoutRunner();
    runner.setFixedNodes(g.createEdgeMap());
    runner.setPartition(lanes);
    runner.setBendWeight(0.5);
    runner.setTimeLimit(60);
    // Allows up to eight passes within 60 time units; the assert below expects all eight to run.
    runner.setMaxPasses(8);
    runner.doLayout(g);

    assertEquals(6, g.nodeCount());
    assertEquals(9, g.edgeCount());
    LayoutStatistics s = runner.getStatistics();
    assertEquals(8, s.iterations);
    // the drawing left behind is the best pass, which the statistics recorded
    StatisticsTool t = new StatisticsTool();
    t.collectStatistics(g);
    // Recounting the final drawing must give the crossings and bends recorded for the best pass.
    assertEquals(s.crossings, t.getCrossingCount());
    assertEquals(s.bends, t.getBends());
    // The best pass scores no worse than the average score over all eight passes, since a minimum
    // never exceeds a mean.
    assertTrue(s.crossings + s.bends <= (s.crossingsTotal + s.bendsTotal) / 8.0);
    assertTrue(s.bestWidth > 0 && s.bestHeight > 0);

    // every node lies in its lane, between the lane's corners
    Point[][] corners = lanes.getPositions();
    assertNotNull(runner.getPartitionLabels());
    for (int i = 0; i < 6; i++) {
      int lane = i < 3 ? 0 : 1;
      double x = g.getCenterX(v[i]);
      assertTrue(corners[lane][0].x < x && x < corners[lane + 1][0].x, "node " + i + " at " + x);
    }

    // with no time to spare there is a single pass
    runner.setTimeLimit(0);
    runner.doLayout(g);
    assertEquals(1, runner.getStatistics().iterations);
  }

  @Test
  void keepsTheNodesOfEveryComponentInTheirLanes() {
    // two paths v0-v1-v2 and v3-v4-v5; lane i holds v_i and v_(i+3)
    GraphMapper g = new GraphMapper();
    Node[] v = new Node[6];
    for (int i = 0; i < 6; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 20);
      // Links v0-v1, v1-v2, v3-v4 and v4-v5; there is no edge v2-v3, so the graph has two
      // components.
      if (i % 3 > 0) g.createEdge(v[i - 1], v[i]);
    }
    NodeColors lanes = new NodeColors();
    for (int i = 0; i < 3; i++) {
      NodeList lane = new NodeList();
      lane.add(v[i]);
      lane.add(v[i + 3]);
      lanes.addNode(new LayerRegion(i, 0, 1, 1, lane));
    }
    TimedLayoutRunner runner = new TimedLayoutRunner();
    runner.setFixedNodes(g.createEdgeMap());
    runner.setPartition(lanes);
    runner.setMaxPasses(3);
    runner.setTimeLimit(5);
    runner.doLayout(g);

    Point[][] corners = lanes.getPositions();
    for (int i = 0; i < 6; i++) {
      double x = g.getCenterX(v[i]);
      // Node i belongs to lane i % 3, so its center must lie between that lane's left corner and
      // the next lane's.
      assertTrue(corners[i % 3][0].x < x && x < corners[i % 3 + 1][0].x, "node " + i + " at " + x);
    }
  }
}
