/*
 * Tests the tree placement styles and the radial edge router on small graphs in one shared
 * GraphMapper. A test builds a tree with node and tree, then lays it out bottom-up so that each
 * child's outline is in the outlines map before its parent is placed. It then checks the geometry
 * with assertDrawn or direct coordinate assertions. The split style is also driven through its
 * layout step, which regroups the children before placement and gives them back in finish.
 */
package app.layout.radial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.ItemIterator;
import graph.base.ItemList;
import graph.base.Node;
import graph.base.NodeCursor;
import layout.edge.Direction;
import layout.edge.Graph;
import layout.edge.GraphMapper;
import layout.geom.Point;
import org.junit.jupiter.api.Test;

class PlacementStylesTest {
  Graph g = new GraphMapper();
  /**
   * Stores each laid-out node's outline; layout passes it as both map arguments of layoutWith.
   */
  Embedding outlines = g.createNodeMap();

  Node node() {
    return node(30, 20);
  }

  Node node(double w, double h) {
    Node v = g.createNode();
    g.setSize(v, w, h);
    return v;
  }

  /** A root with four children, the second with two children of its own. */
  Node tree() {
    Node r = node();
    for (int i = 0; i < 4; i++) {
      Node k = node();
      g.createEdge(r, k);
      if (i == 1) {
        g.createEdge(k, node());
        g.createEdge(k, node());
      }
    }
    return r;
  }

  /** Lays out the subtree of v bottom-up, as a tree driver does. */
  TreeLayouter.Outline layout(Layouter style, Node v) {
    // Children are laid out first, depth first, so their outlines are stored when the parent's
    // style reads them.
    for (NodeCursor c = v.children(); c.ok(); c.next()) {
      outlines.set(c.node(), layout(style, c.node()));
    }
    return style.layoutWith(outlines, outlines, g, v, (byte) 2);
  }

  /**
   * True when p lies inside v's bounding box, borders included; used to check that edge ends sit
   * on their nodes.
   */
  boolean on(Node v, Point p) {
    return Math.abs(p.x - g.getCenterX(v)) <= g.getWidth(v) / 2
        && Math.abs(p.y - g.getCenterY(v)) <= g.getHeight(v) / 2;
  }

  void assertDrawn() {
    Node[] all = g.getNodeArray();
    for (int i = 0; i < all.length; i++) {
      for (int j = i + 1; j < all.length; j++) {
        Node a = all[i], b = all[j];
        // Two boxes overlap only when their centres are closer than half their summed sizes on
        // both axes, so boxes that just touch pass.
        assertFalse(Math.abs(g.getCenterX(a) - g.getCenterX(b)) < (g.getWidth(a) + g.getWidth(b)) / 2
            && Math.abs(g.getCenterY(a) - g.getCenterY(b)) < (g.getHeight(a) + g.getHeight(b)) / 2,
            a + " overlaps " + b);
      }
    }
    for (Edge e : g.getEdgeArray()) {
      ItemList path = g.getPoints(e);
      // The source and target points are added around the bends so that the whole polyline is
      // checked, ends included.
      path.addFirst(g.getSourcePointAbs(e));
      path.add(g.getTargetPointAbs(e));
      assertTrue(on(e.source(), (Point) path.first()) && on(e.target(), (Point) path.last()),
          e + " ends off its nodes");
      Point last = null;
      for (ItemIterator it = path.iterator(); it.ok(); it.next()) {
        Point p = (Point) it.current();
        // Each consecutive pair of points must share an x or a y, so every segment is horizontal
        // or vertical.
        assertTrue(last == null || last.x == p.x || last.y == p.y, "oblique segment in " + e);
        last = p;
      }
    }
  }

  @Test
  void treeLinearAndBilateralStylesLayOutASubtree() {
    Layouter[] styles = {new TreeLayout(), new LinearLayout(), new BilateralLayout()};
    for (Layouter style : styles) {
      g.clear();
      Node r = tree();
      layout(style, r);
      assertDrawn();
    }
    // the tree style hangs the children in a row below the parent
    g.clear();
    Node r = tree();
    layout(new TreeLayout(), r);
    // Starts below any coordinate so the first child passes; each later child must lie right of
    // the one before, in child order.
    double x = -Double.MAX_VALUE;
    for (NodeCursor c = r.children(); c.ok(); c.next()) {
      // The nodes are 20 high, so each child's centre must lie more than one node height below the
      // root's centre.
      assertTrue(g.getCenterY(c.node()) > g.getCenterY(r) + 20);
      assertTrue(g.getCenterX(c.node()) > x);
      x = g.getCenterX(c.node());
    }
  }

  @Test
  void centeredTreeStyleSetsEachParentOverTheMiddleOfItsChildren() {
    Node r = tree();
    layout(new TreeLayout(RotatableLayout.Orientation.DEFAULT, RotatableLayout.Alignment.CENTER), r);
    // The root and its second child are the only inner nodes of tree().
    for (Node p : new Node[] {r, r.firstOutEdge().nextOutEdge().target()}) {
      double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
      for (NodeCursor c = p.children(); c.ok(); c.next()) {
        lo = Math.min(lo, g.getCenterX(c.node()));
        hi = Math.max(hi, g.getCenterX(c.node()));
      }
      // Centred means the parent's centre x is the midpoint of its outermost children, e.g.
      // children at 0 and 100 put the parent at 50.
      assertEquals((lo + hi) / 2, g.getCenterX(p), 1e-9);
    }
    assertDrawn();
  }

