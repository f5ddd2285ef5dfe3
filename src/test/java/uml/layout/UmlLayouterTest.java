/*
 * Checks UmlLayouter on small class graphs whose nodes and edges are tagged with UML kinds through
 * data providers. Generalizations must end up pointing upward even when associations or direct
 * dependencies pull the other way, and the layout must add no nodes or edges. Generalizations into
 * one class must share their last bend only with hyperedges on. Every setting must carry from one
 * layouter to another through UmlLayoutOptions.
 */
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

  /** Classes in g, with the maps of node and edge kinds that the layouter reads. */
  private static Node[] classes(GraphMapper g, int count, EdgeMap edgeKinds) {
    // Each class is 40 by 30 and tagged CLASS. The edge map is registered before any edges exist,
    // and callers tag their edges afterwards, so the layouter reads the kinds at layout time.
    Embedding nodeKinds = g.createNodeMap();
    Node[] c = new Node[count];
    for (int i = 0; i < c.length; i++) {
      c[i] = g.createNode();
      g.setSize(c[i], 40, 30);
      nodeKinds.set(c[i], NodeKind.CLASS);
    }
    g.addDataProvider(TypeKeys.NODE_TYPE_KEY, nodeKinds);
    g.addDataProvider(TypeKeys.EDGE_TYPE_KEY, edgeKinds);
    return c;
  }

  @Test
  void generalizationsPointUpEvenAgainstTheOtherEdges() {
    GraphMapper g = new GraphMapper();
    EdgeMap edgeKinds = g.createEdgeMap();
    Node[] c = classes(g, 5, edgeKinds);
    // Edges run from subclass to superclass: c1 and c2 extend c0, and c3 extends c1, giving three
    // levels.
    Edge[] gen = {g.createEdge(c[1], c[0]), g.createEdge(c[2], c[0]), g.createEdge(c[3], c[1])};
    for (Edge e : gen) edgeKinds.set(e, EdgeKind.GENERALIZATION);
    // associations that run the other way would put the superclasses below
    edgeKinds.set(g.createEdge(c[0], c[3]), EdgeKind.ASSOCIATION);
    // c4 is linked only by an association, so it has no place in the generalization hierarchy.
    edgeKinds.set(g.createEdge(c[0], c[4]), EdgeKind.ASSOCIATION);

    UmlLayouter layouter = new UmlLayouter();
    layouter.doLayout(g);

    for (Edge e : gen)
      assertTrue(g.getCenterY(e.target()) < g.getCenterY(e.source()), "superclass above " + e);
    // The node and edge counts must stay at 5, with no helper nodes or edges left behind.
    assertEquals(5, g.nodeCount());
    assertEquals(5, g.edgeCount());
  }

  @Test
  void aDirectDependencyAgainstAGeneralizationGivesWay() {
    GraphMapper g = new GraphMapper();
    EdgeMap edgeKinds = g.createEdgeMap();
    Node[] c = classes(g, 2, edgeKinds);
    edgeKinds.set(g.createEdge(c[1], c[0]), EdgeKind.GENERALIZATION);
    edgeKinds.set(g.createEdge(c[0], c[1]), EdgeKind.DEPENDENCY);

    UmlLayouter layouter = new UmlLayouter();
    // With direct dependencies on, the c0-to-c1 dependency conflicts with the generalization the
    // other way; the generalization must win.
    layouter.setDirectDependencies(true);
    layouter.doLayout(g);

    assertTrue(g.getCenterY(c[0]) < g.getCenterY(c[1]), "superclass above");
  }

  /** The last bend points of two generalizations into one class, laid out with hyperedges on or off. */
  private static Object[] lastBends(boolean hyperedges) {
    GraphMapper g = new GraphMapper();
    EdgeMap edgeKinds = g.createEdgeMap();
    Node[] c = classes(g, 3, edgeKinds);
    Edge[] gen = {g.createEdge(c[1], c[0]), g.createEdge(c[2], c[0])};
    for (Edge e : gen) edgeKinds.set(e, EdgeKind.GENERALIZATION);
    UmlLayouter layouter = new UmlLayouter();
    // The first flag is the class-generalization hyperedge setting, the one the options test reads
    // back through isClassGeneralizationHyperedges.
    layouter.setHyperedges(hyperedges, false, false);
    layouter.doLayout(g);
    assertEquals(3, g.nodeCount());
    // last() may give null when an edge has no bends, which the off case allows.
    return new Object[] {g.getPoints(gen[0]).last(), g.getPoints(gen[1]).last()};
  }

  @Test
  void generalizationsIntoOneClassShareTheirLastBendAsHyperedges() {
    Object[] on = lastBends(true), off = lastBends(false);
    assertTrue(on[0] != null && on[0].equals(on[1]), "shared " + on[0] + ", " + on[1]);
    // Without hyperedges, the edges may have no bends at all, or their last bends must differ.
    assertTrue(off[0] == null || !off[0].equals(off[1]), "apart " + off[0] + ", " + off[1]);
  }

  @Test
  void optionsCarryTheSettingsFromOneLayouterToAnother() {
    UmlLayouter from = new UmlLayouter();
    // The flags map, in order, to class generalization, interface generalization and
    // implementation, as the assertions below read them back.
    from.setDirections(false, true, false);
    from.setHyperedges(false, true, true);
    from.setDirectDependencies(true);
    from.setCrossingPostprocessing(false);
    UmlLayoutOptions options = new UmlLayoutOptions();
    options.collectOptions(from);

    UmlLayouter to = new UmlLayouter();
    // collectOptions reads the settings from one layouter and applyOptions writes them into
    // another.
    options.applyOptions(to);

    assertEquals(false, to.isClassGeneralizationDirection());
    assertEquals(true, to.isInterfaceGeneralizationDirection());
    assertEquals(false, to.isImplementationDirection());
    assertEquals(false, to.isClassGeneralizationHyperedges());
    assertEquals(true, to.isImplementationHyperedges());
    assertEquals(true, to.isDirectDependencies());
    assertEquals(false, to.isCrossingPostprocessing());
    // Space postprocessing is never set on from, so this checks the value to ends with after
    // applyOptions.
    assertEquals(true, to.isSpacePostprocessing());
  }
}
