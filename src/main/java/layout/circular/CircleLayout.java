/*
 * Positions the nodes of one graph on a circle centered at the origin. layout prepares the graph
 * and asks getSequencer for a node order. It then either spreads the nodes by size on a radius
 * derived from their summed sizes, or steps them evenly on the fixed radius. resultRadius records
 * the radius used. The default sequencer is built lazily and cached, and setOrderByAngle clears
 * that cache so the next call rebuilds it as the matching type; prepare runs layout once per
 * connected component through layoutComponents.
 */
package layout.circular;

import graph.geom.GeometryUtils;
import layout.geom.Point;
import graph.base.Embedding;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import graph.centrality.Layouter;
import layout.edge.AbstractLayouter;
import layout.edge.GraphUtils;
import layout.edge.Graph;
import util.NodeOrdering;

import java.awt.geom.Rectangle2D;

/**
 * Arranges nodes in a circle.
 *
 * The nodes are sequenced by a passed sequencer. Without one
 * they are ordered by their angle around the center of their
 * bounds if <code>isOrderByAngle()</code> returns
 * <code>true</code>, by a default sequencer otherwise.
 */
public class CircleLayout extends AbstractLayouter
{
  /**
   * Set by layout and read by the placement helpers; layoutCircle fills it from the first node
   * when it is still null.
   */
  Graph graph;

  private Layouter sequencer;

  double radius, maxNodeSize;
  int nodeGap;
  boolean spread;
  // Radius der layout groesse
  private double resultRadius;
  /**
   * One entry per sequenced node, holding the node's larger side plus nodeGap, filled by
   * computeSizes in cursor order.
   */
  private double[] nodeSizes;
  // Umfang
  double totalSize;
  boolean orderByAngle = false;

  /**
   * Subtracted from every atan2 result in AngleSequencer, so changing it rotates which node comes
   * first in the sequence.
   */
  private double rootAngle = 0;

  public double getStartAngle() {
    return startAngle;
  }

  public void setStartAngle(double startAngle) {
    this.startAngle = startAngle;
  }

  private double startAngle = 0;

  double getRootAngle() {
    return rootAngle;
  }

  void setRootAngle(double rootAngle) {
    this.rootAngle = rootAngle;
  }

  public boolean isOrderByAngle() {
    return orderByAngle;
  }

  public void setOrderByAngle(boolean orderByAngle) {
    this.orderByAngle = orderByAngle;

    // set defaultsequencer to null to force update
    defaultSequencer = null;
  }

  public CircleLayout() {
    radius = 200;
    nodeGap = 30;
    spread = true;
  }

  public void setNodeGap(int nodeGap) {
    this.nodeGap = nodeGap;
  }

  public int getNodeGap() {
    return nodeGap;
  }

  public void setRadius(double radius) {
    // Negative radii are clamped to zero.
    if (radius < 0) {
      radius = 0;
    }
    this.radius = radius;
  }

  public double getRadius() {
    return radius;
  }

  public void setMinRadius(double minRadius) {
    this.minRadius = minRadius;
  }

  public double getMinRadius() {
    return minRadius;
  }

  public void setSpread(boolean spread) {
    this.spread = spread;
  }

  public boolean isSpread() {
    return spread;
  }

  public void setSequencer(Layouter sequencer) {
    this.sequencer = sequencer;

    // Once set, getSequencer returns this sequencer even when it is null, and the default
    // sequencer is no longer used.
    sequencerSet = true;
  }

  public Layouter getSequencer() {
    if(sequencerSet) {
      return sequencer;
    }

    if (defaultSequencer == null) {
      if (orderByAngle) {
        defaultSequencer = new AngleSequencer();
      }
      else {
        defaultSequencer = new TreeCenterLayouter();
      }
    }

    return defaultSequencer;
  }

  public double getResultRadius() {
    return resultRadius;
  }

  /**
   * Always returns true;
   */
  @Override
  public boolean isApplicable(Graph graph) {
    return true;
  }

  /** Lays out every connected component alone; they are placed side by side. */
  @Override
  protected void prepare(Graph graph) {
    layoutComponents(graph, this::layout);
  }

  /**
   * Arranges the nodes in a circle in the order given by the sequencer.
   */
  @Override
  public void layout(Graph graph) {
    this.graph = graph;

    GraphUtils.prepareGraph(graph);
    Layouter sequence = getSequencer();

    // Only the lazily built AngleSequencer is recentered, on the center of the current node
    // bounds; an explicitly set sequencer keeps its own state.
    if(!sequencerSet && orderByAngle) {
      Rectangle2D bounds = GraphUtils.boundsOf(graph, graph.nodes());
      ((AngleSequencer)sequence).setCenter(new Point(bounds.getCenterX(),
          bounds.getCenterY()));
    }

    NodeCursor nodes = sequence.sequence(graph);

    if (isSpread()) {
      computeSizes(nodes);

      // maxNodeSize becomes the lower bound for the spread radius, so the circle is never smaller
      // than the largest node or minRadius.
      if (maxNodeSize < minRadius) {
        maxNodeSize = minRadius;
      }

      resultRadius = layoutSpread(nodes, maxNodeSize);
    }
    else {
      resultRadius = radius;

      layoutCircle(nodes, 0);
    }
  }

