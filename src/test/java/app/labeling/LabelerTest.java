/*
 * Checks the label placers on one edge between two nodes whose labels share one ChangeSource
 * model. build creates the nodes, the edge and the labels; box asks the model again for the area
 * of a label's chosen parameter, and the tests compare those areas. The tests cover greedy and
 * annealing placement, a label without a model, overlaps collected per candidate, candidates over
 * a third node and labelling only a subset.
 */
package app.labeling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.geom.Region;
import app.layout.ChangeSource;
import app.layout.EdgeInsertion;
import graph.base.Edge;
import graph.base.ItemIterator;
import graph.base.ItemList;
import graph.base.Node;
import layout.edge.DefaultLayerer;
import layout.edge.DiscreteLabelModel;
import layout.edge.EdgeLayout;
import layout.edge.EdgePort;
import layout.edge.GraphMapper;
import layout.edge.LabelLayout;
import layout.geom.Point2;
import org.junit.jupiter.api.Test;

class LabelerTest {
  // two 10x10 nodes 190 apart, one edge between them carrying n labels of 20x10
  private final GraphMapper g = new GraphMapper();
  private final ChangeSource model = new ChangeSource(new Point2(20, 10), 2);
  /**
   * Set by build and read by box, so box always works on the edge of the last build.
   */
  private Edge e;

  /**
   * Each label gets the shared model and the text l0, l1 and so on; the array is set on the edge
   * in index order and then returned.
   */
  private EdgePort[] build(int n) {
    Node a = g.createNode(), b = g.createNode();
    g.getNodeLayout(a).setSize(10, 10);
    g.getNodeLayout(b).setSize(10, 10);
    g.getNodeLayout(b).setLocation(190, 0);
    e = g.createEdge(a, b);
    EdgePort[] labels = new EdgePort[n];
    for (int i = 0; i < n; i++) {
      EdgeLayout l = new EdgeLayout();
      l.setPath(model);
      l.setLabelText("l" + i);
      labels[i] = l;
    }
    g.setEdgePorts(e, labels);
    return labels;
  }

  private Region box(EdgePort l) {
    return model.placeLabel(l.getLabelText(), g.getPort(e), g.getNodeShape(e.source()),
        g.getNodeShape(e.target()), l.getModelParameter());
  }

  /**
   * Uses strict comparisons, so boxes that only touch do not count: for a box at x 0 with width 20
   * and one at x 20, the test 20 < 20 fails.
   */
  private static boolean overlap(Region p, Region q) {
    return p.x < q.x + q.width && q.x < p.x + p.width && p.y < q.y + q.height && q.y < p.y + p.height;
  }

  /**
   * Only the first two labels are compared for overlap; the rest are checked only for having a
   * parameter.
   */
  private void assertPlacedApart(EdgePort[] labels) {
    for (EdgePort l : labels) assertNotNull(l.getModelParameter());
    assertFalse(overlap(box(labels[0]), box(labels[1])));
  }

  @Test
  void greedyPlacesLabelsApart() {
    EdgePort[] labels = build(2);
    // a node label of the source, east (on the edge) or south (free) of it
    final Object[] place = new Object[1];
    LabelLayout nodeLabel = new LabelLayout() {
      public DefaultLayerer getLabelModel() { return new DiscreteLabelModel(8 | 32, 2); }
      public Point2 getSize() { return new Point2(20, 10); }
      // The node label keeps its parameter in a one-element array so the test can read what the
      // labeler chose.
      public Object getModelParameter() { return place[0]; }
      public void setModelParameter(Object p) { place[0] = p; }
    };
    g.setNodePorts(e.source(), new LabelLayout[] {nodeLabel});
    // The test expects the node label to be given 32 as its parameter.
    new GreedyMisLabeler().runLabeling(g);
    assertPlacedApart(labels);
    assertEquals(32, place[0]);
  }

  @Test
  void aLabelWithoutModelDoesNotStopTheOthers() {
    EdgePort[] labels = build(2);
    // No path is set on this label; the test expects the other two to be placed all the same.
    EdgeLayout bare = new EdgeLayout();
    g.setEdgePorts(e, new EdgePort[] {labels[0], labels[1], bare});
    new GreedyMisLabeler().runLabeling(g);
    assertPlacedApart(labels);
  }

  @Test
  void annealingPlacesLabelsApart() {
    EdgePort[] labels = build(2);
    SimulatedAnnealingLabeler sa = new SimulatedAnnealingLabeler();
    sa.setRandomized(true);
    sa.runLabeling(g);
    assertPlacedApart(labels);
  }

  @Test
  void remainingOverlapsAreMarked() {
    // seven labels and six places: every label gets one, two of them share a place
    EdgePort[] labels = build(7);
    GreedyMisLabeler greedy = new GreedyMisLabeler();
    greedy.setCollectOverlaps(true);
    greedy.runLabeling(g);
    int marked = 0;
    // A candidate counts when it is the chosen parameter of its label, compared by identity, and
    // it overlaps another label.
    for (ItemIterator it = greedy.getOverlapList().iterator(); it.hasNext(); it.next()) {
      EdgeInsertion c = (EdgeInsertion) it.current();
      if (((EdgePort) c.graphObject()).getModelParameter() == c.costKey() && c.labelOverlap() > 0) marked++;
    }
    for (EdgePort l : labels) assertNotNull(l.getModelParameter());
    assertEquals(2, marked);
  }

  @Test
  void candidatesOnANodeAreCostedAndPruned() {
    // a third node lies under the places below the middle and the target end of the edge
    EdgePort[] labels = build(1);
    // Node c covers x 70 to 170 and y 8 to 28; the test expects two candidates over it and the
    // chosen box clear of it.
    Node c = g.createNode();
    g.getNodeLayout(c).setSize(100, 20);
    g.getNodeLayout(c).setLocation(70, 8);
    GreedyMisLabeler greedy = new GreedyMisLabeler();
    greedy.setCollectOverlaps(true);
    greedy.runLabeling(g);
    int onNode = 0;
    for (ItemIterator it = greedy.getOverlapList().iterator(); it.hasNext(); it.next()) {
      if (((EdgeInsertion) it.current()).nodeOverlap() > 0) onNode++;
    }
    assertEquals(2, onNode);
    assertFalse(overlap(box(labels[0]), new Region(70, 8, 100, 20)));
    // With pruning on, only four candidates stay in the list.
    greedy.setPruneNodeOverlaps(true);
    greedy.runLabeling(g);
    assertEquals(4, greedy.getOverlapList().size());
  }

  @Test
  void labelsOutsideTheSubsetStayWhereTheyAre() {
    // both labels start in the same place; only the first may move
    EdgePort[] labels = build(2);
    Object start = new ChangeSource.Place(0.5, 1);
    labels[0].setModelParameter(start);
    labels[1].setModelParameter(start);
    ItemList movable = new ItemList();
    movable.add(labels[0]);
    // The first list is empty and only label 0 is movable, so label 1 must keep the very same
    // parameter object.
    new GreedyMisLabeler().labelSubset(g, new ItemList(), movable);
    assertTrue(labels[1].getModelParameter() == start);
    assertFalse(overlap(box(labels[0]), box(labels[1])));
  }
}
