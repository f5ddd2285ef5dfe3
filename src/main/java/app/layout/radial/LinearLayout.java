/*
 * Lays out children as a zig-zag chain. The first child sits against a base line. Each following
 * pair is handled together: the second child of the pair goes against the base line, and the first
 * is stacked against the larger max Y of the previous layout and that second child. Interval
 * objects track the range used so far, every child layout is gathered under the first child's
 * layout, and the configured alignment positions the result before edge styles are set.
 */
package app.layout.radial;

import app.geom.Interval;
import graph.base.Edge;
import graph.base.Node;
import layout.edge.Direction;

/**
 * Style a hierarchy as a linear structure. The children are placed in pairs,
 * alternating on both sides of a common line.
 */
public class LinearLayout extends RotatableLayout {

  private RotatableLayout.Alignment alignment = RotatableLayout.Alignment.CENTER;

  public LinearLayout() {
    this(RotatableLayout.Orientation.DEFAULT);
  }

  public LinearLayout(RotatableLayout.Orientation layouter) {
    super(layouter);
  }

  @Override
  protected byte computeSide(Node node) {
    // Every child gets side 0.
    return 0;
  }

  @Override
  protected SubtreeLayout layoutNode(Node node, byte side) {
    SubtreeLayout layout = nodeLayout(node);
    if (node.outDegree() == 0) {
      // leaf
      applyStyles(node, side, layout);
      return layout;
    }

    // All three intervals start at value 0; rightmost copies height's value, so the chain starts
    // on the parent's base line.
    Interval height = new Interval(0);
    Interval leftmost = new Interval(0);
    Interval rightmost = new Interval(height.getValue());

    // The parent is placed around the base line and flushed before any child is positioned against
    // it.
    layout.placeAround(height, spacing);
    layout.flush();

    // Extreme start values make the first Math.min and Math.max replace them.
    double vmin = Double.MAX_VALUE;
    double vmax = -Double.MAX_VALUE;
    double childHeight;

    // The leaf check above ensures outDegree is at least 1, so e0 is not null.
    Edge e0 = node.firstOutEdge();
    Node child0 = e0.target();
    SubtreeLayout firstLayout = subtreeLayout(child0);
    firstLayout.commit();
    firstLayout.placeAgainst(height, spacing/2);
    firstLayout.placeAfter(leftmost, spacing/2);
    Routing.Line line0 = createLine(e0, firstLayout);
    line0.setLowerSide(0);
    line0.routeOrthogonal();
    vmin = Math.min(vmin, firstLayout.getCenterX());
    vmax = Math.max(vmax, firstLayout.getCenterX());
    // The end Y of the first child's route becomes the value of the parent's extent at the end.
    childHeight = line0.getEnd().getY();
    firstLayout.commit();
    firstLayout.extendAfter(leftmost);
    firstLayout.extendBehind(rightmost);
    SubtreeLayout prevLayout = firstLayout;

    // Walks the edges two at a time after the first child. With 5 children the pairs are (1,2) and
    // (3,4); with 4 children the last step handles child 3 alone, with layout2 null.
    for (Edge e = node.firstOutEdge(); e != null; ) {
      Edge e1 = e.nextOutEdge();
      if (e1 == null) {
        break;
      }
      Edge e2 = e1.nextOutEdge();
      Node child1 = e1.target();
      SubtreeLayout layout1 = subtreeLayout(child1);
      SubtreeLayout layout2 = null;
      if (e2 != null) {
        // zig zag layout
        Node child2 = e2.target();
        layout2 = subtreeLayout(child2);
      }

      // set bounds along growth direction for both children layout1 and layout2
      Interval line2;
      if (layout2 != null) {
        layout2.placeAgainst(height, spacing/2);
        // Taking the larger max Y keeps layout1 clear of both the previous layout and its partner.
        line2 = new Interval(Math.max(prevLayout.getMaxY(), layout2.getMaxY()));
      } else {
        line2 = new Interval(prevLayout.getMaxY());
      }
      // layout1 is then shifted by the smaller of two distances from leftmost, minus half a
      // spacing, and leftmost is reset to layout1's centre so that layout2 is placed after it.
      layout1.placeAgainst(line2, spacing/2);

      // move layout1 just on top of layout2 while remaining in the common range
      layout1.setPosition(Math.min(
          leftmost.distanceTo(layout1.getBorder(3)),
          leftmost.distanceTo(new Interval(
              height.getValue(),
              line2.getValue(),
              layout1.getCenterX()))) - spacing/2);
      // now the range can be updated
      leftmost.set(height.getValue(), line2.getValue(), layout1.getCenterX());

      if (layout2 != null) {
        layout2.placeAfter(leftmost, spacing/2);
        Routing.Line line2Edge = createLine(e2, layout2);
        line2Edge.setLowerSide(0);
        line2Edge.routeOrthogonal();
        vmin = Math.min(vmin, layout2.getCenterX());
        vmax = Math.max(vmax, layout2.getCenterX());
        layout2.commit();
        layout2.extendAfter(leftmost);
        layout2.extendBehind(rightmost);
        // Both children of the pair are attached to firstLayout, not to the parent layout
        // directly.
        firstLayout.add(layout2);
      }

      Routing.Line line1 = createLine(e1, layout1);
      line1.setLowerSide(0);
      line1.routeOrthogonal();
      vmin = Math.min(vmin, layout1.getCenterX());
      vmax = Math.max(vmax, layout1.getCenterX());
      layout1.commit();
      layout1.extendBehind(rightmost);
      layout1.extendAfter(leftmost);
      firstLayout.add(layout1);

      // e1.nextOutEdge() is e2, so the next step starts from the third edge of this step.
      e = e1.nextOutEdge();
      // prevLayout becomes null only when e2 was null; then e is also null and the loop ends.
      prevLayout = layout2;
    }

    // correct the position and map the edge endpoints
    alignment.align(layout, routes, spacing/2);
    vmin = Math.min(vmin, layout.getMinX());
    vmax = Math.max(vmax, layout.getMaxX());

    // The extent spans from the smallest to the largest centre or bound seen, at the first route's
    // end Y.
    layout.setExtent(new Interval(vmin, vmax, childHeight));

    // firstLayout, which holds every other child layout, is added to the parent last.
    layout.add(firstLayout);

    applyStyles(node, side, layout);
    return layout;
  }

