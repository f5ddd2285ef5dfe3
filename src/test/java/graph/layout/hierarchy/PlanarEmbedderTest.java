package graph.layout.hierarchy;

import static org.junit.jupiter.api.Assertions.*;

import app.layout.orthogonal.GraphMap;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Graph;
import graph.base.Node;
import java.util.Comparator;
import org.junit.jupiter.api.Test;

class PlanarEmbedderTest {

  /** The square a-b-c, a-d-c with the diagonal a-c and a second edge a-b, every edge directed upward. */
  @Test
  void embedKeepsOneSourceOneSinkAndEveryEdgeUpward() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    Edge ab = g.createEdge(a, b);
    g.createEdge(a, c); g.createEdge(a, d); g.createEdge(b, c); g.createEdge(d, c);
    Edge ab2 = g.createEdge(a, b);
    GraphMap map = new GraphMap(g);
    map.setOuterFace(map.faceOf(ab));
    ResidualGraph orientation = new ResidualGraph(map);
    for (Edge e : g.getEdgeArray()) {
      // The reverse darts are skipped so each edge is set once: its created dart gets 1, its
      // reverse gets 2.
      if (!map.isReversed(e)) {
        orientation.setDirection(e, 1);
        orientation.setDirection(map.getReverse(e), 2);
      }
    }
    // Without a map and labels set, embed must throw.
    assertThrows(RuntimeException.class, new PlanarEmbedder()::embed);
    // The second edge a-b is parallel to ab, so the embedder has something to merge.
    PlanarEmbedder embedder = embed(map, orientation);

