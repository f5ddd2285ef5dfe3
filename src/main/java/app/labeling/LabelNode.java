package app.labeling;

import graph.base.ItemList;
import layout.edge.Graph;

/**
 * One per label layout. Its labels are the candidate placements, and its index is its position in
 * the array passed to runAlgorithm.
 */
abstract class LabelNode {

  public static final int KIND_NODE = 0;
  public static final int KIND_EDGE = 1;

  protected ItemList labels; // the labels for a node

  /**
   * Either KIND_NODE or KIND_EDGE.
   */
  protected int kind; // the short identifier used in the problem

  // formulation.
  private boolean fixed; // whether this node is fixed to start with

  private int index; // the global index of this node among all

  // so that its labels are identified
  // consecutively

  public LabelNode(int index) {

    this.index = index;
    this.fixed = false;
  }

  public int getIndex() {

    return this.index;
  }

  public ItemList getLabels() {

    return this.labels;
  }

  public boolean isFixed() {

    return this.fixed;
  }

  public void setFixed(boolean fixed) {

    this.fixed = fixed;
  }

  public abstract void computeLabels(Graph graph);

  public abstract void clearLabels();
}
