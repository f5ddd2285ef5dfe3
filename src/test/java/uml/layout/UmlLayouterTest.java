package uml.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graph.base.Edge;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Node;
import layout.edge.GraphMapper;
import org.junit.jupiter.api.Test;
import uml.kinds.EdgeKind;
import uml.kinds.NodeKind;
import uml.kinds.TypeKeys;

class UmlLayouterTest {

  @Test
  void generalizationsPointUpEvenAgainstTheOtherEdges() {
    GraphMapper g = new GraphMapper();
    Embedding nodeKinds = g.createNodeMap();
    EdgeMap edgeKinds = g.createEdgeMap();
    Node[] c = new Node[5];
    for (int i = 0; i < c.length; i++) {
      c[i] = g.createNode();
      g.setSize(c[i], 40, 30);
      nodeKinds.set(c[i], NodeKind.CLASS);
    }
    Edge[] gen = {g.createEdge(c[1], c[0]), g.createEdge(c[2], c[0]), g.createEdge(c[3], c[1])};
    for (Edge e : gen) edgeKinds.set(e, EdgeKind.GENERALIZATION);
    // associations that run the other way would put the superclasses below
    edgeKinds.set(g.createEdge(c[0], c[3]), EdgeKind.ASSOCIATION);
    edgeKinds.set(g.createEdge(c[0], c[4]), EdgeKind.ASSOCIATION);
    g.addDataProvider(TypeKeys.NODE_TYPE_KEY, nodeKinds);
    g.addDataProvider(TypeKeys.EDGE_TYPE_KEY, edgeKinds);

    UmlLayouter layouter = new UmlLayouter();
    layouter.doLayout(g);

    for (Edge e : gen)
      assertTrue(g.getCenterY(e.target()) < g.getCenterY(e.source()), "superclass above " + e);
    assertEquals(5, g.nodeCount());
    assertEquals(5, g.edgeCount());
  }

  @Test
  void optionsCarryTheSettingsFromOneLayouterToAnother() {
    UmlLayouter from = new UmlLayouter();
    from.setDirections(false, true, false);
    from.setHyperedges(false, true, true);
    from.setDirectDependencies(true);
    from.setCrossingPostprocessing(false);
    UmlLayoutOptions options = new UmlLayoutOptions();
    options.collectOptions(from);

    UmlLayouter to = new UmlLayouter();
    options.applyOptions(to);

    assertEquals(false, to.isClassGeneralizationDirection());
    assertEquals(true, to.isInterfaceGeneralizationDirection());
    assertEquals(false, to.isImplementationDirection());
    assertEquals(false, to.isClassGeneralizationHyperedges());
    assertEquals(true, to.isImplementationHyperedges());
    assertEquals(true, to.isDirectDependencies());
    assertEquals(false, to.isCrossingPostprocessing());
    assertEquals(true, to.isSpacePostprocessing());
  }
}
