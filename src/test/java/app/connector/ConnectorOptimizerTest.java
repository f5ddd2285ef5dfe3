/*
 * Tests ConnectorOptimizer, which picks heavy cycle edges and replaces each one with a pair of
 * connector nodes. The first test builds a triangle with a tail and checks which edge is chosen,
 * how the connector nodes are typed, flagged and sized, and the shapes their edges start with. The
 * second test checks that rerouting an edge that runs through a crossing dummy also dissolves that
 * crossing. In both tests optimize must run before rerouteConnectors, and the layers are read only
 * in between.
 */
package app.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graph.base.Edge;
import graph.base.EdgeSet;
import graph.base.Node;
import graphkit.layout.ortho.shape.ShapeGraph;
import graphkit.layout.ortho.shape.Side;
import layout.backend.bpmn.NodeType;
import layout.edge.GraphMapper;
import org.junit.jupiter.api.Test;

class ConnectorOptimizerTest {
  @Test
  void longestCycleEdgeBecomesAConnectorPair() throws Exception {
    // a triangle a, b, c (b -> c runs south, then west) and a tail c -> d
    GraphMapper g = new GraphMapper();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    // Positions in the order a, b, c, d: b is 100 to the east of a, c is 50 south of a, and d lies
    // far below c at y 300.
    double[][] at = {{0, 0}, {100, 0}, {0, 50}, {0, 300}};
    Node[] nodes = {a, b, c, d};
    for (int i = 0; i < 4; i++) {
      g.getNodeLayout(nodes[i]).setSize(10, 10);
      g.getNodeLayout(nodes[i]).setLocation(at[i][0], at[i][1]);
    }
    Edge ab = g.createEdge(a, b), ac = g.createEdge(a, c), bc = g.createEdge(b, c), cd = g.createEdge(c, d);
    ShapeGraph shape = new ShapeGraph(g);
    shape.setSide(ab, Side.EAST);
    shape.setSide(ac, Side.SOUTH);
    shape.A(bc, "_<");
    shape.setSide(cd, Side.SOUTH);
    // Every edge gets angle 1 so that only the geometry decides the ranking.
    for (Edge e : g.getEdgeArray()) shape.setAngle(e, 1);

    ConnectorOptimizer opt = new ConnectorOptimizer(g);
    opt.setLayout(shape);
    opt.setEdgeWeight(1);
    // Edges shorter than the threshold of 50 are expected not to qualify. The unit length of 20
    // later becomes the connector width.
    opt.setThreshold(50);
    opt.setUnitLength(20);
    EdgeSet edges = new EdgeSet();
    for (Edge e : new Edge[] {ab, ac, bc, cd}) edges.add(e);
    opt.optimize(edges);
    // the spanning tree keeps a, b, c and d joined; of the rest, b -> c ranks highest
    assertEquals(1, opt.getSelectedEdges().size());
    assertEquals(bc, opt.getSelectedEdges().firstEdge());

    opt.rerouteConnectors();
    assertFalse(g.contains(bc));
    Node source = null, target = null;
    for (Node v : g.getNodeArray()) {
      if (opt.getTypeLayer().get(v) == NodeType.CONNECTOR_SOURCE) source = v;
      if (opt.getTypeLayer().get(v) == NodeType.CONNECTOR_TARGET) target = v;
    }
    assertTrue(opt.getBendLayer().getBool(source) && opt.getBendLayer().getBool(target));
    // Neither connector node carries a crossing count.
    assertEquals(0, opt.getCrossLayer().getInt(source));
    assertEquals(0, opt.getCrossLayer().getInt(target));
    Edge out = b.getEdgeTo(source), in = target.getEdgeTo(c);
    assertEquals(b, out.source());
    assertEquals(c, in.target());
    // The connector node's width is the unit length of 20 set above.
    assertEquals(20, g.getWidth(source));
    // each connector edge starts in the direction the removed path left its node
    assertEquals("_", shape.D(out));
    // Seen from c through the reverse dart, the path left c heading east, which is the reverse of
    // its final "<" leg, hence ">".
    assertEquals(">", shape.D(shape.O(in)));
    opt.releaseLayers();
  }

  @Test
  void crossingsOnTheReroutedPathAreDissolved() throws Exception {
    // u -> v (length 250) crosses x -> y at c; u -> x and v -> y close the cycle
    GraphMapper g = new GraphMapper();
    Node u = g.createNode(), v = g.createNode(), x = g.createNode(), y = g.createNode(), c = g.createNode();
    // u at (0,100) and v at (250,100) make j 250 long, well above the threshold of 40. c at
    // (100,100) is where j and k cross.
    double[][] at = {{0, 100}, {250, 100}, {100, 0}, {100, 200}, {100, 100}};
    Node[] nodes = {u, v, x, y, c};
    for (int i = 0; i < 5; i++) g.getNodeLayout(nodes[i]).setLocation(at[i][0], at[i][1]);
    Edge j = g.createEdge(u, v), k = g.createEdge(x, y);
    Edge ux = g.createEdge(u, x), vy = g.createEdge(v, y);
    Edge uc = g.createEdge(u, c), cv = g.createEdge(c, v), xc = g.createEdge(x, c), cy = g.createEdge(c, y);
    // j and k are hidden and recorded as split into halves through c, so the optimizer sees them
    // as edges routed over the crossing dummy.
    g.hideEdge(j);
    g.hideEdge(k);
    ShapeGraph shape = new ShapeGraph(g);
    shape.R().fireSplit(j, new Edge[] {uc, cv});
    shape.R().fireSplit(k, new Edge[] {xc, cy});
    shape.setNodeType(c, ShapeGraph.DUMMY);
    shape.A(uc, ">");
    shape.A(cv, ">");
    shape.A(xc, "_");
    shape.A(cy, "_");
    shape.A(ux, ">^");
    shape.A(vy, "_<");
    for (Edge e : g.getEdgeArray()) shape.setAngle(e, 1);

    ConnectorOptimizer opt = new ConnectorOptimizer(g);
    opt.setLayout(shape);
    opt.setEdgeWeight(1);
    opt.setCrossingWeight(1);
    opt.setThreshold(40);
    opt.setUnitLength(20);
    EdgeSet edges = new EdgeSet();
    for (Edge e : new Edge[] {j, k, ux, vy}) edges.add(e);
    opt.optimize(edges);
    // j is chosen as the first selected edge; its length of 250 is the longest of the candidates.
    assertEquals(j, opt.getSelectedEdges().firstEdge());

    opt.rerouteConnectors();
    // Rerouting j takes it off the crossing, so the dummy c is deleted and k's two halves are
    // joined again.
    assertFalse(g.contains(c));
    Edge merged = x.getEdgeTo(y);
    assertEquals(x, merged.source());
    assertEquals("_", shape.D(merged)); // k runs straight down again
    // uc is gone, leaving u with ux and the new edge to its connector node.
    assertEquals(2, u.outDegree()); // u -> x and u -> its connector
  }
}
