/*
 * Builds small graphs and checks which item HitTest reports at a point: nodes, bends, edge and
 * node labels, edges, ports and group members. The tests cover the order among overlapping hits
 * and how an edge follows a moved node. It also checks that GraphMarks marks the bends of a
 * selected node's edge. A further check confirms that collectNeighbors gathers a marked group's
 * children and the bend of the edge between them.
 */
package app.edit.edge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.diagram.group.GroupHierarchy;
import graph.base.Edge;
import graph.base.Node;
import graph.base.NodeList;
import org.junit.jupiter.api.Test;

class HitTestTest {
  @Test
  void findsPortBendLabelEdgeNodeAndNodeLabelByPriority() {
    Graph g = RendererTest.twoNodes();
    Node a = g.firstNode();
    Edge e = g.firstEdge();
    EdgeLayout el = g.getEdgeLayout(e);
    // A bend at (70, 50) pulls the edge down off y = 25, so the sample points below lie on the
    // bent path.
    app.edit.edge.Node bend = el.addPoint(70, 50);
    el.addLabel(new EdgeLabel("x"));
    CroppingLabel nl = new CroppingLabel("node a");
    g.getNodeRealizer(a).addLabel(nl);

    assertSame(a, new HitTest(g, 25, 25, true).getNodeHit());
    assertSame(bend, new HitTest(g, 71, 51, true).getBendHit());
    // (55, 37.5) lies on the segment toward the bend and outside a's frame 10..40, so no node is
    // hit.
    HitTest onEdge = new HitTest(g, 55, 37.5, false);
    assertSame(e, onEdge.getEdgeHit());
    assertNull(onEdge.getNodeHit());
    geom.NodeBounds lb = el.getLabel(0).getBounds();
    assertSame(el.getLabel(0), new HitTest(g, lb.x + 1, lb.y + 1, true).getLabelHit());
    // HIT_SEGMENT at a's centre must return the node label rather than the node.
    assertSame(nl, new HitTest(g, 25, 25, HitTest.HIT_SEGMENT).getSegmentHit());

    // ports only hit on selected edges, and come first
    assertFalse(new HitTest(g, 25, 25, HitTest.HIT_PORT).hasPortHits());
    g.setEdgeMarked(e, true);
    // With true, the source port is the only hit reported at a's centre, so getNodeHit is null;
    // with false, the same point also yields node a.
    HitTest first = new HitTest(g, 25, 25, true);
    assertSame(el.getSourcePort(), first.getPortHit());
    assertNull(first.getNodeHit());
    HitTest all = new HitTest(g, 25, 25, false);
    assertTrue(all.hasMultipleHits());
    assertSame(a, all.getNodeHit());
  }

  @Test
  void anEdgeIsHitWhereItsMovedNodeTookIt() {
    Graph g = RendererTest.twoNodes();
    Edge e = g.firstEdge();
    assertSame(e, new HitTest(g, 70, 25, true).getEdgeHit());
    g.getNodeRealizer(g.lastNode()).setLocation(100, 110);   // centre (115, 125)
    // The line from a's centre (25, 25) to the new centre (115, 125) has slope 100/90, so at x =
    // 70 it reaches y = 25 + 45·100/90 = 75.
    assertSame(e, new HitTest(g, 70, 75, true).getEdgeHit());
    assertNull(new HitTest(g, 70, 25, true).getEdgeHit());
  }

  @Test
  void hitsTheInnerNodeOfAGroupLast() {
    Graph g = new Graph();
    NodeRealizer outer = new NodeRealizer();
    outer.setFrame(0, 0, 100, 100);
    NodeRealizer inner = new NodeRealizer();
    inner.setFrame(20, 20, 20, 20);
    Node group = g.createNode(outer), child = g.createNode(inner);
    new GroupHierarchy(g).setParent(child, group);
    // (30, 30) lies inside both frames, so the full search finds two nodes, while the first-hit
    // search returns the group.
    HitTest all = new HitTest(g, 30, 30, false);
    assertEquals(2, count(all.nodeHitIterator()));
    assertSame(group, new HitTest(g, 30, 30, true).getNodeHit());
    GroupHierarchy.forGraph(g).dispose();
  }

  /**
   * Counts by walking the iterator to its end, which leaves it exhausted.
   */
  private static int count(graph.base.ItemIterator it) {
    int n = 0;
    for (; it.ok(); it.next()) n++;
    return n;
  }

  @Test
  void graphMarksSelectWithBendsAndCollectNeighbours() {
    Graph g = RendererTest.twoNodes();
    Node a = g.firstNode(), b = g.lastNode();
    app.edit.edge.Node bend = g.getEdgeLayout(g.firstEdge()).addPoint(70, 50);
    assertTrue(GraphMarks.hasNoMarkedNodes(g));
    // Selecting a also marks the bend on its edge, while the edge itself stays unmarked.
    GraphMarks.select(g, a);
    assertTrue(g.isNodeMarked(a));
    assertTrue(bend.isMarked());
    assertFalse(GraphMarks.hasNoMarkedNodes(g));
    assertTrue(GraphMarks.hasNoMarkedEdges(g));
    GraphMarks.deselect(g, a);
    assertFalse(bend.isMarked());

    // a marked group collects its unmarked children and the bends of edges inside it
    NodeRealizer gr = new NodeRealizer();
    gr.setFrame(0, 0, 200, 100);
    Node group = g.createNode(gr);
    GroupHierarchy h = new GroupHierarchy(g);
    h.setParent(a, group);
    h.setParent(b, group);
    g.setNodeMarked(group, true);
    NodeList nodes = new NodeList();
    SwatchModel bends = new SwatchModel();
    // The group frame covers both nodes. With only the group marked, its two unmarked children
    // fill the first list, and the bend of the edge between them is the first bend collected.
    GraphMarks.collectNeighbors(g, nodes, new NodeList(), bends);
    assertEquals(2, nodes.size());
    assertTrue(bends.size() >= 1);
    assertSame(bend, bends.firstElement());
    h.dispose();
  }
}
