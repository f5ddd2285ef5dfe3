/*
 * A label candidate that adds no behaviour of its own: both constructors pass position, size,
 * model and owning label straight to LabelCandidate, the second also a frozen-position flag.
 */
package layout.edge;

import layout.geom.Point;
import layout.geom.Point2;

/**
 * Label candidate for a {@link LabelLayout}.<br>
 *
 */
public class EdgeLabelLayout extends LabelCandidate {
    
    public EdgeLabelLayout(Point position, Point2 size, Object model, LabelLayout owner) {
        super(position, size, model, owner);
    }

    public EdgeLabelLayout(Point position, Point2 size, Object model, LabelLayout owner, boolean frozenPosition) {
        super(position, size, model, owner, frozenPosition);
    }
}
