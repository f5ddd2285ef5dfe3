/*
 * Tests BiconnectedDecomposer on a bowtie of two triangles joined at c with a pendant edge c-f,
 * counting each block's size in darts. It also tests the order in which Reachability lists nodes.
 * Block sizes are sorted before they are compared, so the order in which blocks come back does not
 * matter.
 */
package graph.layout.hierarchy;

import static org.junit.jupiter.api.Assertions.*;

import app.layout.orthogonal.GraphMap;
import graph.base.Edge;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Graph;
import graph.base.Node;
import org.junit.jupiter.api.Test;

class BiconnectedDecomposerTest {

  /** Two triangles a-b-c and c-d-e sharing c, and a pendant edge c-f. */
  private static GraphMap bowtie() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Node d = g.createNode(), e = g.createNode(), f = g.createNode();
    g.createEdge(a, b); g.createEdge(b, c); g.createEdge(c, a);
    g.createEdge(c, d); g.createEdge(d, e); g.createEdge(e, c);
    g.createEdge(c, f);
    return new GraphMap(g);
  }

  private static int[] sizes(EdgeSet[] blocks) {
    int[] s = new int[blocks.length];
    for (int i = 0; i < s.length; i++) s[i] = blocks[i].size();
    java.util.Arrays.sort(s);
    return s;
  }

  @Test
  void blocksAreBiconnectedComponentsOfTheDarts() {
    GraphMap map = bowtie();
    BiconnectedDecomposer dec = new BiconnectedDecomposer(null);
    EdgeMap filter = map.getGraph().createEdgeMap();
    dec.setEdgeFilter(filter);
    // Every edge in the GraphMap has a reverse dart, so each triangle is 3 × 2 = 6 darts and the
    // pendant edge is 2, 14 in all. A freshly created filter keeps the three blocks apart.
    assertArrayEquals(new int[] {2, 6, 6}, sizes(dec.computeBiconnectedComponents(map)));

    // filtered darts both leaving and entering the articulation point merge their blocks
    for (Edge e : map.getGraph().getEdgeArray()) filter.setInt(e, 1);
    assertArrayEquals(new int[] {14}, sizes(dec.computeBiconnectedComponents(map)));
  }

  @Test
  void faceBlocksSplitOffDanglingTrees() {
    GraphMap map = bowtie();
    EdgeSet[] blocks = new BiconnectedDecomposer(null).computeFaceBlocks(map);
    // The pendant edge's two darts each end up in a block of their own, while the two triangles'
    // 12 darts form one face block across c.
    assertArrayEquals(new int[] {1, 1, 12}, sizes(blocks));
  }

  @Test
  void reachableFromListsNodesAfterTheirSuccessors() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(a, c);
    g.createEdge(d, c);
    Node[] o = Reachability.reachableFrom(g, null).toArray();
    assertEquals(4, o.length);
    // c has no out-edges, so it comes first; a comes after b because a reaches c through b as well
    // as directly.
    assertSame(c, o[0]);
    assertTrue(indexOf(o, b) < indexOf(o, a));

    // a cycle has no start node unless the filter cuts it
    Graph h = new Graph();
    Node x = h.createNode(), y = h.createNode();
    h.createEdge(x, y);
    h.createEdge(y, x);
    assertTrue(Reachability.reachableFrom(h, null).isEmpty());
    EdgeMap filter = h.createEdgeMap();
    filter.setBool(h.firstEdge(), true);
    Node[] f = Reachability.reachableFrom(h, filter).toArray();
    assertArrayEquals(new Node[] {y, x}, f);
  }

  private static int indexOf(Node[] a, Node v) {
    for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
    return -1;
  }
}
