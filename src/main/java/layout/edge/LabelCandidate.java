package layout.edge;

import app.layout.EdgeInsertion;
import geom.NodeBounds;
import layout.geom.Point;
import layout.geom.Point2;

/**
 * A candidate of a node label: a box at a position, with the model parameter that puts the
 * label there.
 */
public class LabelCandidate extends EdgeInsertion {
  public LabelCandidate(Point position, Point2 size, Object parameter, LabelLayout owner) {
    this(position, size, parameter, owner, false);
  }

  /**
   * The candidate box has its upper left corner at position and the width and height of size.
   */
  public LabelCandidate(Point position, Point2 size, Object parameter, LabelLayout owner, boolean fixed) {
    super(owner, new NodeBounds(position.x, position.y, size.getWidth(), size.getHeight()), parameter, fixed);
  }

  /**
   * Choosing a candidate sets the model parameter on the owning label.
   */
  public void apply() {
    ((LabelLayout) graphObject()).setModelParameter(costKey());
  }
}