  /**
   * Like the other layouters, side 0 to 3 sets the orientation of index 1. Here sides 1 and 2 set
   * downward on index 0, and side 3 has its own handling of direction value 1 and a shared
   * default.
   */
  private void applyStyles(Node node, byte side, SubtreeLayout layout) {
    Routing.Style style = createStyle(node, layout);
    layout.commit();
    if (node.firstInEdge() == null) {
      // root
      return;
    }
    Direction dir = directionOf(node);
    switch (side) {
      case 0:
        switch (dir.getValue()) {
          case 2:
            style.setLeftward(0, true); style.setRightward(0, true); break;
          case 4:
            style.setRightward(0, true); break;
          case 8:
            style.setShared(0, true); break;
        }
        style.orientUp(1);
        break;
      case 1:
        switch (dir.getValue()) {
          case 2:
            style.setLeftward(0, true); style.setRightward(0, true); style.setDownward(0, true); break;
          case 4:
            style.setRightward(0, true); style.setDownward(0, true); break;
          case 8:
            style.setShared(0, true);
            style.setDownward(0, true);
            break;
          default:
            style.setDownward(0, true); break;
        }
        style.orientRight(1);
        break;
      case 2:
        switch (dir.getValue()) {
          case 2:
            style.setLeftward(0, true); style.setRightward(0, true); style.setDownward(0, true); style.setRightward(1, true); break;
          case 4:
            style.setRightward(0, true); style.setDownward(0, true); style.setRightward(1, true); break;
          case 8:
            style.setShared(0, true); style.setDownward(0, true); style.setShared(1, true); break;
          default:
            style.setDownward(0, true); style.setShared(1, true); break;
        }
        style.orientDown(1);
        break;
      case 3:
        switch (dir.getValue()) {
          case 1:
            style.setDownward(0, true); break;
          case 2:
            style.setLeftward(0, true); style.setShared(0, true); style.setDownward(0, true); break;
          case 4:
            style.setRightward(0, true); style.setDownward(0, true); break;
          default:
            style.setShared(0, true); style.setDownward(0, true); break;
        }
        style.orientLeft(1);
        break;
      default:
        break;
    }
    layout.commit();
  }

  /**
   * Return the alignment setting.
   */
  public RotatableLayout.Alignment getAlignment() {
    return alignment;
  }

  /**
   * Set the alignment. Default is {@link RotatableLayout.Alignment#CENTER}
   */
  public void setAlignment(RotatableLayout.Alignment alignment) {
    // The value is used by layoutNode at its alignment step; the default is CENTER.
    this.alignment = alignment;
  }

}
