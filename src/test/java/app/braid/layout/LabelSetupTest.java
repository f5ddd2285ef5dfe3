package app.braid.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.ItemList;
import graph.base.Node;
import graph.layout.orthogonal.BendRecord;
import graphkit.layout.ortho.shape.ShapeGraph;
import org.junit.jupiter.api.Test;
import planar.staugment.EdgeLabels;

class LabelSetupTest {
  @Test
  void bendRecordsFollowThePortShapesRoundANode() {
    // a star: the center's darts leave north, east, south and west
    Graph g = new Graph();
    Node c = g.createNode();
    Edge[] d = new Edge[4];
    for (int i = 0; i < 4; i++) d[i] = g.createEdge(c, g.createNode());
    ShapeGraph shapes = new ShapeGraph(g);
    String[] ports = {"^", ">", "_", "<"};
    for (int i = 0; i < 4; i++) shapes.setShape(d[i], ports[i]);
    EdgeLabels kinds = new EdgeLabels(g);
    // With d[0] as c's in-handle, the walk round c starts at the north dart.
    kinds.setInHandle(c, d[0]);

    LabelSetup setup = new LabelSetup();
    setup.setLabelGraph(shapes);
    setup.setBends(kinds);
    Embedding records = g.createNodeMap();
    // Fills each node with an ItemList of BendRecords, one per pair of neighbouring darts.
    setup.routeEdges(records);

    // one record per pair of neighbouring ports, walking back round the node: N-W, W-S, S-E, E-N
    ItemList list = (ItemList) records.get(c);
    assertEquals(4, list.size());
    BendRecord first = (BendRecord) list.first();
    EdgeCursor ec = first.edges();
    assertEquals(d[0], ec.edge());
    ec.next();
    assertEquals(d[3], ec.edge());
    assertEquals(0, first.getSupply()); // one quarter turn, no bend between them
    assertEquals(5000, first.getWeight());
    // A leaf has a single dart and so no pair of neighbours: its list is empty.
    assertEquals(0, ((ItemList) records.get(d[0].target())).size());
  }
}
