/*
 * Tests StAugmenter, which adds edges to an oriented planar map until the map has one source and
 * one sink. The added edges can only be read after augment has run, and a disconnected graph is
 * refused.
 */
package graph.layout.hierarchy;

import static org.junit.jupiter.api.Assertions.*;

import app.layout.orthogonal.GraphMap;
import graph.base.Edge;
import graph.base.Graph;
import graph.base.Node;
import org.junit.jupiter.api.Test;

class StAugmenterTest {

  /** Two sources a and b below one sink c: a - c - b. */
  @Test
  void augmentJoinsTwoSourcesIntoOne() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Edge ac = g.createEdge(a, c), bc = g.createEdge(b, c);
    GraphMap map = new GraphMap(g);
    ResidualGraph orientation = new ResidualGraph(map);
    for (Edge e : new Edge[] {ac, bc}) {
      orientation.setDirection(e, 1);
      orientation.setDirection(map.getReverse(e), 2);
    }
    // the large angles: a and b face the outside, c opens between its two edges towards b
    orientation.setFirstOutgoing(a, ac);
    orientation.setFirstOutgoing(b, bc);
    orientation.setFirstIncoming(c, map.getReverse(bc));

    StAugmenter augmenter = new StAugmenter(map, orientation);
    assertThrows(RuntimeException.class, augmenter::getAddedEdges);
    augmenter.augment();

    // One added edge b -> a leaves b as the only source. With 3 nodes and 3 edges, the map then
    // has 2 − 3 + 3 = 2 faces.
    assertEquals(1, augmenter.getAddedEdges().size());
    Edge added = augmenter.getAddedEdges().firstEdge();
    assertSame(b, added.source());
    assertSame(a, added.target());
    assertSame(b, augmenter.getGlobalSource());
    assertSame(c, augmenter.getGlobalSink());
    assertTrue(orientation.hasSingleSourceSink());
    assertTrue(map.isPlanar());
    assertEquals(2, map.faceCount());
  }

  @Test
  void augmentRejectsDisconnectedGraph() {
    Graph g = new Graph();
    g.createEdge(g.createNode(), g.createNode());
    // The third node has no edges, so the map is disconnected.
    g.createNode();
    GraphMap map = new GraphMap(g);
    StAugmenter augmenter = new StAugmenter(map, new ResidualGraph(map));
    assertThrows(RuntimeException.class, augmenter::augment);
  }
}
