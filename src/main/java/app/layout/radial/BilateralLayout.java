/*
 * Lays out a node's children in four groups. visit tags the first half with side 2 and the rest
 * with side 0, both passed through translateSide. layoutNode splits the out-edges by index into
 * four sets. It aligns two groups to a top line and two to a lower line, grows each group along
 * its own interval, and routes every edge orthogonally from one anchor under the parent. Bars join
 * adjacent groups. applyStyles then sets edge style flags from the node's side and direction.
 */
package app.layout.radial;

import app.geom.Interval;
import layout.geom.Point;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeSet;
import graph.base.Node;
import graph.base.Embedding;
import layout.edge.Direction;
import layout.edge.Graph;

import java.util.Comparator;

/**
 * Places the first half of the children of a node on one side and the second
 * half on the other side, each half split again into two groups.
 */
public class BilateralLayout extends RotatableLayout {

  public BilateralLayout() {
    super(RotatableLayout.Orientation.DEFAULT);
  }

  public BilateralLayout(RotatableLayout.Orientation layouter) {
    super(layouter);
  }

  @Override
  protected byte computeSide(Node node) {
    // visit here assigns sides itself and does not call computeSide; any call ends in
    // IllegalStateException.
    throw new IllegalStateException("Should not reach");
  }

  /**
   * Assign side 2 to the first half of the children and side 0 to the rest.
   */
  @Override
  public void visit(Node node, Embedding sides) {
    int count = node.outDegree();
    // Integer division gives the first group the smaller half: with 5 children leftCount is 2, so
    // children 0 and 1 get side 2 and children 2 to 4 get side 0.
    int leftCount = count / 2;
    graph = (Graph) node.getGraph();
    try {
      int i = 0;
      for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        Node child = e.target();
        byte centerSide;
        if (i < leftCount) {
          centerSide = 2;
        } else {
          centerSide = 0;
        }
        sides.setByte(child, translateSide(centerSide));
        i++;
      }
    } finally {
      graph = null;
    }
  }

  @Override
  protected SubtreeLayout layoutNode(Node node, byte side) {
    SubtreeLayout layout = nodeLayout(node);
    if (node.outDegree() == 0) {
      // leaf
      applyStyles(node, side, layout);
      return layout;
    }

    // Start lines for the groups: the top line is at the parent's max Y, the lower line two
    // spacings below it, the horizontal lines at the parent's max and min X, and the two insets
    // half a spacing either side of its centre X.
    Interval vtop = new Interval(layout.getMaxY());
    Interval vbottom = new Interval(layout.getMaxY() + spacing + spacing);
    Interval hleft = new Interval(layout.getMaxX());
    Interval hright = new Interval(layout.getMinX());
    Interval vtopinset = new Interval(layout.getCenterX() - spacing / 2);
    Interval vbottominset = new Interval(layout.getCenterX() + spacing / 2);

    Direction dir = directionOf(node);
    // The parent's direction pushes one or both horizontal start lines one spacing outward before
    // any child is placed.
    if (dir.isLeft() || dir.isUp()) {
      hleft.translate(spacing);
    }
    if (dir.isRight()) {
      hright.translate(-spacing);
    }

    Routing.Anchor som;
    double midy = layout.getCenterX();
    // Every edge of this node shares this anchor, one spacing below the parent at its horizontal
    // centre.
    som = new Routing.Anchor(new Point(midy,
        layout.getMaxY() + spacing));

    // Worked example with 7 children: half 3, quarter 1, lowerIdx 4, crossStartIdx 5, so index 0
    // goes to exp0, 1 and 2 to exp1, 3 and 4 to exp2, and 5 and 6 to exp3.
    int count = node.outDegree();
    int half = count / 2;
    int quarter = half / 2;
    int lowerIdx = count - half;
    int crossStartIdx = half + lowerIdx / 2;

    EdgeSet exp0 = new EdgeSet();
    EdgeSet exp1 = new EdgeSet();
    EdgeSet exp2 = new EdgeSet();
    EdgeSet exp3 = new EdgeSet();

    int i = 0;
    for (EdgeCursor c = node.outEdges(); c.ok(); c.next(), i++) {
      Edge edge = c.edge();
      // bundle the outgoing edges in four parts

      if (i < half) {
        if (i < quarter) {
          exp0.add(edge);
        } else {
          exp1.add(edge);
        }
      } else {
        if (i < crossStartIdx) {
          exp2.add(edge);
        } else {
          exp3.add(edge);
        }
      }
    }

    SubtreeLayout last1 = null;
    // extendAfter moves hleft past each placed child, so the next child of exp1 follows it instead
    // of overlapping it.
    for (EdgeCursor c = exp1.cursor(); c.ok(); c.next()) {
      Edge edge = c.edge();
      Node child = edge.target();
      SubtreeLayout childLayout = subtreeLayout(child);
      Routing.Line line = createLine(edge, childLayout);

      // layout the child. Position it and connect it
      line.setAnchor(som);
      childLayout.alignTop(vtop);
      childLayout.setConnector(line.getUpperPoint(1));
      childLayout.placeAfter(hleft, spacing);
      childLayout.extendAfter(hleft);

      // The upper side and source side must be set before routeOrthogonal, because the route is
      // computed from them.
      line.setUpperSide(1);
      line.setSourceSide(0);
      line.routeOrthogonal();

      // last1 keeps the final child of this group, and the bar below starts or ends at its edge.
      last1 = childLayout;
      childLayout.commit();

      layout.add(childLayout);
    }

    SubtreeLayout last2 = null;
    // exp0 grows from hright in the opposite direction from exp1, and extendBefore moves hright
    // past each child.
    for (EdgeCursor c = exp0.cursor(); c.ok(); c.next()) {
      Edge edge = c.edge();
      Node child = edge.target();

      // layout the child. Position it and connect it
      SubtreeLayout childLayout = subtreeLayout(child);
      Routing.Line line = createLine(edge, childLayout);

      line.setAnchor(som);
      childLayout.alignTop(vtop);
      childLayout.setConnector(line.getUpperPoint(1));
      childLayout.placeBefore(hright, spacing);
      childLayout.extendBefore(hright);

      last2 = childLayout;
      line.setUpperSide(1);
      line.setSourceSide(0);
      line.routeOrthogonal();

      childLayout.commit();

      layout.add(childLayout);
    }

    // A bar is drawn only when both top groups are non-empty. It spans from the last exp0 child's
    // max X to the last exp1 child's min X, one spacing below the top line.
    if (last1 != null && last2 != null &&
        last2 != last1) {
      layout.addBar(new Interval(last2.getMaxX(),
          last1.getMinX(),
          vtop.getValue() + spacing));
    }

    SubtreeLayout last4 = null;
    // The lower groups align their bottoms to vbottom and connect through lower points; exp3 grows
    // after the left inset.
    for (EdgeCursor c = exp3.cursor(); c.ok(); c.next()) {
      Edge edge = c.edge();
      Node child = edge.target();
      SubtreeLayout childLayout = subtreeLayout(child);
      Routing.Line line = createLine(edge, childLayout);

      // layout the child. Position it and connect it
      line.setAnchor(som);
      childLayout.alignBottom(vbottom);
      childLayout.setConnector(line.getLowerPoint(1));
      childLayout.placeAfter(vtopinset, spacing);
      childLayout.extendAfter(vtopinset);

      line.setLowerSide(1);
      line.setSourceSide(0);
      line.routeOrthogonal();

      last4 = childLayout;

      childLayout.commit();

      layout.add(childLayout);
    }

    SubtreeLayout last3 = null;
    // exp2 grows before the right inset, so it mirrors exp3 about the parent's centre.
    for (EdgeCursor c = exp2.cursor(); c.ok(); c.next()) {
      Edge edge = c.edge();
      Node child = edge.target();
      SubtreeLayout childLayout = subtreeLayout(child);
      Routing.Line line = createLine(edge, childLayout);

      // layout the child. Position it and connect it
      line.setAnchor(som);
      childLayout.alignBottom(vbottom);
      childLayout.setConnector(line.getLowerPoint(1));
      childLayout.placeBefore(vbottominset, spacing);
      childLayout.extendBefore(vbottominset);

      line.setLowerSide(1);
      line.setSourceSide(0);
      line.routeOrthogonal();

      last3 = childLayout;

      childLayout.commit();
      layout.add(childLayout);

      count--;
    }

    // Here the bar is added only if the gap is positive (x0 < x1), so touching or overlapping
    // groups get no bar.
    if (last4 != null && last3 != null &&
        last3 != last4) {
      double x0 = last3.getMaxX();
      double x1 = last4.getMinX();

      if (x0 < x1) {
        layout.addBar(new Interval(x0, x1, vtop.getValue() + spacing));
      }
    }

    // Styles are applied only after every child layout has been added to the parent's layout.
    applyStyles(node, side, layout);

    return layout;
  }

  /**
   * A style is created and the layout committed even for a root. Otherwise side 0 to 3 picks the
   * orientation of index 1, and direction values 2, 4 and 8 pick the flags for index 0. Sides 1 to
   * 3 set downward on index 1 for every direction, including unlisted ones; side 0 has no default
   * branch.
   */
  private void applyStyles(Node node, byte side, SubtreeLayout layout) {
    Routing.Style style = createStyle(node, layout);
    layout.commit();
    // A node without incoming edges is the root; it keeps the plain style from the first commit.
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
            style.setLeftward(0, true); style.setRightward(0, true); style.setDownward(1, true); break;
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
          case 2:
            style.setLeftward(0, true); style.setRightward(0, true); style.setDownward(1, true); style.setRightward(1, true); break;
          case 4:
            style.setRightward(0, true); style.setDownward(1, true); style.setRightward(1, true); break;
          case 8:
            style.setShared(0, true); style.setDownward(1, true); style.setShared(1, true); break;
          default:
            style.setDownward(1, true); style.setShared(1, true); break;
        }
        style.orientDown(1);
        break;
      case 3:
        switch (dir.getValue()) {
          case 2:
            style.setLeftward(0, true); style.setRightward(0, true); style.setDownward(1, true); break;
          case 4:
            style.setRightward(0, true); style.setDownward(1, true); break;
          case 8:
            style.setShared(0, true); style.setDownward(1, true);
            break;
          default:
            style.setDownward(1, true); break;
        }
        style.orientLeft(1);
        break;
      default:
        break;
    }
    layout.commit();
  }

  @Override
  public Comparator getComparator() {
    // Returns null, so this layouter supplies no comparator for ordering children.
    return null;
  }
}
