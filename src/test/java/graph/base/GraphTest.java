/*
 * Tests the core graph structure in four areas: dense indices and map values after removal,
 * hiding, showing and reversing edges, traversal by cursors and lists, and the order of events
 * sent to listeners. Each test builds its own small graph, so the tests share no state.
 */
package graph.base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.GraphChangeEvent;
import app.graph.GraphListener;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class GraphTest {
  @Test
  void removalKeepsIndicesDenseAndMapsKeepTheirValues() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Edge ab = g.createEdge(a, b), bc = g.createEdge(b, c), ca = g.createEdge(c, a);
    Embedding names = g.createNodeMap();
    EdgeMap weights = g.createEdgeMap();
    names.set(c, "c");
    weights.setDouble(ca, 2.5);

    g.removeNode(b); // takes ab and bc along
    assertEquals(2, g.nodeCount());
    assertEquals(1, g.edgeCount());
    // Removal closes the gaps: c moves from index 2 to 1, and ca from 2 to 0.
    assertEquals(1, c.index());
    assertEquals(0, ca.index());
    assertFalse(g.contains(ab));
    assertFalse(g.contains(bc));
    // Map values follow their items, not their old indices.
    assertEquals("c", names.get(c));
    assertEquals(2.5, weights.getDouble(ca));
    assertEquals(0, a.outDegree());
    assertSame(ca, a.firstInEdge());

    Node d = g.createNode(); // maps grow with the graph
    names.set(d, "d");
    assertEquals("d", names.get(d));
    // A node whose value was never set reads as null for an object and as 0 for an int.
    assertNull(names.get(a));
    assertEquals(0, names.getInt(a));
  }

  @Test
  void hideShowAndReverseKeepTheAdjacencyConsistent() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode();
    Edge e = g.createEdge(a, b);
    // A hidden edge leaves the edge count and its nodes' adjacency until it is shown again.
    g.hideEdge(e);
    assertEquals(0, g.edgeCount());
    assertNull(a.firstOutEdge());
    g.showEdge(e);
    assertSame(e, a.firstOutEdge());
    // Reversing swaps the ends and moves e into b's out list and a's in list, and a.edgeTo(b)
    // still returns e afterwards.
    g.reverseEdge(e);
    assertSame(b, e.source());
    assertSame(e, b.firstOutEdge());
    assertSame(e, a.firstInEdge());
    assertNull(a.firstOutEdge());
    assertSame(e, a.edgeTo(b));

    g.hideNode(a);
    g.removeNode(a); // a hidden node is no longer in the graph: b stays
    assertEquals(1, g.nodeCount());
    assertTrue(g.contains(b));
  }

  @Test
  void cursorsAndListsSeeTheItemsInOrder() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Edge ab = g.createEdge(a, b), ac = g.createEdge(a, c), ca = g.createEdge(c, a);
    List<Edge> seen = new ArrayList<>();
    // Here the cursor yields a's out edges ab and ac, then its in edge ca.
    for (EdgeCursor ec = a.edges(); ec.ok(); ec.next()) seen.add(ec.edge());
    assertEquals(List.of(ab, ac, ca), seen);
    EdgeCursor from = a.edgesFrom(ac);
    assertSame(ac, from.edge());
    // Starting at ac, two cyclic steps pass ca and wrap round to ab.
    from.cyclicNext();
    from.cyclicNext();
    assertSame(ab, from.edge());

    NodeList l = new NodeList(g.nodes());
    // Sorts by descending index, so the list becomes c, b, a.
    l.sort((x, y) -> ((Node) y).index() - ((Node) x).index());
    assertArrayEquals(new Node[] {c, b, a}, l.toNodeArray());
    ListCell mid = l.firstCell().next();
    // a goes in after the middle cell, which holds b, and then that cell is removed, leaving c, a,
    // a.
    l.insertAfter(a, mid);
    l.removeCell(mid);
    assertArrayEquals(new Node[] {c, a, a}, l.toNodeArray());
    // pop takes the first element, c, leaving two.
    assertSame(c, l.pop());
    assertEquals(2, l.size());
  }

  @Test
  void listenersHearCreationAndRemoval() {
    Graph g = new Graph();
    List<Byte> types = new ArrayList<>();
    g.addGraphListener(new GraphListener() {
      public void handleCommand(GraphChangeEvent e) {
        types.add(e.getType());
      }
    });
    Node a = g.createNode(), b = g.createNode();
    g.createEdge(a, b);
    g.removeNode(a);
    // Removing a sends its node's pre-removal event, then both removal events of its edge, then
    // the node's post-removal event.
    assertEquals(List.of(GraphChangeEvent.NODE_CREATION, GraphChangeEvent.NODE_CREATION,
        GraphChangeEvent.EDGE_CREATION, GraphChangeEvent.PRE_NODE_REMOVAL,
        GraphChangeEvent.PRE_EDGE_REMOVAL, GraphChangeEvent.POST_EDGE_REMOVAL,
        GraphChangeEvent.POST_NODE_REMOVAL), types);
    assertTrue(g.contains(b));
  }
}
