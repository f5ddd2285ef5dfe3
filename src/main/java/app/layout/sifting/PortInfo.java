package app.layout.sifting;

/**
 * The port data of a node: its fixed order within its layer (nodes of a lower order come first).
 */
public class PortInfo {
  /**
   * Fixed at creation; NodeInfoMap.setOrder replaces the whole object to change it.
   */
  private final int order;

  public PortInfo(int order) {
    this.order = order;
  }

  public int order() {
    return order;
  }
}
