/*
 * Checks that StatisticsTool counts crossings, multi-crossings, adjacent-edge crossings,
 * self-crossings and bends from hand-drawn edge paths. It also checks that LayoutStatistics takes
 * these counts from the tool and writes them, with hand-filled ConnectorStatistics, into its text
 * report. Node places and bends are set directly, so each expected count follows from the
 * geometry.
 */
package layout.routing;

import static org.junit.jupiter.api.Assertions.*;

import graph.base.Edge;
import graph.base.Node;
import layout.backend.StatisticsTool;
import layout.edge.GraphMapper;
import org.junit.jupiter.api.Test;

class StatisticsTest {

  @Test
  void statisticsRecordCrossingsBendsAndTimesOfARun() {
    GraphMapper g = new GraphMapper();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    g.setPosition(a, 0, 0);
    g.setPosition(b, 100, 100);
    g.setPosition(c, 100, 0);
    g.setPosition(d, 0, 100);
    g.createEdge(a, b);
    Edge cd = g.createEdge(c, d);
    g.getEdgeLayout(cd).addPoint(50, 0);   // c -> (50,0) -> d crosses a-b once
    g.createEdge(a, d);                     // adjacent to both, crosses nothing

    StatisticsTool t = new StatisticsTool();
    t.collectStatistics(g);
    LayoutStatistics s = new LayoutStatistics(g);
    // Copies the tool's crossing and bend counts into the statistics object.
    s.readCrossings(t);
    assertEquals(1, s.crossings);
    // The one bend is the point added to edge c-d.
    assertEquals(1, s.bends);
    assertEquals(0, s.adjacentCrossings);

    ConnectorStatistics cs = new ConnectorStatistics();
    // Connector figures are filled in by hand, so the report below can be checked against known
    // numbers.
    cs.totalTime = 40;
    cs.connectorCount = 3;
    cs.nodesBefore.add(200); cs.nodesAfter.add(150);
    cs.edgesBefore.add(10); cs.edgesAfter.add(10);
    cs.removedEdges.add(2);
    s.addDetailedTimes(cs);
    s.iterations = 2;
    s.crossingsTotal = 7;
    StatisticsLog.clearLog();
    String report = s.toString();
    assertTrue(report.contains("averaged: 3"), report);
    // A total time of 40 spread over 2 iterations gives 20 per iteration.
    assertTrue(report.contains("Total time: 40 (20 per iteration)"), report);
    // Going from 200 to 150 nodes removes 50 of 200, which is 25.0 %.
    assertTrue(report.contains("Nodes (200 -> 150) 25.0 %"), report);
  }

  @Test
  void toolCountsMultiAndSelfCrossings() {
    GraphMapper g = new GraphMapper();
    Node u = g.createNode(), v = g.createNode(), p = g.createNode(), q = g.createNode();
    g.setPosition(u, 0, 50);
    g.setPosition(v, 200, 50);
    g.setPosition(p, 50, 0);
    g.setPosition(q, 150, 0);
    g.createEdge(u, v);
    Edge e = g.createEdge(p, q);            // down across u-v, over, and back up across it
    g.getEdgeLayout(e).addPoint(50, 100);
    g.getEdgeLayout(e).addPoint(150, 100);
    StatisticsTool t = new StatisticsTool();
    t.collectStatistics(g);
    // The pair p-q and u-v crosses twice, and the tool reports these two crossings of one pair as
    // a single multi-crossing.
    assertEquals(2, t.getCrossingCount());
    assertEquals(1, t.getMultiCrossings());
    assertEquals(0, t.getAdjacentEdgeCrossings());
    assertEquals(0, t.getSelfCrossings());

    GraphMapper h = new GraphMapper();
    Node s = h.createNode(), r = h.createNode();
    h.setPosition(r, 200, -100);
    Edge loop = h.createEdge(s, r);
    // The last bend at (50, -50) leads back across an earlier segment of the same edge, which
    // gives one self-crossing.
    h.getEdgeLayout(loop).addPoint(100, 0);
    h.getEdgeLayout(loop).addPoint(100, 100);
    h.getEdgeLayout(loop).addPoint(50, -50);
    // The same tool is reused on h, and the asserts expect counts for h alone.
    t.collectStatistics(h);
    assertEquals(1, t.getSelfCrossings());
    assertEquals(0, t.getCrossingCount());
  }
}
