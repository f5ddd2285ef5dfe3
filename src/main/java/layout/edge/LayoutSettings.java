package layout.edge;

/**
 * How a layouter shows its previews: in real time, a preview lays out a copy of the graph;
 * otherwise it shows the graph as it is.
 */
public class LayoutSettings {
  /**
   * Off by default: previews show the graph as it is.
   */
  private boolean realTime;

  public boolean isRealTime() {
    return realTime;
  }

  public void setRealTime(boolean realTime) {
    this.realTime = realTime;
  }
}
