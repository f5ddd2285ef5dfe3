package app.layout.orthogonal;

/**
 * The default port router: shared ports on the sides of the nodes, no preferred side.
 */
public class DefaultPortRouter extends PortRouter {

  protected boolean isUseSides() {
    return true;
  }

  public int getPreferredSide() {
    // -1 stands for no preferred side.
    return -1;
  }
}