  @Test
  void splitStylePlacesTheHalvesAgainstTheParent() {
    Node r = node();
    Node[] kids = new Node[4];
    for (int i = 0; i < 4; i++) {
      g.createEdge(r, kids[i] = node());
      // Each child is a leaf, so its outline is ready before the split layout places r.
      outlines.set(kids[i], layout(new TreeLayout(), kids[i]));
    }
    SplitLayout split = new SplitLayout(RotatableLayout.Orientation.DEFAULT, new TreeLayout(), new LinearLayout());
    split.layoutWith(outlines, outlines, g, r, (byte) 0);
    // first half flush with the parent's right side, second half with its left side
    assertEquals(g.getX(r) + 30, g.getX(kids[0]) + 30, 1e-9);
    assertEquals(g.getX(r), g.getX(kids[3]), 1e-9);

    // the edge bundle hangs the halves below two group nodes and hands them back
    LayoutStep step = split.createLayout(null, g, r);
    Embedding styles = g.createNodeMap();
    // placeEnds leaves r with two edges; the first leads to a group node that carries the start
    // style and holds two of the four children.
    step.placeEnds(styles, outlines, outlines);
    assertEquals(2, r.outDegree());
    assertSame(split.getStartStyle(), styles.get(r.firstOutEdge().target()));
    assertEquals(2, r.firstOutEdge().target().outDegree());
    // finish takes the group nodes out and hangs all four children on r again, leaving the five
    // original nodes.
    step.finish();
    assertEquals(4, r.outDegree());
    assertEquals(5, g.nodeCount());
  }

  /** Lays out the tree of r in the split style through its edge bundle, as a tree driver does. */
  void layoutSplit(Node r) {
    SplitLayout split = new SplitLayout(RotatableLayout.Orientation.DEFAULT, new TreeLayout(), new LinearLayout());
    LayoutStep step = split.createLayout(null, g, r);
    Embedding styles = g.createNodeMap();
    // After placeEnds, r's children are the group nodes, and each is laid out with the style
    // placeEnds stored for it before the split places r.
    step.placeEnds(styles, outlines, outlines);
    for (NodeCursor c = r.children(); c.ok(); c.next()) {
      outlines.set(c.node(), layout((Layouter) styles.get(c.node()), c.node()));
    }
    split.layoutWith(outlines, outlines, g, r, (byte) 0);
    step.finish();
  }

  @Test
  void splitStyleThroughItsEdgeBundleDrawsWithoutOverlaps() {
    layoutSplit(tree());
    assertDrawn();
  }

  @Test
  void splitStyleKeepsTheHalvesAndTheLinearRowsApart() {
    // a leaf in the first half beside a chain in the second half
    Node r = node(38, 36), n2 = node(57, 21), n3 = node(36, 33);
    g.createEdge(r, node(58, 15));
    g.createEdge(r, n2);
    g.createEdge(n2, n3);
    g.createEdge(n3, node(58, 22));
    layoutSplit(r);
    assertDrawn();

    // four children zigzag in the linear half: the fourth must clear the second in their row
    g.clear();
    r = node();
    Node p = node(33, 10);
    g.createEdge(r, node());
    g.createEdge(r, p);
    for (double[] size : new double[][] {{36, 13}, {29, 38}, {11, 28}, {42, 21}}) {
      g.createEdge(p, node(size[0], size[1]));
    }
    layoutSplit(r);
    assertDrawn();
  }

  @Test
  void radialEdgeRouterConstrainsTheParentEdge() {
    Node p = node(), n = node();
    Edge e = g.createEdge(p, n);
    EdgeMap directions = g.createEdgeMap();
    directions.set(e, Direction.fromCode(Direction.LEFT));
    // The direction map is registered under the target key, so the router can read the LEFT
    // setting for e.
    g.addDataProvider(Direction.TARGET_KEY, directions);
    ArcCosts noCost = g.createNodeMap();

    RouteData.Cost slot0 = new RadialEdgeRouter().routeEdge(noCost, noCost, g, n, (byte) 0);
    assertTrue(slot0.hasFlag(0, RouteData.Cost.SEGMENT_FLAG) && slot0.hasFlag(0, RouteData.Cost.CORNER_FLAG));
    assertEquals(RouteData.Cost.FREE, slot0.getMode(1));
    // Slot 0 costs 2 and leaves the second entry free; slot 3 costs 1 + 4 = 5 and fixes it.
    assertEquals(2, slot0.getValue(), 1e-9);

    RouteData.Cost slot3 = new RadialEdgeRouter().routeEdge(noCost, noCost, g, n, (byte) 3);
    assertEquals(RouteData.Cost.FIXED, slot3.getMode(1));
    assertEquals(1 + 4, slot3.getValue(), 1e-9);
  }
}
