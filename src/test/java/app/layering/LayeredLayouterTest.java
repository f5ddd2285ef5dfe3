/*
 * Checks AdvancedGTLayerer and LayeredLayouter on small graphs. The layerer ranks nodes so that
 * every edge points down, turning edges to break cycles while keeping hard-constrained edges and
 * region rows. The layouter orders the nodes within given layers to cut crossings, then gives them
 * coordinates with a minimum spacing and one y per layer. The crossings helper recounts crossings
 * independently, and the last test drives long-edge paths through node maps registered on the
 * graph under layout keys.
 */
package app.layering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Node;
import graph.base.NodeList;
import graph.layout.hierarchic.LayoutKeys;
import graph.util.ArrayFactory;
import layout.edge.GraphMapper;
import org.junit.jupiter.api.Test;

class LayeredLayouterTest {

  /** Crossings between two adjacent layers given as node lists. */
  static int crossings(NodeList upper, NodeList lower) {
    Node[] up = upper.toNodeArray();
    java.util.List<Node> low = java.util.Arrays.asList(lower.toNodeArray());
    // One pair per edge: the source's index in the upper layer and the target's index in the lower
    // one, or -1 if the target is not there.
    java.util.List<int[]> segs = new java.util.ArrayList<>();
    for (int i = 0; i < up.length; i++)
      for (EdgeCursor ec = up[i].outEdges(); ec.ok(); ec.next())
        segs.add(new int[] {i, low.indexOf(ec.edge().target())});
    int n = 0;
    // Each crossing is counted once, since only pairs whose first source lies left of the second
    // are taken, and edges from the same source never count. For a->f, b->e, c->d and a->e the
    // pairs (0,2), (1,1), (2,0) and (0,1) give four.
    for (int[] s : segs)
      for (int[] t : segs)
        if (s[0] < t[0] && s[1] > t[1]) n++;
    return n;
  }

