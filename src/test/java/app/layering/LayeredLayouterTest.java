package app.layering;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
    java.util.List<int[]> segs = new java.util.ArrayList<>();
    for (int i = 0; i < up.length; i++)
      for (EdgeCursor ec = up[i].outEdges(); ec.ok(); ec.next())
        segs.add(new int[] {i, low.indexOf(ec.edge().target())});
    int n = 0;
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
    hard.setConstraint(ca, 1);
    AdvancedGTLayerer layerer = new AdvancedGTLayerer();
    layerer.setConstraints(hard);
    Embedding rank = g.createNodeMap();
    EdgeSet reversed = new EdgeSet();

    int count = layerer.assignLayers(g, rank, reversed);

    assertEquals(4, count);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next())
      assertTrue(rank.getInt(ec.edge().source()) < rank.getInt(ec.edge().target()));
    assertTrue(reversed.size() >= 1);
    assertTrue(rank.getInt(c) < rank.getInt(a), "the constrained edge c->a keeps its direction");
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
    ArcCosts no = g.createNodeMap();
    for (Object key : new Object[] {LayoutKeys.LONG_EDGE, LayoutKeys.EXCLUDED, LayoutKeys.PARTNER, LayoutKeys.LONG_EDGE_FLAG})
      g.addDataProvider(key, no);
    Embedding layerOf = ArrayFactory.wrap(new int[] {0, 0, 0, 1, 1, 1});
    NodeList[] input = {new NodeList(new Node[] {a, b, c}), new NodeList(new Node[] {d, e, f})};
    assertEquals(4, crossings(input[0], input[1]));

    LayeredLayouter layouter = new LayeredLayouter();
    layouter.setEdgeLabels(ArrayFactory.wrap(new Object[6]));
    NodeList[] layers = layouter.layer(g, layerOf, 2);

    assertEquals(3, layers[0].size());
    assertEquals(3, layers[1].size());
    assertTrue(crossings(layers[0], layers[1]) < 4);
    assertEquals(crossings(layers[0], layers[1]), layouter.getCrossingCount());

    layouter.assignCoordinates(g, layers, null);
    for (NodeList layer : layers) {
      Node[] row = layer.toNodeArray();
      for (int i = 1; i < row.length; i++) {
        assertTrue(g.getCenterX(row[i]) - g.getCenterX(row[i - 1]) >= 30);
        assertEquals(g.getCenterY(row[0]), g.getCenterY(row[i]));
      }
    }
    assertEquals(30 + layouter.getLayerGap(), g.getCenterY(d) - g.getCenterY(a));
  }
}
