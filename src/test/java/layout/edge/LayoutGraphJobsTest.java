/*
 * Tests layout stages that wrap a core layouter, plus the graph mapper classes they work on. The
 * bend converter hands the core a graph in which bends are nodes, then writes the results back
 * into the edges. The wrapping mapper mirrors a source graph, writes its layout back and
 * resynchronizes. The multiplexer picks a layouter per node, and the label placement stage keeps
 * end points marked fixed. The edge label positioner, and mapper copies of the part that given
 * nodes induce, are tested too. Most core layouters are anonymous classes that record what they
 * see, so each test checks both the graph passed in and the result written back.
 */
package layout.edge;

import static org.junit.jupiter.api.Assertions.*;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.util.ArrayFactory;
import layout.geom.Point;
import layout.geom.Point2;
import org.junit.jupiter.api.Test;

class LayoutGraphJobsTest {

  /** A core layouter for the tests: shifts every node by (dx, dy). */
  static Layouter shift(double dx, double dy) {
    return new Layouter() {
      public void doLayout(Graph g) {
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
          Node v = nc.node();
          g.setLocation(v, g.getX(v) + dx, g.getY(v) + dy);
        }
      }
    };
  }

  @Test
  void bendConverterRunsCoreOnBendNodesAndRestoresBends() {
    GraphMapper g = new GraphMapper();
    Node a = g.createNode(), b = g.createNode();
    g.setPosition(a, 0, 0);
    g.setPosition(b, 100, 0);
    Edge e = g.createEdge(a, b);
    g.getEdgeLayout(e).addPoint(30, 40);
    g.getEdgeLayout(e).addPoint(70, 40);
    g.setSourcePoint(e, new Point(5, 0));

    BendConverter bc = new BendConverter(4);
    int[] seen = new int[1];
    // Records the node count the core sees, then shifts everything by (10, 20).
    bc.setCoreLayouter(new Layouter() {
      public void doLayout(Graph gr) {
        seen[0] = gr.nodeCount();
        shift(10, 20).doLayout(gr);
      }
    });
    bc.doLayout(g);

    // Two nodes plus two bends give 4.
    assertEquals(4, seen[0], "the core sees one node per bend");
    assertEquals(2, g.nodeCount());
    assertEquals(1, g.edgeCount());
    PolylineLayout pl = g.getEdgeLayout(e);
    assertEquals(2, pl.pointCount());
    // The bends (30,40) and (70,40) come back shifted by (10,20) to (40,60) and (80,60), so the
    // core's moves of the bend nodes reach the edge.
    assertEquals(new Point(40, 60), pl.getPoint(0));
    assertEquals(new Point(80, 60), pl.getPoint(1));
    // The source point stays (5,0) even though the node moved.
    assertEquals(new Point(5, 0), pl.getSourcePoint());
    // a's center x ends at 10, which matches the core's shift of 10.
    assertEquals(10, g.getCenterX(a), 1e-9);
  }

  @Test
  void wrappingMapperWritesLayoutBackAndSynchronizes() {
    GraphMapper source = new GraphMapper();
    Node a = source.createNode(), b = source.createNode();
    Edge e = source.createEdge(a, b);
    source.getEdgeLayout(e).addPoint(1, 2);

    graph.base.Embedding weight = source.createNodeMap();
    weight.setDouble(b, 2.5);
    source.addDataProvider("weight", weight);

    WrappingGraphMapper w = new WrappingGraphMapper(source);
    // The mirror node for b is looked up by its key, and the source's data is read through the
    // mirror's provider.
    assertEquals(2.5, w.getDataProvider("weight").getDouble(w.getNodeByKey(b)), 1e-9,
        "the source's data is read by key");
    assertEquals(2, w.nodeCount());
    assertEquals(1, w.edgeCount());
    Node wa = w.getNodeByKey(a);
    w.setLocation(wa, 50, 60);
    w.getEdgeLayout(w.getEdgeByKey(e)).setPoint(0, 7, 8);
    assertEquals(0, source.getX(a), 1e-9, "the mirror keeps its own copies");

    // applyLayout copies node positions and edge points from the mirror back to the source.
    w.applyLayout();
    assertEquals(50, source.getX(a), 1e-9);
    assertEquals(60, source.getY(a), 1e-9);
    assertEquals(new Point(7, 8), source.getEdgeLayout(e).getPoint(0));

    Node c = source.createNode();
    source.createEdge(b, c);
    // synchronize picks up the node and edge added to the source after the mirror was made, and
    // the new mirror node maps back to c by identity.
    w.synchronize();
    assertEquals(3, w.nodeCount());
    assertEquals(2, w.edgeCount());
    assertSame(c, w.getNodeKey(w.getNodeByKey(c)));
  }

  @Test
  void multiplexerRunsLayouterOfTheNodes() {
    GraphMapper g = new GraphMapper();
    Node a = g.createNode();
    g.createNode();
    LayoutMultiplexer lm = new LayoutMultiplexer();
    lm.setCoreLayouter(shift(-1, -1));
    graph.base.Embedding m = g.createNodeMap();
    // Node a gets its own layouter, a shift of 10 in x; the other node gets none.
    m.set(a, shift(10, 0));
    g.addDataProvider(LayoutMultiplexer.LAYOUTER_KEY, m);
    lm.doLayout(g);
    // a ends at 10 from 0, so only its own layouter moved it.
    assertEquals(10, g.getX(a), 1e-9);

    g.removeDataProvider(LayoutMultiplexer.LAYOUTER_KEY);
    lm.doLayout(g);
    // Starting from 10, the core's shift of -1 gives 9.
    assertEquals(9, g.getX(a), 1e-9, "without data the core layouter runs");
  }

  @Test
  void labelPlacementStageKeepsFixedEndPoints() {
    GraphMapper g = new GraphMapper();
    Node a = g.createNode(), b = g.createNode();
    Edge fixed = g.createEdge(a, b), free = g.createEdge(b, a);
    g.setSourcePoint(fixed, new Point(3, 4));
    g.setSourcePoint(free, new Point(3, 4));
    graph.base.EdgeMap dirs = ArrayFactory.createEdgeMap();
    // UP and FIXED are combined by bitwise or into one direction code.
    dirs.set(fixed, Direction.fromCode((byte) (Direction.UP | Direction.FIXED)));
    dirs.set(free, Direction.fromCode(Direction.UP));
    g.addDataProvider(PortKeys.SOURCE_KEY, dirs);

    LabelPlacementStage st = new LabelPlacementStage();
    st.setCoreLayouter(new Layouter() {
      public void doLayout(Graph gr) {
        // The core moves both source points to the origin; only the edge whose direction carries
        // FIXED must get its old point (3,4) back.
        gr.setSourcePoint(fixed, new Point(0, 0));
        gr.setSourcePoint(free, new Point(0, 0));
      }
    });
    st.doLayout(g);
    assertEquals(new Point(3, 4), g.getSourcePoint(fixed));
    assertEquals(new Point(0, 0), g.getSourcePoint(free));
  }

  @Test
  void edgeLabelPositionerPlacesLabelAwayFromNeighbours() {
    GraphMapper g = new GraphMapper();
    Node v = g.createNode(), right = g.createNode();
    g.setSize(v, 30, 40);
    g.setPosition(v, 0, 0);
    g.setPosition(right, 100, 0);
    g.createEdge(v, right);
    // The positioner is made for v, whose only neighbour sits to its right at x 100.
    EdgeLabelPositioner model = new EdgeLabelPositioner(g, v);
    Point p = model.computeLabelPosition(new Point2(10, 10), g.getNodeLayout(v), null);
    // centered corner (-5, -5), moved left by the diagonal 50 plus 10
    assertEquals(-65, p.getX(), 1e-9);
    assertEquals(-5, p.getY(), 1e-9);

    EdgeLabelPositioner alone = new EdgeLabelPositioner(g, g.createNode());
    Point c = alone.computeLabelPosition(new Point2(10, 10), g.getNodeLayout(v), null);
    assertEquals(new Point(-5, -5), c, "without neighbours the label stays centered");
  }

  @Test
  void bendConverterKeepsOutOfScopeEdgesAndHandsEndDataToTheOuterSegments() {
    // A negative argument is rejected by the constructor.
    assertThrows(IllegalArgumentException.class, () -> new BendConverter(-1));

    GraphMapper g = new GraphMapper();
    Node a = g.createNode(), b = g.createNode();
    Edge in = g.createEdge(a, b), out = g.createEdge(b, a);
    g.getEdgeLayout(in).addPoint(10, 10);
    g.getEdgeLayout(in).addPoint(20, 10);
    g.getEdgeLayout(out).addPoint(5, 5);
    graph.base.EdgeMap scope = ArrayFactory.createEdgeMap();
    // Only in is in scope, so out keeps its single bend and reaches the core as an ordinary edge.
    scope.set(in, Boolean.TRUE);
    scope.set(out, Boolean.FALSE);
    g.addDataProvider(BendConverter.SCOPE_KEY, scope);
    graph.base.EdgeMap ports = ArrayFactory.createEdgeMap();
    Direction up = Direction.fromCode(Direction.UP);
    // Only in has source data.
    ports.set(in, up);
    g.addDataProvider(Direction.SOURCE_KEY, ports);

    BendConverter bc = new BendConverter();
    java.util.List<Object> seen = new java.util.ArrayList<>();
    bc.setCoreLayouter(new Layouter() {
      public void doLayout(Graph gr) {
        seen.add(Integer.valueOf(gr.edgeCount()));
        ArcCosts dp = gr.getDataProvider(Direction.SOURCE_KEY);
        for (graph.base.EdgeCursor ec = gr.edges(); ec.ok(); ec.next()) {
          if (dp.getObject(ec.edge()) != null) seen.add(ec.edge().source());
        }
      }
    });
    bc.doLayout(g);
    // in's two bends split it into three segments, and out adds one more, so the core sees 4
    // edges.
    assertEquals(Integer.valueOf(4), seen.get(0), "three segments and the edge out of scope");
    // The only edge carrying source data starts at a, so the data goes to the first segment alone.
    assertEquals(java.util.List.of(Integer.valueOf(4), a), seen, "only the first segment has the source data");
    assertEquals(1, g.getEdgeLayout(out).pointCount());
    // The provider registered before the run must still be the one in place afterwards.
    assertSame(ports, g.getDataProvider(PortKeys.SOURCE_KEY), "the original data is back");
  }

  @Test
  void bendConverterHandsEndDataToTheSegmentsAtANodeBetweenTwoBentEdges() {
    GraphMapper g = new GraphMapper();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Edge ab = g.createEdge(a, b), bc = g.createEdge(b, c);
    // Each edge has one bend and so splits into two segments that meet at a bend node; b is the
    // target of ab and the source of bc.
    g.getEdgeLayout(ab).addPoint(10, 10);
    g.getEdgeLayout(bc).addPoint(20, 10);
    graph.base.EdgeMap ports = ArrayFactory.createEdgeMap();
    ports.set(ab, Direction.fromCode(Direction.UP));
    ports.set(bc, Direction.fromCode(Direction.UP));
    g.addDataProvider(Direction.SOURCE_KEY, ports);
    g.addDataProvider(Direction.TARGET_KEY, ports);

    BendConverter conv = new BendConverter();
    java.util.List<Node> sources = new java.util.ArrayList<>(), targets = new java.util.ArrayList<>();
    conv.setCoreLayouter(new Layouter() {
      public void doLayout(Graph gr) {
        for (graph.base.EdgeCursor ec = gr.edges(); ec.ok(); ec.next()) {
          if (gr.getDataProvider(Direction.SOURCE_KEY).getObject(ec.edge()) != null) sources.add(ec.edge().source());
          if (gr.getDataProvider(Direction.TARGET_KEY).getObject(ec.edge()) != null) targets.add(ec.edge().target());
        }
      }
    });
    conv.doLayout(g);
    // Source data reaches only the segments leaving a and b, and target data only those entering b
    // and c, so segment ends at bend nodes get none.
    assertEquals(java.util.List.of(a, b), sources);
    assertEquals(java.util.List.of(b, c), targets);
  }

  @Test
  void anEdgeGivenItsOwnLayoutKeepsItsBends() {
    Graph g = new app.edit.edge.Graph();
    Edge e = g.createEdge(g.createNode(), g.createNode());
    g.getEdgeLayout(e).addPoint(5, 5);
    // Setting an edge's own layout object back on it must not lose its bend, so the count stays 1.
    g.setEdgeLayout(e, g.getEdgeLayout(e));
    assertEquals(1, g.getEdgeLayout(e).pointCount());
  }

  @Test
  void graphMapperCopiesThePartTheGivenNodesInduce() {
    GraphMapper source = new GraphMapper();
    Node a = source.createNode(), b = source.createNode(), c = source.createNode();
    source.setSize(a, 40, 20);
    source.setPosition(a, 100, 50);
    source.setPosition(b, 200, 50);
    Edge ab = source.createEdge(a, b);
    source.getEdgeLayout(ab).addPoint(150, 80);
    source.createEdge(b, c);
    graph.base.NodeList part = new graph.base.NodeList();
    part.add(a);
    part.add(b);
    // Only ab has both ends in the part, so the copy has 2 nodes and 1 edge, and bc is dropped.
    GraphMapper copy = new GraphMapper(source, part.nodes());
    assertEquals(2, copy.nodeCount());
    assertEquals(1, copy.edgeCount());
    assertEquals(3, source.nodeCount(), "the source is left as it was");
    Node a2 = copy.firstNode();
    assertEquals(40, copy.getWidth(a2));
    assertEquals(20, copy.getHeight(a2));
    // The copy reports the source's size, center x and bend coordinate for the induced nodes and
    // edge.
    assertEquals(100, copy.getCenterX(a2));
    assertEquals(200, copy.getCenterX(copy.lastNode()));
    assertEquals(150, copy.getEdgeLayout(copy.firstEdge()).getPoint(0).getX());
    copy.setPosition(a2, 0, 0);
    assertEquals(100, source.getCenterX(a), "the copy has layouts of its own");
  }

  @Test
  void mirrorDropsWhatTheSourceLost() {
    GraphMapper source = new GraphMapper();
    Node a = source.createNode(), b = source.createNode(), c = source.createNode();
    Edge ab = source.createEdge(a, b);
    source.createEdge(b, c);
    source.createEdge(c, a);
    WrappingGraphMapper mirror = new WrappingGraphMapper(source);
    // Removing c also removes its edges bc and ca, so with ab gone the source has no edges left.
    source.removeEdge(ab);
    source.removeNode(c);
    mirror.synchronize();
    assertEquals(2, mirror.nodeCount());
    assertEquals(0, mirror.edgeCount());
    // After synchronize, c's mirror node can still be found from its key but belongs to no graph.
    assertNull(mirror.getNodeByKey(c).getGraph());
  }
}
