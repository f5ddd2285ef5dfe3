package app.labeling;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.ItemIterator;
import graph.base.ItemList;
import graph.base.ListCell;
import graph.base.Node;
import graph.base.NodeCursor;
import app.geom.ListenerCursor;
import app.geom.ListenerList;
import geom.NodeBounds;
import app.geom.OverlapFinder;
import graph.util.Logger2;
import graph.util.Measure;
import graph.util.Stopwatch;
import java.util.Hashtable;
import app.layout.overlap.Observable;
import app.layout.CostKey;
import app.layout.DefaultFilter;
import app.layout.EdgeCursors;
import app.layout.EdgeInsertion;
import layout.edge.EdgeLabelLayout;
import app.layout.Filter;
import layout.edge.Graph;
import layout.edge.EdgePort;
import layout.edge.GraphPropertyKeys;
import app.layout.Labeler;
import layout.edge.LabelLayout;
import app.layout.LabelOnEdge;
import layout.edge.NodeLayout;

/**
 * Shared driver for labelers. It builds one LabelNode per label layout of every graph node and
 * every graph edge, and marks candidates that overlap nodes or edges. It then passes the array to
 * the subclass's runAlgorithm.
 */
public abstract class LabelerBase extends Labeler {

  private Filter costFunction = null;

  private boolean pruneEdgeOverlaps = false;
  private boolean pruneNodeOverlaps = false;
  private boolean checkBoundaries = false;

  private boolean nodeEnabled = true;
  private boolean edgeEnabled = true;

  private Object labelKey = null;

  Observable cache;

  ItemList overlapList;
  boolean collectOverlaps = false;

  /**
   * Initialize a newly created <code>LabelerBase</code> object.
   *
   */


  protected LabelerBase() {
    // The default filter is installed here, so computeCost only falls back to the CostKey formula
    // after setCostFunction(null).
    this.setCostFunction(new DefaultFilter());
  }

  public void setPruneNodeOverlaps(boolean overlaps) {

    this.pruneNodeOverlaps = overlaps;

  }

  public void setPruneEdgeOverlaps(boolean overlaps) {

    this.pruneEdgeOverlaps = overlaps;

  }

  public boolean isPruneNodeOverlaps() {

    return this.pruneNodeOverlaps;

  }

  public boolean isPruneEdgeOverlaps() {

    return this.pruneEdgeOverlaps;

  }

  public void setNodeEnabled(boolean enable) {

    this.nodeEnabled = enable;

  }

  public void setEdgeEnabled(boolean enable) {

    this.edgeEnabled = enable;

  }

  public boolean isNodeEnabled() {

    return nodeEnabled;

  }

  public boolean isEdgeEnabled() {

    return edgeEnabled;

  }

  public void setLabelKey(Object labelKey) {

    this.labelKey = labelKey;

  }

  public Object getLabelKey() {

    return this.labelKey;

  }

  /**
   * Checks whether this Labeler accepts a graph for processing. This method should implement heuristics, that
   * test the graph's properties to see if further processing is possible and meaningful.
   * 
   * @param graph the graph to be processed
   * @return <code>true</code> if the graph can be processed by this Labeler, <code>false</code> if the graph is
   *         to be rejected.
   */


  public boolean acceptsGraph(Graph graph) {

    // Without a delegate, every graph is accepted.
    if (this.getDelegate() != null) {

      return this.getDelegate().acceptsGraph(graph);

    } else {

      return true;
    }
  }

  public void labelWithDelegate(Graph graph) {

    // The delegate labels first, so this labeler runs on the graph as the delegate left it.
    if (this.getDelegate() != null) {

      this.getDelegate().label(graph);
    }

    this.runLabeling(graph);
  }

  /**
   * Implementation method. Computes a new labeling for the graph.
   * 
   * @param graph the graph to label.
   */


