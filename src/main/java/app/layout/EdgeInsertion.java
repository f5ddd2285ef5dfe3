package app.layout;

import geom.NodeBounds;
import graph.util.Logger2;

/**
 * A label candidate: one place where a label may go. It knows the label it belongs to (its
 * graph object), its box, the parameter of the label model that puts the label there, whether
 * the label is fixed to it, and what it overlaps: node and edge costs set while the candidates
 * are made, and the chosen labels it still overlaps after a labeling.
 */
public abstract class EdgeInsertion {
  private final Object owner;
  private final NodeBounds box;
  private final Object parameter;
  private final boolean fixed;
  private int nodeCost;
  private int edgeCost;
  /**
   * Zero until setLabelOverlap is called after a labeling.
   */
  private int labelOverlap;

  /**
   * Box and parameter are kept as given; the box is also what key() hands out.
   */
  protected EdgeInsertion(Object owner, NodeBounds box, Object parameter, boolean fixed) {
    this.owner = owner;
    this.box = box;
    this.parameter = parameter;
    this.fixed = fixed;
  }

  /** The label layout this candidate belongs to. */
  public Object graphObject() { return owner; }

  public boolean isFixed() { return fixed; }

  /** The box of the candidate (a {@link NodeBounds}). */
  public Object key() { return box; }

  /** The model parameter that puts the label here. */
  public Object costKey() { return parameter; }

  public double x() { return box.x; }
  public double y() { return box.y; }
  public double width() { return box.width; }
  public double height() { return box.height; }

  public int nodeOverlap() { return nodeCost; }
  public int edgeOverlap() { return edgeCost; }
  public int labelOverlap() { return labelOverlap; }
  /**
   * Sums all three counts; label overlaps add in only once set.
   */
  public int overlapCount() { return nodeCost + edgeCost + labelOverlap; }

  public void setNodeCost(int cost) { nodeCost = cost; }
  public void setEdgeCost(int cost) { edgeCost = cost; }

  /** Marks how many other chosen labels this chosen candidate overlaps. */
  public void setLabelOverlap(int count) { labelOverlap = count; }

  /** Puts the label at this candidate. */
  public abstract void apply();

  public void printState() {
    Logger2.println(toString());
  }

  public String toString() {
    // Lists the three overlap counts and the fixed flag, e.g. "(node 1, edge 0, label 2, fixed)".
    return "candidate " + box + " of " + owner + " (node " + nodeCost + ", edge " + edgeCost
        + ", label " + labelOverlap + (fixed ? ", fixed)" : ")");
  }
}
