package layout.edge.routing.pipeline;

import app.layout.orthogonal.PortRouter;

/**
 * Places the edge ends (connectors) of an orthogonal drawing on the sides of their nodes; in a
 * {@link LayoutPipeline} it takes the place of the port stage.
 */
public abstract class ConnectorStage extends PortRouter {
  private short scaleMode;

  public void setScaleMode(short scaleMode) {
    this.scaleMode = scaleMode;
  }

  /**
   * Always true here; subclasses can override it.
   */
  protected boolean isUseSides() {
    return true;
  }

  /**
   * -1 means no preferred side; LayoutPipeline turns the drawing only for a side of 0 or more.
   */
  public int getPreferredSide() {
    return -1;
  }
}
