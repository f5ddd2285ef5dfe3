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
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode(), e = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, d);
    g.createEdge(d, e);
    ConstraintLayerer.ConstraintBuilder cb = ConstraintLayerer.createConstraintBuilder(g);
    cb.addAboveConstraint(e, a); // against the edges
    cb.addSameLayer(b, c);
    cb.addBelowWithDistance(d, b, 2);
    Embedding layer = g.createNodeMap();
    EdgeSet reversed = new EdgeSet();

    int count = new ConstraintLayerer().assignLayers(g, layer, reversed);
    cb.release();

    assertTrue(layer.getInt(e) < layer.getInt(a));
    assertEquals(layer.getInt(b), layer.getInt(c));
    assertTrue(layer.getInt(d) >= layer.getInt(b) + 2);
    int max = 0;
    for (Node v : g.getNodeArray()) max = Math.max(max, layer.getInt(v));
    assertEquals(max + 1, count);
    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next())
      assertTrue(layer.getInt(ec.edge().source()) > layer.getInt(ec.edge().target()));
    assertTrue(reversed.size() >= 1);
  }

  @Test
  void circularConstraintsAreRefused() {
    GraphMapper g = new GraphMapper();
    Node a = g.createNode(), b = g.createNode();
    ConstraintLayerer.ConstraintBuilder cb = ConstraintLayerer.createConstraintBuilder(g);
    cb.addAboveConstraint(a, b);
    cb.addAboveConstraint(b, a);
    assertThrows(IllegalArgumentException.class,
        () -> new ConstraintLayerer().assignLayers(g, g.createNodeMap(), new EdgeSet()));
  }
}
