package layout.edge.orthogonal;

import app.layout.orthogonal.PortRouter;

/**
 * The port stage of an orthogonal layout: places the edge ends on their nodes.
 */
public abstract class PortStage extends PortRouter {

  /**
   * -1 means no preferred side; a subclass may override it.
   */
  public int getPreferredSide() {
    return -1;
  }
}