  public void runLabeling(Graph graph) {

    // The Observable stays null unless the graph carries data under Observable.KEY. Without it,
    // NodeOverlapFilter skips its containment checks.
    try {

      Logger2.log(this, "Start labeling");

      if (graph.getData(Observable.KEY) != null) {
        this.cache = new Observable(graph);
      }

      // create the label candidates
      Stopwatch sWatch = new Stopwatch();

      // With no label key set, costs stays null and no label is fixed because of costs.
      ArcCosts costs = null;

      if (this.labelKey != null) {
        costs = graph.getData(this.labelKey);
      }

      LabelNode[] nodes = this.createNodes(graph, costs);

      Logger2.log(this, "Label Number: " + nodes.length);

      // run the algorithm
      this.runAlgorithm(graph, nodes);

      // The overlap list is filled from the candidate lists after the algorithm has run, and only
      // when collecting is switched on.
      this.fillOverlapList(nodes);

      Logger2.log(this, "Time: " + sWatch);

    } finally {

      // The Observable is disposed even when labeling throws. It is reset to null so a later run
      // without Observable.KEY cannot pick up a disposed instance.
      if (this.cache != null) {

        this.cache.dispose();
        this.cache = null;
      }
    }
  }

  /**
   * No Observable is created here. If the graph has no data under key, the null costs fix nothing.
   */
  public void labelUsingKey(Graph graph, Object key) {

    Stopwatch sWatch = new Stopwatch();
    // create the label candidates

    LabelNode[] nodes = this.createNodes(graph, graph.getData(key));

    Logger2.log(this, "Label Number: " + nodes.length);

    // run the algorithm
    this.runAlgorithm(graph, nodes);

    this.fillOverlapList(nodes);

    Logger2.log(this, "Time: " + sWatch);

  }

  /**
   * Only the given node label layouts and edge layouts stay movable. Every other layout is missing
   * from the membership test and so is fixed by createNodes.
   */
  public void labelSubset(Graph graph, ItemList nodes, ItemList edges) {

    try {

      Stopwatch sWatch = new Stopwatch();

      if (graph.getData(Observable.KEY) != null) {
        this.cache = new Observable(graph);
      }

      // create the label candidates
      final Hashtable table = new Hashtable();
      // Hashtable rejects null values, so a shared placeholder value is stored and membership is
      // tested by a non-null get.
      Object dumb = new Object();

      for (ItemIterator it = nodes.iterator(); it.hasNext();) {

        table.put((LabelLayout) it.current(), dumb);
        it.next();
      }

      for (ItemIterator it = edges.iterator(); it.hasNext();) {

        table.put((EdgePort) it.current(), dumb);
        it.next();
      }

      Measure m = new Measure() {
        @Override
        public boolean contains(Object obj) {

          return table.get(obj) != null;
        }
      };

      LabelNode[] nn = this.createNodes(graph, m);

      // The membership test is used only while creating the nodes, so the table can be emptied
      // before the algorithm runs.
      table.clear();
      this.runAlgorithm(graph, nn);

      this.fillOverlapList(nn);

      Logger2.log(this, "Time: " + sWatch);

    } finally {

      if (this.cache != null) {

        this.cache.dispose();
        this.cache = null;
      }
    }
  }

