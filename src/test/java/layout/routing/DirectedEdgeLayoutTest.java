/*
 * Tests DirectedEdgeLayout on two small graphs whose edges carry port values through a map
 * registered under GraphPropertyKeys. It checks that every edge is routed orthogonally and that
 * the port maps are restored afterwards, with no group providers left behind. It also checks that
 * two edges with one target port value end at the same point. The static helpers nodes and
 * assertOrthogonal are package-visible, so other tests in this package can use them.
 */
package layout.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graph.base.Edge;
import graph.base.EdgeMap;
import graph.base.Node;
import layout.edge.ColorPreviewModel;
import layout.edge.GraphMapper;
import layout.edge.GraphPropertyKeys;
import layout.geom.Point;
import layout.orthogonal.mixed.GroupDescriptor;
import org.junit.jupiter.api.Test;

class DirectedEdgeLayoutTest {

  @Test
  void portGroupsAreRoutedOrthogonallyAndThePortMapsRestored() {
    // a diamond a -> b, c -> d; the two edges into d carry one port value
    GraphMapper g = new GraphMapper();
    Node[] v = nodes(g, new double[][] {{100, 0}, {0, 100}, {200, 100}, {100, 200}});
    g.createEdge(v[0], v[1]);
    g.createEdge(v[0], v[2]);
    Edge bd = g.createEdge(v[1], v[3]), cd = g.createEdge(v[2], v[3]);
    EdgeMap ports = g.createEdgeMap();
    ports.set(bd, "q");
    ports.set(cd, "q");
    // The shared value is registered as a source port, even though both edges end at d.
    g.addDataProvider(GraphPropertyKeys.SOURCE_PORT_KEY, ports);

    DirectedEdgeLayout layout = new DirectedEdgeLayout();
    // This run uses ColorPreviewModel; the second test runs with whatever model the layout has by
    // default.
    layout.setModel(new ColorPreviewModel());
    layout.doLayout(g);

    assertOrthogonal(g);
    // the ports were taken as target ports for the run and are back as they were given
    assertSame(ports, g.getDataProvider(GraphPropertyKeys.SOURCE_PORT_KEY));
    // The run must leave no target port map and no source or target group map registered on g.
    assertNull(g.getDataProvider(GraphPropertyKeys.TARGET_PORT_KEY));
    assertNull(g.getDataProvider(GroupDescriptor.SOURCE_GROUP_KEY));
    assertNull(g.getDataProvider(GroupDescriptor.TARGET_GROUP_KEY));
  }

  /** Nodes of 30 x 30 centered at the given points. */
  static Node[] nodes(GraphMapper g, double[][] at) {
    Node[] v = new Node[at.length];
    for (int i = 0; i < at.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
      g.setCenter(v[i], at[i][0], at[i][1]);
    }
    return v;
  }

  static void assertOrthogonal(GraphMapper g) {
    for (Edge e : g.getEdgeArray()) {
      // The polyline includes both end points, so even an edge with no bends has at least two
      // points.
      Point[] p = (Point[]) g.getPolyline(e).toArray(new Point[0]);
      assertTrue(p.length >= 2);
      for (int k = 1; k < p.length; k++) {
        assertTrue(p[k].x == p[k - 1].x || p[k].y == p[k - 1].y, "slanted segment of " + e);
      }
    }
  }

  @Test
  void runsWithItsDefaultModelAndEndsAPortGroupInOnePoint() {
    // the first two nodes both lead into the third, through one target port
    GraphMapper g = new GraphMapper();
    Node[] v = nodes(g, new double[][] {{0, 0}, {150, 0}, {75, 200}});
    Edge ct = g.createEdge(v[0], v[2]), bt = g.createEdge(v[1], v[2]);
    EdgeMap ports = g.createEdgeMap();
    ports.set(ct, "q");
    ports.set(bt, "q");
    // Here the shared value is given directly as a target port, for two edges that both end at
    // v[2].
    g.addDataProvider(GraphPropertyKeys.TARGET_PORT_KEY, ports);

    new DirectedEdgeLayout().doLayout(g);

    // Both edges must reach v[2] at the same absolute point, the single port their shared value
    // asks for.
    assertEquals(g.getTargetPointAbs(ct), g.getTargetPointAbs(bt));
    assertOrthogonal(g);
  }
}
