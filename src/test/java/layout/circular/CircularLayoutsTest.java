/*
 * Tests the circle and radial layouts on cycles built into a graph mapper held in a field. The
 * helpers build cycles with varying widths, check that a set of nodes lies on one circle around
 * its centroid, and check that no two node boxes overlap. The cases cover the circle layout's
 * spread and fixed radius, and separate components that must keep their own shape. They also cover
 * radial group circles and a preview that leaves the layout as it was, followed by the delegate
 * and ring types.
 */
package layout.circular;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import graph.base.Node;
import layout.edge.AbstractLayouter;
import layout.edge.ColorPreviewModel;
import layout.edge.Graph;
import layout.edge.GraphMapper;
import org.junit.jupiter.api.Test;

class CircularLayoutsTest {
  /**
   * componentsAreLaidOutAsAloneAndApart reassigns this field, and every helper reads it, so the
   * helpers always work on the graph currently assigned.
   */
  Graph g = new GraphMapper();

  /** A cycle of n nodes; widths vary by step. */
  Node[] cycle(int n, int step) {
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
      // Widths repeat 20, 20 + step, 20 + 2 * step by i mod 3; a step of 10 gives 20, 30, 40, and
      // a step of 0 makes every node 20 by 20.
      g.setSize(v[i], 20 + step * (i % 3), 20);
    }
    for (int i = 0; i < n; i++) g.createEdge(v[i], v[(i + 1) % n]);
    return v;
  }

  static double dist(Graph g, Node v, double x, double y) {
    return Math.hypot(g.getCenterX(v) - x, g.getCenterY(v) - y);
  }

  /** Every node of the array (evenly spread) lies on one circle round the nodes' centroid. */
  void assertOnOneCircle(Node[] v, double tolerance) {
    double cx = 0, cy = 0;
    for (Node n : v) {
      // Adding each center divided by the count gives the centroid directly.
      cx += g.getCenterX(n) / v.length;
      cy += g.getCenterY(n) / v.length;
    }
    double r = dist(g, v[0], cx, cy);
    // The tolerance is relative: 0.05 lets each distance differ from the first by 5 percent of the
    // radius.
    for (Node n : v) assertEquals(r, dist(g, n, cx, cy), tolerance * r);
  }

  void assertNoOverlaps() {
    Node[] all = g.getNodeArray();
    for (int i = 0; i < all.length; i++) {
      for (int j = i + 1; j < all.length; j++) {
        Node a = all[i], b = all[j];
        // Boxes overlap only when both center gaps fall below the half-width sum and the
        // half-height sum at once; touching counts as apart.
        assertFalse(Math.abs(g.getCenterX(a) - g.getCenterX(b)) < (g.getWidth(a) + g.getWidth(b)) / 2
            && Math.abs(g.getCenterY(a) - g.getCenterY(b)) < (g.getHeight(a) + g.getHeight(b)) / 2,
            a + " overlaps " + b);
      }
    }
  }

  @Test
  void circleLayoutSpreadsBySizeOrUsesTheFixedRadius() {
    Node[] v = cycle(6, 10);
    CircleLayout spread = new CircleLayout(); // default sequencer: the tree center path
    // With step 10 the widths are 20, 30, 40, 20, 30, 40, summing to 180, so the radius is 360
    // over 2π, about 57.3. Every center must sit at that distance from the origin.
    spread.doLayout(g);
    // the circumference is the sum of the node sizes plus a gap each: 180 + 6 * 30
    assertEquals(360 / (2 * Math.PI), spread.getResultRadius(), 1e-9);
    for (Node n : v) assertEquals(spread.getResultRadius(), dist(g, n, 0, 0), 1e-9);
    assertNoOverlaps();

    CircleLayout fixed = new CircleLayout();
    fixed.setOrderByAngle(true);
    fixed.setSpread(false);
    fixed.setRadius(100);
    fixed.doLayout(g);
    // With spread off and a fixed radius of 100, every center is exactly 100 from the origin, and
    // the edge count shows the run left the edges alone.
    for (Node n : v) assertEquals(100, dist(g, n, 0, 0), 1e-9);
    assertEquals(6, g.edgeCount());
  }

  @Test
  void componentsAreLaidOutAsAloneAndApart() {
    for (AbstractLayouter layouter : new AbstractLayouter[] {new CircleLayout(), new RadialLayout()}) {
      g = new GraphMapper();
      Node[] alone = cycle(3, 10);
      layouter.doLayout(g);
      // The offset from node 0 to node 1 of a lone triangle serves as the reference shape.
      double[] shape = {g.getCenterX(alone[1]) - g.getCenterX(alone[0]), g.getCenterY(alone[1]) - g.getCenterY(alone[0])};

      g = new GraphMapper();
      Node[] a = cycle(3, 10), b = cycle(3, 10);
      Node c = g.createNode(), d = g.createNode();
      g.createEdge(c, d);
      // An extra two-node component with given centers, which gives the graph three components in
      // all.
      g.setCenter(c, 700, 0);
      g.setCenter(d, 800, 60);
      // The run on three components must finish within 5 seconds; otherwise it is aborted and the
      // test fails.
      assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> layouter.doLayout(g));

      assertEquals(8, g.nodeCount());
      assertEquals(7, g.edgeCount());
      assertNoOverlaps();
      for (Node[] v : new Node[][] {a, b}) {
        // Each triangle must keep the lone triangle's node 0 to node 1 offset to within 1e-6, so
        // components may be moved but not reshaped or turned.
        assertEquals(shape[0], g.getCenterX(v[1]) - g.getCenterX(v[0]), 1e-6);
        assertEquals(shape[1], g.getCenterY(v[1]) - g.getCenterY(v[0]), 1e-6);
      }
    }
  }

  @Test
  void radialLayoutPlacesGroupCirclesRadiallyAndPaintsAPreview() {
    Node[] a = cycle(5, 0), b = cycle(5, 0), c = cycle(5, 0);
    // These links make a[0], b[0], a[2] and c[0] the joining nodes, so the circle checks below
    // leave out b[0] and c[0].
    g.createEdge(a[0], b[0]);
    g.createEdge(a[2], c[0]);
    RadialLayout radial = new RadialLayout();
    radial.setSequence(RadialLayout.SEQUENCE_FORWARD); // groups: biconnected components
    radial.doLayout(g);
    // The count is fifteen cycle edges plus the two links, so the layout must leave the edge set
    // as it was.
    assertEquals(17, g.edgeCount());
    assertNoOverlaps();
    // the nodes of a cycle that are no cut nodes form one group: one circle
    assertOnOneCircle(new Node[] {b[1], b[2], b[3], b[4]}, 1e-6);
    assertOnOneCircle(new Node[] {c[1], c[2], c[3], c[4]}, 1e-6);

    // a preview lays out the graph, draws it and puts the old layout back
    double x = g.getCenterX(a[0]);
    ColorPreviewModel view = new ColorPreviewModel();
    radial.setView(view);
    radial.setPreview(true);
    graph.base.Embedding groups = g.createNodeMap();
    for (Node n : a) groups.set(n, "a");
    for (Node n : b) groups.set(n, "b");
    // Nodes of a are labelled a and nodes of b are labelled b under the layout's default key;
    // nodes of c get no label.
    g.addDataProvider(RadialLayout.DEFAULT_KEY, groups);
    radial.setSequence(RadialLayout.SEQUENCE_BACKWARD); // custom groups; through a read-only wrapper
    radial.paint(g);
    assertNotNull(view.getImage());
    // With zero tolerance, the preview must restore a[0]'s center exactly.
    assertEquals(x, g.getCenterX(a[0]), 0);
  }

  @Test
  void delegateTypeHandsTheWholeGraphToTheCircleLayout() {
    Node[] a = cycle(5, 0), b = cycle(5, 0);
    g.createEdge(a[0], b[0]);
    RadialLayout radial = new RadialLayout();
    radial.setSequence(RadialLayout.SEQUENCE_FORWARD);
    radial.setType(RadialLayout.LAYOUT_DELEGATE);
    radial.doLayout(g);
    // With the delegate type, the nodes of both linked cycles share a single circle.
    assertOnOneCircle(g.getNodeArray(), 1e-6);
  }

  @Test
  void ringTypeKeepsTheNodesOfALargeGroupOnARing() {
    Node[] v = cycle(20, 0);
    RadialLayout radial = new RadialLayout();
    radial.setType(RadialLayout.LAYOUT_RING);
    radial.setAdjustAngles(true); // nodes ordered by angle
    radial.doLayout(g);
    // The 5 percent tolerance allows the ring type to place the 20 nodes on a circle that is not
    // exact.
    assertOnOneCircle(v, 0.05);
    assertNoOverlaps();
    assertEquals(20, g.edgeCount());
  }
}