  /**
   * The array is sized by countNodes, and both loops must visit exactly the same layouts in the
   * same order. All node labels come first, then all edge labels, and each index equals the array
   * position. Fixing happens before computeLabels because a fixed node generates different
   * candidates. Overlaps are handled only once every candidate exists.
   */
  private LabelNode[] createNodes(Graph graph, ArcCosts costs) {

    int count = countNodes(graph);
    int i = 0;

    LabelNode[] nodes = new LabelNode[count];

    NodeCursor nc = graph.nodes();

    while (nc.valid()) {

      LabelLayout[] layouts = graph.getLabelLayouts(nc.node());

      for (int n = 0; n < layouts.length; n++) {

        nodes[i] = new NodeLabelNode(i, layouts[n]);

        // costs may be null; labels they do not contain stay fixed
        if (costs != null) {

          if (!costs.contains(layouts[n])) {

            nodes[i].setFixed(true);
          }
        }

        if (!nodeEnabled) {

          nodes[i].setFixed(true);
        }

        nodes[i].computeLabels(graph);

        i++;
      }

      nc.next();
    }

    new ItemList();

    EdgeCursor ec = graph.edges();

    while (ec.valid()) {

      EdgePort[] layouts = graph.getEdgeLayouts(ec.edge());

      for (int n = 0; n < layouts.length; n++) {

        nodes[i] = new EdgeLabelNode(i, layouts[n]);

        if (costs != null) {

          if (!costs.contains(layouts[n])) {

            nodes[i].setFixed(true);
          }
        }

        if (!edgeEnabled) {

          nodes[i].setFixed(true);
        }

        nodes[i].computeLabels(graph);

        i++;
      }

      ec.next();
    }

    // and now handle the node overlaps
    this.handleNodeOverlaps(graph, nodes);

    //and now the edge overlaps
    this.handleEdgeOverlaps(graph, nodes);

    return nodes;

  }

  /**
   * Processes the labelcandidates by marking those that overlap with nodes as overlapping. Overlapping
   * candidates get a node cost assigned so they show the overlap state correctly.
   * 
   * @param graph :
   *           the graph to labeled.
   * @param nodes :
   *           all label nodes of the graph.
   */


  protected void handleNodeOverlaps(Graph graph, LabelNode[] nodes) {

    // Graph nodes and all candidates go into one list, and the handler sets node cost 1 on
    // overlapping candidates. With pruning on, those candidates are removed, which can leave a
    // label node with no candidates at all.
    Stopwatch sWatch = new Stopwatch();

    Logger2.log(this, "Handle Node Overlaps !");
    // List objects whose overlappings should be computed.
    ItemList list = new ItemList();

    // Add all graph nodes.
    for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {

      // The wrapper keeps the graph node so the handler can map the bounds back to it.
      list.add(new NodeWrapper(graph.getBounds(nc.node()), nc.node()));
    }

    // Add all label nodes.
    for (int i = 0; i < nodes.length; i++) {

      for (ItemIterator it = nodes[i].getLabels().iterator(); it.hasNext();) {

        list.add(it.current());
        it.next();
      }
    }

    // Compute the overlaps among nodes.
    OverlapFinder.findOverlaps(list, new NodeOverlapFilter(graph, this.cache));

    if (this.pruneNodeOverlaps) {

      for (int i = 0; i < nodes.length; i++) {

        ItemList labels = nodes[i].getLabels();

        ListCell lc = labels.head();
        while (lc != null) {

          EdgeInsertion ei = (EdgeInsertion) lc.item();
          ListCell next = lc.next();

          if (ei.nodeOverlap() > 0) {

            labels.remove(lc);
          }
          lc = next;
        }
      }
    }

    Logger2.log(this, "Time: " + sWatch);

  }

  /**
   * Processes the labelcandidates by marking those that overlap with edge as overlapping. Overlapping
   * candidates get an edge cost assigned so they show the overlap state correctly.
   * 
   * @param graph :
   *           the graph to labeled.
   * @param nodes :
   *           all label nodes of the graph.
   */