    // the parallel edge was merged, then routed back in as a new edge
    assertEquals(1, embedder.getPendingCount());
    assertFalse(g.contains(ab2));
    int toB = 0;
    // a still reaches b twice: through ab and through the edge routed back in for ab2.
    for (Edge e = a.firstOutEdge(); e != null; e = e.nextOutEdge()) if (e.target() == b) toB++;
    assertEquals(2, toB);
    assertTrue(orientation.hasSingleSourceSink());
    for (Edge e = a.firstOutEdge(); e != null; e = e.nextOutEdge()) assertEquals(1, orientation.getDirection(e));
    for (Edge e = c.firstOutEdge(); e != null; e = e.nextOutEdge()) assertEquals(2, orientation.getDirection(e));
    for (Edge e : g.getEdgeArray()) {
      assertEquals(3 - orientation.getDirection(e), orientation.getDirection(map.getReverse(e)));
    }
    assertTrue(map.isPlanar());
    // The map has 4 faces after ab2's replacement comes back.
    assertEquals(4, map.faceCount());
    // finish runs before the outer face is inspected.
    embedder.finish();
    // the outer face still holds the global source c and sink a after the merged edge came back
    boolean hasA = false, hasC = false;
    for (EdgeCursor ec = map.getOuterFace().edges(); ec.ok(); ec.next()) {
      hasA |= ec.edge().source() == a;
      hasC |= ec.edge().source() == c;
    }
    assertTrue(hasA && hasC, map.getOuterFace().toString());
  }

  /** Embeds map with the given orientation and fresh labels. */
  static PlanarEmbedder embed(GraphMap map, ResidualGraph orientation) {
    Graph g = map.getGraph();
    PlanarEmbedder embedder = new PlanarEmbedder();
    embedder.setPlanarGraph(map);
    embedder.onEdgeRouted(orientation);
    embedder.setInnerLabels(g.createEdgeMap());
    embedder.setOuterLabels(g.createEdgeMap());
    embedder.setSlackLabels(g.createEdgeMap());
    embedder.setOuterFaceLabels(g.createEdgeMap());
    embedder.setFaceLabels(g.createEdgeMap());
    embedder.setSpanningEdges(g.createNodeMap());
    embedder.embed();
    return embedder;
  }

  /**
   * The wheel as drawn: hub n[0] in the middle, rim n[1..4] at north, east, south and west, spokes
   * hub to rim, rim edges r0-r1, r1-r2, r2-r3 and r0-r3; with doubled, a second spoke to r0 bent to
   * the west. The rotations follow the drawing.
   */
  static GraphMap wheel(Graph g, Node[] n, boolean doubled) {
    // pos is indexed by node index, so g must be empty on entry for n[0..4] to get indices 0 to 4.
    double[][] pos = {{0, 0}, {0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    for (int i = 0; i < 5; i++) n[i] = g.createNode();
    for (int i = 1; i < 5; i++) g.createEdge(n[0], n[i]);
    g.createEdge(n[1], n[2]); g.createEdge(n[2], n[3]); g.createEdge(n[3], n[4]); g.createEdge(n[1], n[4]);
    // Only with doubled is there a second hub-r0 spoke. Otherwise bent stays null.
    Edge bent = doubled ? g.createEdge(n[0], n[1]) : null;
    GraphMap map = new GraphMap(g);
    // The ±0.1 rad offsets move the bent spoke and its reverse beside the straight spoke, so the
    // two get distinct places in both rotations.
    Comparator<Edge> angle = Comparator.comparingDouble(e -> Math.atan2(
        pos[e.target().index()][1] - pos[e.source().index()][1],
        pos[e.target().index()][0] - pos[e.source().index()][0])
        + (e == bent ? 0.1 : e == map.getReverse(bent) ? -0.1 : 0));
    g.setPortComparators(null, angle);
    // The map is rebuilt so its faces follow the new rotations.
    map.update();
    return map;
  }

  /**
   * The wheel with a doubled spoke, once with every edge directed, once with none, once with only
   * r2 to r1 and r2 to r3, where the layout adds an edge that the embedder takes out again.
   */
  @Test
  void embedMergesADoubledSpokeAndBringsItBack() {
    for (int variant = 0; variant < 3; variant++) {
      boolean directed = variant == 0;
      Graph g = new Graph();
      Node[] n = new Node[5];
      GraphMap map = wheel(g, n, true);
      // The outer face is the face of r0's first dart.
      map.setOuterFace(map.faceOf(n[1].firstOutEdge()));
      ResidualGraph orientation = new ResidualGraph(map);
      for (Edge e : g.getEdgeArray()) {
        // && binds tighter than ||. In variant 2 only the darts leaving r2 towards r1 and r3 are
        // set, not the one to the hub.
        if (directed && !map.isReversed(e) || variant == 2 && e.source() == n[3] && e.target() != n[0]) {
          orientation.setDirection(e, 1);
          orientation.setDirection(map.getReverse(e), 2);
        }
      }
      embed(map, orientation).finish();
      assertTrue(map.isPlanar());
      // The wheel's 5 faces plus 1 between the two hub-r0 spokes.
      assertEquals(6, map.faceCount());
      // 4 spokes, 4 rim edges and the doubled spoke give 9 edges, each with two darts: 18.
      assertEquals(18, g.edgeCount());
      // the embedder leaves the edges that came without a direction without one
      assertTrue(!directed || orientation.hasSingleSourceSink());
      int spokes = 0;
      // Only the created darts are counted, so both hub-r0 spokes must be back after finish.
      for (Edge e : g.getEdgeArray()) if (!map.isReversed(e) && e.opposite(n[0]) == n[1] && e.opposite(n[1]) == n[0]) spokes++;
      assertEquals(2, spokes);
    }
  }

  @Test
  void parallelEdgesAreMergedIntoOneGroup() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode();
    Edge e1 = g.createEdge(a, b), e2 = g.createEdge(a, b);
    GraphMap map = new GraphMap(g);
    EdgeMap dir = g.createEdgeMap();
    dir.setInt(e1, 1);
    dir.setInt(e2, 1);
    ParallelEdgeMerger merger = new ParallelEdgeMerger(g, dir, g.createEdgeMap());
    merger.mergeParallelEdges(map);
    // e1 and its reverse dart remain: 2.
    assertEquals(2, g.edgeCount());
    assertTrue(g.contains(e1));
    assertFalse(g.contains(e2));
    assertEquals(2, merger.groupSize(e1));
    // the upward edge is routed again, its reverse dart is left out
    EdgeSet flowing = new EdgeSet(), flow = new EdgeSet();
    merger.partitionEdges(map, flowing, flow);
    assertTrue(flowing.isEmpty());
    assertEquals(1, flow.size());
    // The merged edge e2 is handed back for routing even though it has left the graph.
    assertSame(e2, flow.firstEdge());
  }
}
