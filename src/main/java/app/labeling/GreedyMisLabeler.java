package app.labeling;

import graph.base.Embedding;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import graph.util.Logger2;
import java.util.Comparator;

/**
 * Greedy maximal independent set label placement.
 */
public class GreedyMisLabeler extends AbstractLabeler {

  /**
   * Maps each candidate node to SELECTED, REJECTED or NEIGHBOR_MARK. Here REJECTED marks a
   * candidate that was taken into the labeling.
   */
  private Embedding conflictMap; // the map from nodes in each

  // possible labeling graph
  // to a label item
  private Embedding gainMap; // the map from labels to

  // a number of larger gains
  private static Object SELECTED = new Object(); // marks a label that is still
  // available for selection

  private static Object REJECTED = new Object(); // marks a label that has been

  // taken into the independent set

  private static Object NEIGHBOR_MARK = new Object(); // marks a label that overlaps

  // a label taken into the set

  private boolean[] blocked; // array to track whether a

  // labelnode has been selected

  /**
   * Initialize a newly created <code>GreedyMisLabeler</code> instance.
   */


  public GreedyMisLabeler() {

    super();
  }

  /**
   * Greedy labeling. This builds a maximal independent set of labels, taking fixed labels and labels with
   * larger gains first, and at most one label per label node.
   * 
   * @param nodes
   *           :
   *           the labels for the graph.
   */


  @Override
  protected NodeList labelNodes(LabelNode[] nodes) {

    // Candidates are the nodes of this.graph, and their neighbours are the candidates they
    // conflict with. Scanning in sorted order, a candidate is taken only while it is still
    // SELECTED and its label node is not blocked. The result therefore holds at most one candidate
    // per label node and no two neighbours.
    Logger2.log(this, "Greedy mis !");
    // Create gain map
    this.gainMap = this.computeGains();

    NodeList labels;

    // order it according to:
    // - fixed labels first
    // - larger gains first

    labels = new NodeList();

    for (NodeCursor nc = this.graph.nodes(); nc.valid(); nc.next()) {

      labels.add(nc.node());
    }

    // Fixed candidates sort first, in no particular order among themselves. The rest follow by
    // descending gain.
    labels.sort(new NodeOrderComparator(nodes));

    NodeList labeling = new NodeList();

    this.blocked = new boolean[nodes.length];

    for (int i = 0; i < nodes.length; i++) {
      this.blocked[i] = false;
    }

    this.conflictMap = this.graph.newMark();
    for (NodeCursor nc = labels.cursor(); nc.valid(); nc.next()) {

      conflictMap.put(nc.node(), SELECTED);
    }

    NodeCursor nc = labels.cursor();
    Node label;

    // now greedily build a maximal independent set by going through
    // the ordered label graph and selecting labels to mark as members
    //
    while (nc.valid()) {

      label = nc.node();

      if (this.conflictMap.get(label) == SELECTED && !this.blocked[this.indexOf.get(label)]) {

        // mark label as taken
        this.conflictMap.put(label, REJECTED);
        labeling.add(label);

        // mark label node as blocked from further selection
        this.blocked[this.indexOf.get(label)] = true;

        // mark labels that overlap with this label as not selectable
        for (NodeCursor lc = label.neighbors(); lc.valid(); lc.next()) {

          this.conflictMap.put(lc.node(), NEIGHBOR_MARK);
        }
      }
      nc.next();
    }
    // The mark is released so the graph can hand it out again.
    this.graph.release(this.conflictMap);

    return labeling;

  }

  class NodeOrderComparator implements Comparator {

    LabelNode[] nodes;

    NodeOrderComparator(LabelNode[] nodes) {

      this.nodes = nodes;
    }

    public int compare(Object object1, Object object2) {

      Node s = (Node) object1;
      Node t = (Node) object2;

      boolean fix1 = this.nodes[indexOf.get(s)].isFixed();
      boolean fix2 = this.nodes[indexOf.get(t)].isFixed();
      if (fix1 && fix2) {
        return 0;
      }
      if (fix1) {
        return -1;
      }
      if (fix2) {
        return 1;
      }

      if (gainMap.getInt(s) < gainMap.getInt(t)) {
        return 1;
      }
      if (gainMap.getInt(t) < gainMap.getInt(s)) {
        return -1;
      }

      return 0;
    }

    @Override
    public boolean equals(Object obj) {

      return false;
    }
  }

}