  protected void handleEdgeOverlaps(Graph graph, LabelNode[] nodes) {

    // Each edge segment is wrapped with its owning edge, so the handler can ignore a fixed label
    // lying on its own edge. With pruning on, candidates with an edge overlap are removed.
    Stopwatch sWatch = new Stopwatch();

    Logger2.log(this, "Handle Edge Overlaps !");
    // List objects whose overlappings should be computed.
    ItemList list = new ItemList();

    // Add all label nodes.
    for (int i = 0; i < nodes.length; i++) {

      for (ItemIterator it = nodes[i].getLabels().iterator(); it.hasNext();) {

        list.add(it.current());
        it.next();
      }
    }

    EdgeCursor ec = graph.edges();

    while (ec.valid()) {

      ListenerCursor cursor = EdgeCursors.of(graph, ec.edge()).cursor();

      while (cursor.valid()) {

        ListenerList coords = cursor.current();

        // wrap the segment together with its edge
        list.add(new EdgeWrapper(coords, ec.edge()));

        cursor.next();
      }

      ec.next();
    }

    // Compute the overlaps among edge and nodes.
    OverlapFinder.findOverlaps(list, new OverlapEdgeFilter(graph, this.checkBoundaries));

    if (this.pruneEdgeOverlaps) {

      for (int i = 0; i < nodes.length; i++) {

        ItemList labels = nodes[i].getLabels();

        ListCell lc = labels.head();
        while (lc != null) {

          EdgeInsertion ei = (EdgeInsertion) lc.item();
          ListCell next = lc.next();

          if (ei.edgeOverlap() > 0) {

            labels.remove(lc);
          }
          lc = next;
        }
      }
    }

    Logger2.log(this, "Time: " + sWatch);

  }

  /**
   * This must count the same layouts that createNodes visits, or the array will be too short or
   * end in nulls.
   */
  private static int countNodes(Graph graph) {

    int i = 0;

    NodeCursor nc = graph.nodes();
    while (nc.valid()) {

      i += graph.getLabelLayouts(nc.node()).length;
      nc.next();
    }

    EdgeCursor ec = graph.edges();
    while (ec.valid()) {

      i += graph.getEdgeLayouts(ec.edge()).length;
      ec.next();
    }

    return i;
  }

  public void setCostFunction(Filter costFunction) {

    this.costFunction = costFunction;
  }

  /**
   * Default cost function. This implements a test function that favors label positions that are preselected
   * via a CostKey weight object.
   * 
   * @param ei the label candidate
   * @return the cost of the candidate; the default computation yields a value between 0 and 1.
   */


  public double computeCost(EdgeInsertion ei) {

    // Fallback example: weight 0.5 gives 1, weight 0 or 1 gives 0, and weight 0.25 gives 1 - |0.25
    // * 2| = 0.5. For weights between 0 and 1 the result lies between 0 and 1.
    if (this.costFunction != null) {

      return this.costFunction.computeCost(ei);

    } else {

      double cost = 1;

      Object key = ei.costKey();

      if (key instanceof CostKey) {

        double weight = ((CostKey.Weight) key).value();
        cost = 1 - Math.abs((0.5 - weight) * 2);
      }

      return cost;
    }
  }

  /**
   * The actual implementation method. This method must be implemented by any Labeler implementation.
   * 
   * @param graph the graph to be labeled.
   * @param nodes the nodes to be labeled.
   */


  protected abstract void runAlgorithm(Graph graph, LabelNode[] nodes);

  /**
   * Returns the label candidates collected during the last labeling run.
   * 
   * @see #setCollectOverlaps
   * @return the list of label candidates.
   */


  public ItemList getOverlapList() {

    return this.overlapList;
  }

  public void setCollectOverlaps(boolean collectOverlaps) {

    this.collectOverlaps = collectOverlaps;
  }

  public boolean isCollectOverlaps() {

    return this.collectOverlaps;
  }

  private void fillOverlapList(LabelNode[] nodes) {

    // When collecting is off, the list keeps the contents of the last collecting run, or stays
    // null.
    if (!this.collectOverlaps) {
      return;
    }

    if (this.overlapList == null) {

      this.overlapList = new ItemList();

    } else {

      // The same list object is reused across runs and emptied each time.
      this.overlapList.clear();
    }

    for (int i = 0; i < nodes.length; i++) {

      for (ItemIterator it = nodes[i].getLabels().iterator(); it.hasNext();) {

        this.overlapList.add(it.current());
        it.next();
      }
    }

  }