  /**
   * Gives each node an arc proportional to its size, and the arcs sum to n times minAngle.
   * Example: sizes 40, 50 and 60 give avgSize 50 and arcs of 0.8, 1.0 and 1.2 minAngle. Their
   * totalSize of 150 gives r of about 23.9 before the clamp to minRadius. With no nodes the loop
   * is skipped and only the radius is returned.
   */
  double layoutSpread(NodeCursor nodes, double minRadius) {
    int n = nodes.size();

    // Mindesteinheit eines Winkels
    double minAngle = GeometryUtils.convert(360d/(double)n);

    // Sizes neu berechnen
    computeSizes(nodes);

    // Durchschnittliche groesse eines knotens in px
    double avgSize = (double)totalSize / (double)n;

    double r = (double)totalSize / (2 * Math.PI);
    if (r < minRadius) {
      r = minRadius;
    }

    double angle = startAngle;

    // Erster knoten mittig auf dem Startwinkel
    if (nodeSizes.length > 0) {
      // Shifts back by half the first arc so that node 0 sits centered on startAngle instead of
      // starting there.
      angle -= minAngle / avgSize * nodeSizes[0] / 2;
    }

    nodes.rewind();
    for (int i=0;i<n;i++) {
      Node curr = nodes.current();

      double curRad = minAngle / avgSize * nodeSizes[i];

      // lage des knotens
      angle += curRad / 2;

      // The node sits at the middle of its arc; the second half-step then moves angle to the start
      // of the next arc.
      double x = Math.cos(angle) * r;
      double y = Math.sin(angle) * r;

      // Naechster Winkel
      angle += curRad / 2;

      graph.setPosition(curr, x, y);
      nodes.next();
    }

    return r;
  }

  void layoutCircle(NodeCursor nodes, double offset) {
    // Equal steps regardless of node sizes; nodes go on the fixed radius field, starting at
    // startAngle.
    double angle = GeometryUtils.convert(360d/(double)nodes.size());

    double current = startAngle;

    nodes.rewind();
    while (nodes.hasNext()) {
      double x = Math.cos(current) * radius;
      double y = Math.sin(current) * radius;

      Node curr = nodes.current();

      if(graph == null) {
        graph = (Graph) curr.getGraph();
      }

      graph.setPosition(curr, x, y);

      // Naechster winkel
      current += angle;

      nodes.next();
    }
  }

  /**
   * Uses the larger side of the node box as its size.
   */
  double nodeRadius(Node node) {
    double w = graph.getWidth(node);
    double h = graph.getHeight(node);
    return w > h ? w : h;
  }

  private double minRadius = 5d;

  /**
   * Computes total and max size of the given NodeList.
   * @param nodes NodeList to calculate the totatl size of
   */
  void computeSizes(NodeCursor nodes) {
    totalSize = 0d;
    nodeSizes = new double[nodes.size()];
    maxNodeSize = 0;

    nodes.rewind();
    for (int i = 0; i < nodeSizes.length; i++) {
      double size = nodeRadius(nodes.current());
      // The gap is added per node, so n nodes add n times nodeGap to the circumference totalSize.
      nodeSizes[i] = (size + nodeGap);
      maxNodeSize = Math.max(maxNodeSize, size);

      totalSize += nodeSizes[i];
      nodes.next();
    }
  }

  private boolean sequencerSet;

  /**
   * Cached default; null means it is rebuilt on the next getSequencer call.
   */
  private Layouter defaultSequencer;

  /**
   * Orders the nodes by the nodes angle around the center.
   */
  class AngleSequencer implements Layouter
  {
    private Point center = new Point();

    public Point getCenter() {
      return center;
    }

    public void setCenter(Point center) {
      this.center = center;
    }

    /**
     * Works only on layout graphs and throws IllegalArgumentException otherwise, because node
     * centers are needed for the angles.
     */
    public NodeCursor sequence(graph.base.Graph graph) {
      if (!(graph instanceof Graph)) {
        throw new IllegalArgumentException(
                "This sequencer only works for LayoutGraphs");
      }
      Graph layoutGraph = (Graph) graph;
      NodeList nodes = new NodeList(layoutGraph.nodes());
      Embedding emb = layoutGraph.embedding();

      double midX = center.x();
      double midY = center.y();
      double angle = 0d;


      NodeCursor cursor = layoutGraph.nodes();
      while (cursor.hasNext()) {
        Node node = cursor.current();

        // Angle of the node center around center, taken relative to rootAngle and normalized into
        // [0, 2*PI) before it is stored in the embedding.
        angle = Math.atan2(layoutGraph.getCenterY(node) - midY,
                  layoutGraph.getCenterX(node) - midX) - rootAngle;

        angle = RadialLayout.normalizeAngle(angle);

        emb.setAngle(node, angle);

        cursor.next();
      }

      // Sorts the new node list by the stored embedding angles; the embedding is then written back
      // to the graph.
      nodes.sort(NodeOrdering.fromEmbedding(emb));

      layoutGraph.setEmbedding(emb);

      return nodes.cursor();
    }
  }

}
