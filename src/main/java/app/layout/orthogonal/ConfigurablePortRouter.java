package app.layout.orthogonal;

/**
 * A port router with settable options.
 */
public class ConfigurablePortRouter extends PortRouter {
  private boolean routeEdges = true;
  private boolean sharePorts = true;
  private boolean useSides = true;
  /**
   * -1 means no preferred side, as in DefaultPortRouter.
   */
  private int preferredSide = -1;

  /**
   * Whether edges are routed through the crossings of the input; the pipeline always routes
   * them, the flag is kept for the settings.
   */
  public void setRouteEdges(boolean routeEdges) {
    this.routeEdges = routeEdges;
  }

  /**
   * Whether edges on one side of a node share its port; the plain bend network puts at most one
   * edge on a side, so they always do. The flag is kept for the settings.
   */
  public void setSharePorts(boolean sharePorts) {
    this.sharePorts = sharePorts;
  }

  public void setUseSides(boolean useSides) {
    this.useSides = useSides;
  }

  /**
   * Defaults to true, which DefaultPortRouter always returns.
   */
  protected boolean isUseSides() {
    return useSides;
  }

  public void setPreferredSide(int side) {
    this.preferredSide = side;
  }

  public int getPreferredSide() {
    return preferredSide;
  }
}