  public boolean isCheckBoundaries() {

    return this.checkBoundaries;
  }

  public void setCheckBoundaries(boolean checkB) {

    this.checkBoundaries = checkB;
  }

  static final class NodeWrapper extends NodeBounds {

    Node vertex;

    public NodeWrapper(NodeBounds bd, Node v) {

      // The bounds are copied into the wrapper rather than referenced.
      super(bd.x, bd.y, bd.width, bd.height);

      this.vertex = v;
    }
  }

  static class EdgeWrapper extends ListenerList {

    Edge owner;

    EdgeWrapper(ListenerList p, Edge owner) {

      super(p.first(), p.second());
      this.owner = owner;
    }

    Edge getOwner() {

      return this.owner;
    }
  }

  /**
   * Overlap handler that assigns an edge cost to label candidates overlapping an edge segment.
   */


  static class OverlapEdgeFilter implements OverlapFinder.Handler {

    Graph graph;
    boolean checkBoundaries;

    OverlapEdgeFilter(Graph g, boolean checkB) {

      this.checkBoundaries = checkB;
      this.graph = g;
    }

    /**
     * Called for a pair of overlapping objects.
     * 
     * @param o --
     *           the source object
     * @param i --
     *           the object to check
     */


    public void onOverlap(Object o, Object i) {

      // Pair order is arbitrary, so both arguments are checked. Only a candidate paired with an
      // edge segment is handled. Pairs of two candidates, or of two segments, return early.
      EdgeInsertion source_lo = null; // label object

      EdgeWrapper src = null; // connection

      if (o instanceof EdgeInsertion) {

        source_lo = (EdgeInsertion) o;
      }

      if (o instanceof EdgeWrapper) {

        src = (EdgeWrapper) o;
      }

      if (i instanceof EdgeInsertion) {

        if (source_lo != null) {
          // avoid processing two label candidates at the same time.
          return;
        }

        source_lo = (EdgeInsertion) i;
      }

      if (source_lo == null) {
        return;
      }

      if (i instanceof EdgeWrapper) {

        src = (EdgeWrapper) i;
      }

      // With boundary checks on, no cost is charged when the segment's edge and the candidate's
      // edge share the same non-null source-label value or the same non-null target-label value.
      if (this.checkBoundaries) {

        if (src.getOwner() instanceof Edge) {

          Edge ls = (Edge) src.getOwner();

          ArcCosts arcCosts = graph.getData(GraphPropertyKeys.SOURCE_LABEL_KEY);

          Object priority = arcCosts.get(ls);

          if (priority != null) {

            if (priority.equals(arcCosts.get(graph.getEdge((EdgePort) source_lo.graphObject())))) {
              return;
            }
          }

          arcCosts = graph.getData(GraphPropertyKeys.TARGET_LABEL_KEY);

          priority = arcCosts.get(ls);

          if (priority != null) {

            if (priority.equals(arcCosts.get(graph.getEdge((EdgePort) source_lo.graphObject())))) {
              return;
            }
          }
        }
      }

      // a fixed label does not conflict with its own edge
      if (source_lo.isFixed() && source_lo.graphObject() instanceof EdgePort) {

        EdgePort ge = (EdgePort) source_lo.graphObject();

        Edge se = graph.getEdge(ge);

        if (se == src.getOwner()) {

          return;
        }
      }

      // A candidate's cost is set to 1, never accumulated, however many segments it overlaps.
      if (src.intersects(source_lo.key())) {

        source_lo.setEdgeCost(1);
      }
    }
  }

  /**
   * Overlap handler that assigns a node cost to label candidates overlapping a node.
   */


  static class NodeOverlapFilter implements OverlapFinder.Handler {

    Observable overlapChecker;
    Graph graph;

