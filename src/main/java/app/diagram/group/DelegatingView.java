/*
 * Forwards each MarginedView call to the group's currently selected realizer, but only when that
 * realizer also implements MarginedView; otherwise getters return neutral values and setters do
 * nothing.
 */
package app.diagram.group;

import app.edit.edge.NodeRealizer;
import app.edit.edge.ShapeGroup;

import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * Realizer that forwards the {@link MarginedView} methods to its selected realizer.
 */
public class DelegatingView extends ShapeGroup implements MarginedView {

  public DelegatingView() {
    super();
  }

  public DelegatingView(NodeRealizer r) {
    super(r);
  }

  @Override
  public NodeRealizer duplicate(NodeRealizer node) {
    // Passes the given realizer to the ShapeGroup constructor instead of copying this view's own
    // state.
    return new DelegatingView(node);
  }

  public boolean isEnabled() {
    if (getSelected() instanceof MarginedView) {
      return ((MarginedView) getSelected()).isEnabled();
    } else return false;
  }

  public Insets getMargin() {
    if (getSelected() instanceof MarginedView) {
      return ((MarginedView) getSelected()).getMargin();
    } else return new Insets(0, 0, 0, 0);
  }

  public void setMargin(Insets margin) {
    if (getSelected() instanceof MarginedView) {
      ((MarginedView) getSelected()).setMargin(margin);
    }
  }

  public void setFlag(boolean flag) {
    if (getSelected() instanceof MarginedView) {
      ((MarginedView) getSelected()).setFlag(flag);
    }
  }

  public Rectangle2D getBounds() {
    if (getSelected() instanceof MarginedView) {
      // The fallback has width and height -1, so java.awt reports it as empty.
      return ((MarginedView) getSelected()).getBounds();
    } else return new Rectangle(0, 0, -1, -1);
  }
}
