/*
 * Lays out children one after another in a row. layoutNode shifts the parent by its max Y, plus a
 * spacing when mirrored, and places each child subtree against a shared baseline. After applying
 * the alignment, it routes every edge through one shared anchor so the edges form a single bundle.
 * The extent is widened to reach the centres of the first and last child, and applyStyles sets
 * edge style flags from the node's side and direction.
 */
package app.layout.radial;

import app.geom.Interval;
import layout.geom.Point;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.Node;
import layout.edge.Direction;

/**
 * Places the children of a node one after another, connected through a
 * single bundle of edges.
 */
public class TreeLayout extends RotatableLayout {

  /**
   * The constructors that take no alignment set LEADING.
   */
  private RotatableLayout.Alignment alignment;

  /**
   * Changes both the parent's vertical shift and where the shared anchor is placed.
   */
  private boolean mirrored;

  public TreeLayout() {
    this(RotatableLayout.Orientation.DEFAULT);
  }

  public TreeLayout(RotatableLayout.Orientation layouter) {
    this(layouter, RotatableLayout.Alignment.LEADING);
  }

  public TreeLayout(RotatableLayout.Orientation layouter, RotatableLayout.Alignment align) {
    super(layouter);
    this.alignment = align;
  }

  /**
   * Retrieve the alignment
   */
  public RotatableLayout.Alignment getAlignment() {
    return alignment;
  }

  /**
   * Set the alignment. Default is {@link RotatableLayout.Alignment#LEADING}
   */
  public void setAlignment(RotatableLayout.Alignment alignment) {
    this.alignment = alignment;
  }

  /**
   * Always returns side 0.
   */
  @Override
  protected byte computeSide(Node node) {
    return 0;
  }

  public boolean isMirrored() {
    return mirrored;
  }

  public void setMirrored(boolean mirrored) {
    this.mirrored = mirrored;
  }

  @Override
  protected SubtreeLayout layoutNode(Node node, byte side) {
    SubtreeLayout layout = nodeLayout(node);

    if (node.outDegree() == 0) {
      // leaf
      applyStyles(node, side, layout);
      return layout;
    }

    if (mirrored) {
      // Moving by -maxY puts the parent's max Y at 0, the value of vchildren; for example, max Y
      // 40 moves by -40, or by -40 - spacing when mirrored.
      layout.moveVertically(-layout.getMaxY() - spacing);
    } else {
      layout.moveVertically(- layout.getMaxY());
    }

    // Both intervals are unbounded with value 0: vchildren is the baseline and vspace the row
    // being filled.
    Interval vspace = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, 0);
    Interval vchildren = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, 0);

    SubtreeLayout first = null;
    SubtreeLayout last = null;
    for (EdgeCursor c = node.outEdges(); c.ok(); c.next()) {
      Edge edge = c.edge();
      Node child = edge.target();
      SubtreeLayout childLayout = subtreeLayout(child);
      // first and last record the first and last child, in edge order, for the extent computed
      // later.
      if (first == null) {
        first = childLayout;
      }
      last = childLayout;
      childLayout.placeAgainst(vchildren, spacing);
      childLayout.placeAfter(vspace, spacing);
      childLayout.extendAfter(vspace);
      childLayout.commit();
      childLayout.flush();
    }

    alignment.align(layout, routes, spacing);

    layout.flush();
    Routing.Anchor som;
    if (mirrored) {
      // Mirrored puts the anchor on the baseline; otherwise it sits half the parent's height
      // before it.
      som = new Routing.Anchor(new Point(0, vchildren.getValue()));
    } else {
      som = new Routing.Anchor(new Point(0, vchildren.getValue() - layout.getHeight()/2));
    }

    /* Create a single bundle of edges */
    for (EdgeCursor c = node.outEdges(); c.ok(); c.next()) {
      Edge edge = c.edge();
      Node child = edge.target();
      SubtreeLayout childLayout = subtreeLayout(child);
      Routing.Line line = createLine(edge, childLayout);
      // All lines share som, and route is used instead of routeOrthogonal.
      line.setAnchor(som);
      line.setLowerSide(1);
      line.setSourceSide(0);
      line.route();
    }

    layout.addAll(routes);

    // update the total range
    if (first != null) {
      // first is set whenever the loop ran, which the leaf check guarantees, so last is set too.
      layout.setExtent(new Interval(
          Math.min(layout.getMinX(), first.getCenterX()),
          Math.max(layout.getMaxX(), last.getCenterX()),
          first.getCenterY()));
    }

    applyStyles(node, side, layout);
    return layout;
  }

  private void applyStyles(Node node, byte side, SubtreeLayout layout) {
    // A root returns before any style is created and without a commit.
    if (node.firstInEdge() == null) {
      // root
      return;
    }
    Direction dir = directionOf(node);
    Routing.Style style = createStyle(node, layout);
    // Side 0 and side 3 have no default branch, so other direction values set only the orientation
    // of index 1.
    switch (side) {
      case 0:
        switch (dir.getValue()) {
          case 2:
            style.setLeftward(0, true); style.setShared(0, true);
            break;
          case 4:
            style.setRightward(0, true);
            break;
          case 8:
            style.setShared(0, true);
            break;
        }
        style.orientUp(1);
        break;
      case 1:
        switch (dir.getValue()) {
          case 2:
            style.setLeftward(0, true); style.setShared(0, true);
            style.setDownward(1, true); break;
          case 4:
            style.setRightward(0, true); style.setDownward(1, true); break;
          case 8:
            style.setShared(0, true);
            style.setDownward(1, true);
            break;
          default:
            style.setDownward(1, true); break;
        }
        style.orientRight(1);
        break;
      case 2:
        switch (dir.getValue()) {
          case 1:
            style.setDownward(0, true); style.setShared(1, true); break;
          case 2:
            style.setLeftward(0, true); style.setShared(1, true); break;
          case 4:
            style.setRightward(0, true);
            style.setDownward(0, true); style.setShared(1, true);
            break;
          default:
            style.setShared(1, true); break;
        }
        style.orientDown(1);
        break;
      case 3:
        switch (dir.getValue()) {
          case 1:
            style.setDownward(0, true);
            break;
          case 2:
            style.setLeftward(0, true);
            break;
          case 4:
            style.setRightward(0, true);
            style.setDownward(1, true);
            break;
        }
        style.orientLeft(1);
        break;
      default:
        break;
    }
    layout.commit();
  }
}
