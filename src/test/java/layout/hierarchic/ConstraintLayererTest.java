/*
 * Checks that ConstraintLayerer assigns layers that obey the relative constraints registered
 * through a ConstraintBuilder made on the graph. Each test builds a small path graph, adds above,
 * below, same-layer, distance, top or bottom constraints, runs assignLayers into a node map, and
 * then checks each constraint on the resulting layer numbers. It also covers three other cases: a
 * run with no builder, the layer count that is returned, the edges put into the reversed set, and
 * a refusal of constraints that contradict each other.
 */
package layout.hierarchic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graph.base.EdgeCursor;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Node;
import layout.edge.GraphMapper;
import org.junit.jupiter.api.Test;

class ConstraintLayererTest {

  @Test
  void layersKeepAboveBelowAndSameLayerConstraints() {
    GraphMapper g = new GraphMapper();
    // Five nodes chained a -> b -> c -> d -> e, so the edges alone would put e at the bottom.
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode(), e = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, d);
    g.createEdge(d, e);
    ConstraintLayerer.ConstraintBuilder cb = ConstraintLayerer.createConstraintBuilder(g);
    // Because e must lie above a while the path runs from a down to e, at least one path edge has
    // to point upward; the check on reversed.size() below depends on this.
    cb.addAboveConstraint(e, a); // against the edges
    cb.addSameLayer(b, c);
    // Requires d to lie at least two layers below b, not just one.
    cb.addBelowWithDistance(d, b, 2);
    Embedding layer = g.createNodeMap();
    EdgeSet reversed = new EdgeSet();

    // The return value is taken as the number of layers; only g is passed, so the constraints
    // reach the layering through the builder that was created on g.
    int count = new ConstraintLayerer().assignLayers(g, layer, reversed);
    cb.release();

    assertTrue(layer.getInt(e) < layer.getInt(a));
    assertEquals(layer.getInt(b), layer.getInt(c));
    assertTrue(layer.getInt(d) >= layer.getInt(b) + 2);
    // The highest layer number plus one must equal the returned count, so the layers run from 0 up
    // to count - 1 with the top one in use.
    int max = 0;
    for (Node v : g.getNodeArray()) max = Math.max(max, layer.getInt(v));
    assertEquals(max + 1, count);
    // Every edge placed in the reversed set must go from a higher layer number to a lower one,
    // meaning it points upward in the result.
    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next())
      assertTrue(layer.getInt(ec.edge().source()) > layer.getInt(ec.edge().target()));
    assertTrue(reversed.size() >= 1);
  }

  @Test
  void topAndBottomHoldTogetherWithTheOtherConstraints() {
    GraphMapper g = new GraphMapper();
    Node[] v = new Node[7];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      if (i > 0) g.createEdge(v[i - 1], v[i]);
    }
    ConstraintLayerer.ConstraintBuilder cb = ConstraintLayerer.createConstraintBuilder(g);
    // v[2] has to lie strictly above all six other nodes, including v[0] and v[1], which come
    // before it on the path.
    cb.setTop(v[2]);
    cb.addSameLayer(v[0], v[3]);
    // v[6] comes last on the path but has to lie at least two layers above v[0], so this
    // constraint works against the edges.
    cb.addAboveWithDistance(v[6], v[0], 2);
    cb.addBelowConstraint(v[4], v[1]);
    // v[5] has to lie strictly below every other node, including v[6], which follows it on the
    // path.
    cb.setBottom(v[5]);
    Embedding layer = g.createNodeMap();

    new ConstraintLayerer().assignLayers(g, layer, new EdgeSet());
    cb.release();

    // Checks both the top and the bottom rule for each node, skipping the node that the rule is
    // about.
    for (Node w : v) {
      if (w != v[2]) assertTrue(layer.getInt(v[2]) < layer.getInt(w));
      if (w != v[5]) assertTrue(layer.getInt(w) < layer.getInt(v[5]));
    }
    assertEquals(layer.getInt(v[0]), layer.getInt(v[3]));
    assertTrue(layer.getInt(v[6]) + 2 <= layer.getInt(v[0]));
    assertTrue(layer.getInt(v[4]) > layer.getInt(v[1]));
  }

  @Test
  void withoutConstraintsTheCoreLayererLaysOutTheGraph() {
    GraphMapper g = new GraphMapper();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    Embedding layer = g.createNodeMap();

    // No builder is created here, so the layering sees only the edges: a path of three nodes gives
    // three layers in path order.
    int count = new ConstraintLayerer().assignLayers(g, layer, new EdgeSet());

    assertEquals(3, count);
    assertTrue(layer.getInt(a) < layer.getInt(b) && layer.getInt(b) < layer.getInt(c));
  }

  @Test
  void circularConstraintsAreRefused() {
    GraphMapper g = new GraphMapper();
    Node a = g.createNode(), b = g.createNode();
    ConstraintLayerer.ConstraintBuilder cb = ConstraintLayerer.createConstraintBuilder(g);
    // Each of a and b must lie above the other, so no layering can satisfy both constraints and
    // assignLayers must throw IllegalArgumentException.
    cb.addAboveConstraint(a, b);
    cb.addAboveConstraint(b, a);
    assertThrows(IllegalArgumentException.class,
        () -> new ConstraintLayerer().assignLayers(g, g.createNodeMap(), new EdgeSet()));
  }
}
