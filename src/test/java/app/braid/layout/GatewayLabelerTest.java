/*
 * Runs GatewayLabeler on a DECISION_NODE gateway that has one incoming and three outgoing edges,
 * with every edge given kind 1. It then checks that the incoming edge gets the default side, that
 * every edge has a side, and that the shape of each edge mirrors the shape of its reverse dart.
 */
package app.braid.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import graph.base.Edge;
import graph.base.Embedding;
import graph.base.Node;
import graphkit.layout.ortho.shape.ShapeGraph;
import graphlib.layout.ortho.shape.Direction;
import layout.backend.bpmn.NodeType;
import layout.edge.GraphMapper;
import org.junit.jupiter.api.Test;
import planar.staugment.EdgeLabels;

class GatewayLabelerTest {
  @Test
  void decisionGatewayIsShapedAndRouted() {
    // a -> gateway -> b, c, d
    GraphMapper g = new GraphMapper();
    Node a = g.createNode(), gw = g.createNode();
    Edge in = g.createEdge(a, gw);
    for (int i = 0; i < 3; i++) g.createEdge(gw, g.createNode());
    Embedding types = g.createNodeMap();
    types.set(gw, NodeType.DECISION_NODE);
    // The node types are attached to the graph as a data provider under this key, not passed to
    // the stage directly.
    g.addDataProvider("UML.NODE.TYPE", types);

    ShapeGraph shapes = new ShapeGraph(g);
    EdgeLabels kinds = new EdgeLabels(g);
    for (Edge e : g.getEdgeArray()) kinds.setLabel(e, 1);
    GatewayLabeler stage = new GatewayLabeler();
    stage.setContext(shapes);
    stage.setEdgeKinds(kinds);
    // An empty edge map serves as the same-set, so no edges are declared to belong together.
    stage.setSameSet(g.createEdgeMap());
    stage.run();

    // the orientation starts at the first routed dart shaped "^": the gateway's incoming edge
    assertEquals(Direction.DEFAULT.side(), shapes.getSide(in));
    for (Edge e : g.getEdgeArray()) {
      assertNotNull(shapes.getSide(e));
      // A dart's shape must equal the reversed shape of its opposite dart, so the two directions
      // stay consistent.
      assertEquals(shapes.getShape(e), ShapeGraph.reverseShape(shapes.getShape(shapes.getReverse(e))));
    }
  }
}
