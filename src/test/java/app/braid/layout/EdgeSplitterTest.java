/*
 * Checks that EdgeSplitter bundles edges sharing an equal port descriptor through one new dummy
 * node, and that cleanup removes the dummy and puts the original edges back. The fixture has edges
 * a->n, b->n and n->c, plus maps for dummy flags, group marks and descriptors. splitGroups must
 * run before cleanup, and the graph is inspected between the two calls.
 */
package app.braid.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graph.base.Edge;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Node;
import graph.geom.Vec2;
import layout.edge.GraphMapper;
import org.junit.jupiter.api.Test;

class EdgeSplitterTest {
  private final GraphMapper g = new GraphMapper();
  private final Node a = g.createNode(), b = g.createNode(), c = g.createNode(), n = g.createNode();
  private final Edge an = g.createEdge(a, n), bn = g.createEdge(b, n), nc = g.createEdge(n, c);
  private final Embedding dummies = g.createNodeMap(), marks = g.createNodeMap();
  private final EdgeMap descriptors = g.createEdgeMap();

  @Test
  void edgesOfOneGroupAreBundledAndRestored() {
    // a->n and b->n share a descriptor (start side 1: incoming edges split), n->c has another
    PortDescriptor in = new PortDescriptor((short) 1, (short) 0, (short) 0, false, (short) 0);
    descriptors.set(an, in);
    // bn gets its own descriptor object equal to the one on an, yet both edges end on one dummy,
    // so grouping goes by descriptor value rather than by instance.
    descriptors.set(bn, new PortDescriptor((short) 1, (short) 0, (short) 0, false, (short) 0));
    descriptors.set(nc, new PortDescriptor((short) 2, (short) 0, (short) 0, false, (short) 0));
    EdgeSplitter splitter = new EdgeSplitter();
    splitter.splitGroups(g, dummies, descriptors, marks);

    // Four original nodes plus a single dummy: a and b form the only group with more than one
    // edge, and n->c, alone in its group, gets no dummy.
    assertEquals(5, g.nodeCount());
    Node dummy = g.lastNode();
    assertTrue(dummies.getBool(dummy));
    assertEquals(1, marks.getInt(dummy));
    assertFalse(g.contains(an));
    // n drops from three edges to two because a->n and b->n are merged into the one dummy->n edge.
    assertEquals(2, n.inDegree() + n.outDegree()); // dummy->n and n->c
    assertEquals(2, dummy.inDegree());
    // The splitter records the edges it created, and the dummy's outgoing edge is among them.
    assertTrue(splitter.getCreated().getBool(dummy.firstOutEdge()));

    splitter.cleanup(g, dummies);
    assertEquals(4, g.nodeCount());
    assertTrue(g.contains(an) && g.contains(bn) && g.contains(nc));
    // After cleanup an once more ends at n instead of at the dummy.
    assertEquals(n, an.target());
    assertEquals(1, g.routeOf(an).size()); // a bend where the bundle met
    assertEquals(new Vec2(0, 0), g.routeOf(an).pointAt(0));
  }
}