    public NodeOverlapFilter(Graph g, Observable checker) {

      this.overlapChecker = checker;
      this.graph = g;
    }

    /**
     * Only a candidate paired with a node wrapper is handled. Node pairs and candidate pairs
     * return early.
     */
    public void onOverlap(Object o, Object i) {

      EdgeInsertion source_lo = null; // label object
      Node source_v = null; // vertex

      if (o instanceof EdgeInsertion) {

        source_lo = (EdgeInsertion) o;

      } else if (o instanceof NodeWrapper) {

        source_v = ((NodeWrapper) o).vertex;
      }

      if (i instanceof EdgeInsertion) {

        if (source_lo != null) {
          // avoid processing two label candidates at the same time.
          return;
        }

        source_lo = (EdgeInsertion) i;

      } else if (i instanceof NodeWrapper) {

        if (source_v != null) {
          // avoid to process two nodes at the same time.
          return;
        }

        source_v = ((NodeWrapper) i).vertex;
      }

      if (source_lo == null) {
        return;
      }

      if (source_lo instanceof EdgeLabelLayout) {

        EdgeLabelLayout nodeLabel = (EdgeLabelLayout) source_lo;

        // Fixed candidates of this kind never receive a node cost.
        if (nodeLabel.isFixed()) {
          return;
        }

        if (this.overlapChecker != null && source_v != null && this.overlapChecker.isOverlapping(source_v)) {

          NodeLayout srcNode = this.graph.getNodeLayout(source_v);

          // The walk follows the overlap chain starting from the label's own node. If it reaches
          // the overlapping node and the label lies wholly inside that node, no cost is charged.
          // The bounds are inclusive: a node at x 0 with width 10 contains a label at x 2 with
          // width 8.
          for (Node n = graph.getNode((LabelLayout) nodeLabel.graphObject()); n != null; n = this.overlapChecker
              .nextOverlap(n)) {

            if (n == source_v) {

              if (srcNode.x() <= nodeLabel.x() && srcNode.y() <= nodeLabel.y()
                  && srcNode.x() + srcNode.width() >= nodeLabel.x() + nodeLabel.width()
                  && srcNode.y() + srcNode.height() >= nodeLabel.y() + nodeLabel.height()) {
                return;
              }
            }
          }
        }

      } else if (source_lo instanceof LabelOnEdge) {

        // check containment separately for the source and the target node
        if (this.overlapChecker != null && source_v != null && this.overlapChecker.isOverlapping(source_v)) {

          LabelOnEdge edgeLabel = (LabelOnEdge) source_lo;

          Edge se = this.graph.getEdge((EdgePort) edgeLabel.graphObject());

          NodeLayout srcNode = this.graph.getNodeLayout(source_v);

          // The same containment test is run along the chains that start at the edge's source node
          // and at its target node.
          for (Node n = se.source(); n != null; n = this.overlapChecker
              .nextOverlap(n)) {

            if (n == source_v) {
              if (srcNode.x() <= edgeLabel.x() && srcNode.y() <= edgeLabel.y()
                  && srcNode.x() + srcNode.width() >= edgeLabel.x() + edgeLabel.width()
                  && srcNode.y() + srcNode.height() >= edgeLabel.y() + edgeLabel.height()) {
                return;
              }
            }
          }

          for (Node n = se.target(); n != null; n = this.overlapChecker
              .nextOverlap(n)) {

            if (n == source_v) {
              if (srcNode.x() <= edgeLabel.x() && srcNode.y() <= edgeLabel.y()
                  && srcNode.x() + srcNode.width() >= edgeLabel.x() + edgeLabel.width()
                  && srcNode.y() + srcNode.height() >= edgeLabel.y() + edgeLabel.height()) {
                return;
              }
            }
          }
        }
      }

      // Any candidate not excused above gets node cost 1, which is set rather than added.
      source_lo.setNodeCost(1);
    }
  }

}