  @Test
  void greedyLayeringTurnsEdgesAgainstTheOrderAndKeepsConstraints() {
    GraphMapper g = new GraphMapper();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    Edge ca = g.createEdge(c, a); // closes a cycle
    g.createEdge(c, d);
    planar.staugment.EdgeConstraints hard = new planar.staugment.EdgeConstraints();
    // c->a is hard, so the test expects c ranked above a and the cycle broken at another edge.
    hard.setConstraint(ca, 1);
    AdvancedGTLayerer layerer = new AdvancedGTLayerer();
    layerer.setConstraints(hard);
    Embedding rank = g.createNodeMap();
    EdgeSet reversed = new EdgeSet();

    int count = layerer.assignLayers(g, rank, reversed);

    assertEquals(4, count);
    // Every edge of g, turned ones included, is expected to run from a lower to a higher rank.
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next())
      assertTrue(rank.getInt(ec.edge().source()) < rank.getInt(ec.edge().target()));
    assertTrue(reversed.size() >= 1);
    assertTrue(rank.getInt(c) < rank.getInt(a), "the constrained edge c->a keeps its direction");
  }

  @Test
  void regionRowsDecideTheOrderAndAReversedHardEdgeIsRefused() {
    GraphMapper g = new GraphMapper();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge(b, a);
    g.createEdge(c, b);
    NodeColors rows = new NodeColors();
    // a is in the top row and b in the row below, so the edge b->a runs against the rows and must
    // be turned.
    LayerRegion upper = new LayerRegion(0, 0, 1, 1), lower = new LayerRegion(0, 1, 1, 1);
    upper.addNode(a);
    lower.addNode(b);
    lower.addNode(c);
    rows.addNode(upper);
    rows.addNode(lower);
    AdvancedGTLayerer layerer = new AdvancedGTLayerer();
    layerer.setLayering(rows);
    Embedding rank = g.createNodeMap();
    EdgeSet reversed = new EdgeSet();

    layerer.assignLayers(g, rank, reversed);

    assertTrue(rank.getInt(a) < rank.getInt(b) && rank.getInt(a) < rank.getInt(c));
    assertTrue(reversed.size() >= 1);
    assertEquals(3, layerer.getLayerPositions().length); // one border per row edge
    // No helper nodes are left in the graph afterwards.
    assertEquals(3, g.nodeCount());

    GraphMapper cycle = new GraphMapper();
    Node u = cycle.createNode(), v = cycle.createNode(), w = cycle.createNode();
    planar.staugment.EdgeConstraints hard = new planar.staugment.EdgeConstraints();
    // A cycle made only of hard edges cannot be broken, and the layerer is expected to throw.
    hard.setConstraint(cycle.createEdge(u, v), 1);
    hard.setConstraint(cycle.createEdge(v, w), 1);
    hard.setConstraint(cycle.createEdge(w, u), 1);
    AdvancedGTLayerer strict = new AdvancedGTLayerer();
    strict.setConstraints(hard);
    assertThrows(RuntimeException.class,
        () -> strict.assignLayers(cycle, cycle.createNodeMap(), new EdgeSet()));
  }

  @Test
  void layerOrdersRemoveCrossingsAndCoordinatesSeparateTheLayers() {
    GraphMapper g = new GraphMapper();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Node d = g.createNode(), e = g.createNode(), f = g.createNode();
    g.createEdge(a, f);
    g.createEdge(b, e);
    g.createEdge(c, d);
    g.createEdge(a, e);
    // One fresh node map, with nothing set in it, serves all four keys.
    ArcCosts no = g.createNodeMap();
    for (Object key : new Object[] {LayoutKeys.LONG_EDGE, LayoutKeys.EXCLUDED, LayoutKeys.PARTNER, LayoutKeys.LONG_EDGE_FLAG})
      g.addDataProvider(key, no);
    // Indexed by node in creation order: a, b and c form layer 0, and d, e and f form layer 1.
    Embedding layerOf = ArrayFactory.wrap(new int[] {0, 0, 0, 1, 1, 1});
    NodeList[] input = {new NodeList(new Node[] {a, b, c}), new NodeList(new Node[] {d, e, f})};
    // The input order has the four crossings worked out above.
    assertEquals(4, crossings(input[0], input[1]));

    LayeredLayouter layouter = new LayeredLayouter();
    // Six empty entries, one per node.
    layouter.setEdgeLabels(ArrayFactory.wrap(new Object[6]));
    NodeList[] layers = layouter.layer(g, layerOf, 2);

    assertEquals(3, layers[0].size());
    assertEquals(3, layers[1].size());
    assertTrue(crossings(layers[0], layers[1]) < 4);
    // The count the layouter reports must match the independent recount.
    assertEquals(crossings(layers[0], layers[1]), layouter.getCrossingCount());

    layouter.assignCoordinates(g, layers, null);
    for (NodeList layer : layers) {
      Node[] row = layer.toNodeArray();
      for (int i = 1; i < row.length; i++) {
        assertTrue(g.getCenterX(row[i]) - g.getCenterX(row[i - 1]) >= 30);
        assertEquals(g.getCenterY(row[0]), g.getCenterY(row[i]));
      }
    }
    // Layer 1 sits 30 plus the layer gap below layer 0.
    assertEquals(30 + layouter.getLayerGap(), g.getCenterY(d) - g.getCenterY(a));
  }

  @Test
  void aLongEdgePathKeepsItsEndsAboveEachOther() {
    // The same checks run with both segment factories.
    longEdgePath(new DefaultElementFactory());
    longEdgePath(new SplayListFactory());
  }

  private void longEdgePath(ElementFactory segments) {
    GraphMapper g = new GraphMapper();
    Node a = g.createNode(), c = g.createNode(), t = g.createNode(), d = g.createNode();
    Node e = g.createNode(), f = g.createNode(), s = g.createNode(), h = g.createNode();
    Node b = g.createNode(), t2 = g.createNode(), s2 = g.createNode();
    g.createEdge(a, t); // t .. s and t2 .. s2 are long edge paths across layer 2
    g.createEdge(c, t2);
    g.createEdge(s2, b);
    g.createEdge(s, b);
    g.createEdge(c, d);
    g.createEdge(d, f);
    g.createEdge(d, e);
    g.createEdge(e, h);
    g.createEdge(f, h);
    g.createEdge(c, h);
    g.createEdge(h, b);
    Embedding start = g.createNodeMap(), partner = g.createNodeMap(), flag = g.createNodeMap();
    // t and t2 start long edge paths and partner gives each its end, s and s2; only t and s carry
    // the flag.
    start.setBool(t, true);
    partner.set(t, s);
    start.setBool(t2, true);
    partner.set(t2, s2);
    flag.setBool(t, true);
    flag.setBool(s, true);
    g.addDataProvider(LayoutKeys.LONG_EDGE, start);
    g.addDataProvider(LayoutKeys.PARTNER, partner);
    g.addDataProvider(LayoutKeys.LONG_EDGE_FLAG, flag);
    Embedding pathEnd = g.createNodeMap(); // gets its entry with the path start
    pathEnd.setBool(s, true);
    pathEnd.setBool(s2, true);
    g.addDataProvider(LayoutKeys.EXCLUDED, pathEnd);
    // In creation order, a and c go to layer 0; t, d and t2 to 1; e and f to 2; s, h and s2 to 3;
    // and b to 4, which gives the sizes checked below.
    Embedding layerOf = ArrayFactory.wrap(new int[] {0, 0, 1, 1, 2, 2, 3, 3, 4, 1, 3});

    LayeredLayouter layouter = new LayeredLayouter();
    layouter.setEdgeLabels(g.createNodeMap());
    layouter.setIterate(true);
    layouter.setSegmentFactory(segments);
    NodeList[] layers = layouter.layer(g, layerOf, 5);

    int[] sizes = {2, 3, 2, 3, 1};
    for (int i = 0; i < 5; i++) {
      assertEquals(sizes[i], layers[i].size());
      for (Node v : layers[i].toNodeArray()) assertEquals(i, layerOf.getInt(v));
    }
    layouter.assignCoordinates(g, layers, null);
    // The ends of each path share one x, and the nodes beside them keep at least 30 away from t's
    // x.
    assertEquals(g.getCenterX(t), g.getCenterX(s));
    assertEquals(g.getCenterX(t2), g.getCenterX(s2));
    for (Node v : new Node[] {d, e, f, h})
      assertTrue(Math.abs(g.getCenterX(v) - g.getCenterX(t)) >= 30, "nodes keep off the path");
  }
}
