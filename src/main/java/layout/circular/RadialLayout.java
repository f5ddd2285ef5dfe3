package layout.circular;

import graph.geom.GeometryUtils;
import layout.geom.Point;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import layout.edge.AbstractLayouter;
import layout.edge.ColorPreviewModel;
import layout.edge.Graph;
import layout.edge.GraphUtils;
import layout.edge.GraphView;
import layout.edge.LayoutSettings;
import layout.edge.radial.RadialLayouter;
import layout.edge.transform.GraphTransform;
import graph.util.Logger2;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;

/**
 * Arranges the nodes in root based circles.
 *
 * The root nodes are layed out in a circle, non root nodes
 * are layed out in a circle around their roots.
 *
 * There are several variations of the approach in two flavors,
 * circle and ring arrangements.
 */
public class RadialLayout extends AbstractLayouter
{
  /** A circular arrangement */
  public static final byte LAYOUT_CIRCLE = 0;
  /** An arrangement in top and bottom half circles */
  public static final byte LAYOUT_RING = 1;
  /** An arrangement in bottom and top half circles */
  public static final byte LAYOUT_RING_REVERSED = 2;

  /** An arrangement of subgraphs */
  public static final byte LAYOUT_DELEGATE = 3;

  public static final Object DEFAULT_KEY = CircularGroupLayouter.CUSTOM_GROUPS_KEY;

  /** Order nodes in edge or insertion order.
      No specific arrangement is applied */
  public static final byte SEQUENCE_NONE = 0;
  /** Apply flow sequencing */
  public static final byte SEQUENCE_FORWARD = 1;
  /** Apply reversed flow sequencing */
  public static final byte SEQUENCE_BACKWARD = 2;

  private byte sequence = SEQUENCE_NONE;

  private Graph graph;

  private CircleLayout layouter;
  private AngleAdjuster angleAdjuster;
  private byte type = LAYOUT_CIRCLE;

  private boolean adjustAngles = false;

  public boolean isAdjustAngles() {
    return adjustAngles;
  }

  public void setAdjustAngles(boolean adjust) {
    adjustAngles = adjust;
  }

  /**
   * Creates an empty instance. The layouter defaults to
   * a circle arrangement.
   */
  public RadialLayout() {
    // The type field still holds LAYOUT_CIRCLE at this point, so the constructor always builds a
    // CircleLayout; setType swaps in a ring layouter afterwards.
    if(type == LAYOUT_CIRCLE) {
      layouter = new CircleLayout();
    }
    else if (type == LAYOUT_RING) {
      layouter = new RingLayout();
      ((RingLayout)layouter).setReversed(false);
    }
    else if (type == LAYOUT_RING_REVERSED) {
      layouter = new RingLayout();
      ((RingLayout)layouter).setReversed(true);
    }

    // Created here so that setSpacing and getSpacing can be called before any layout has run.
    angleAdjuster = new AngleAdjuster();

    ((LayoutSettings) getSettings()).setRealTime(true);
  }

  /**
   * Spacing is kept by the angle adjuster, not by this class, so it lives as long as that one
   * adjuster instance.
   */
  public void setSpacing(int spacing) {
    angleAdjuster.setSpacing(spacing);
  }

  public int getSpacing() {
    return (int)angleAdjuster.getSpacing();
  }

  public void setSequence(byte sequence) {
    this.sequence = sequence;
  }

  public byte getSequence() {
    return sequence;
  }




  public CircleLayout getLayouter() {
    return layouter;
  }

  public RadialLayouter getAdjuster() {
    return angleAdjuster;
  }

  public byte getType() {
    return type;
  }

  /**
   * Each call replaces the layouter with a fresh instance, so settings made on the previous one
   * through getLayouter are lost. A value outside the three layout types keeps the current
   * layouter.
   */
  public void setType(byte type) {
    this.type = type;
    if(type == LAYOUT_CIRCLE) {
      layouter = new CircleLayout();
    }
    else if (type == LAYOUT_RING) {
      layouter = new RingLayout();
      ((RingLayout)layouter).setReversed(false);
    }
    else if (type == LAYOUT_RING_REVERSED) {
      layouter = new RingLayout();
      ((RingLayout)layouter).setReversed(true);
    }
  }

  /**
   * Checks if the layout of this specific graph can be handled
   * by the implementation.
   *
   * @return true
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
   * Arranges the nodes in root based circles.
   *
   * @param graph the graph to be layed out
   */
  @Override
  public void layout(Graph graph) {
    // Graphs with less than two nodes are left as they are
    if (graph.nodeCount() < 2) {
      // With fewer than two nodes there is nothing to arrange, and the stored graph and the
      // layouter settings stay as they were.
      return;
    }

    this.graph = graph;

    // Both collaborators must agree on angle ordering before the run starts. setOrderByAngle also
    // resets the layouter's default sequencer.
    layouter.setOrderByAngle(adjustAngles);
    angleAdjuster.setSortByAngle(adjustAngles);

    // This compares the layout type against LAYOUT_DELEGATE. Only the delegate type hands the
    // whole graph to the layouter in one pass.
    if (getType() == LAYOUT_DELEGATE) {
      // Applies the circle layouter to the whole graph
      layouter.layout(graph);
    }
    else {
      computeLayout();
    }
  }

  void computeLayout() {

    // Grundvorbereitung
    GraphUtils.prepareGraph(graph);
    // The graph is restored at the end, after the group helper has cleaned up.

    // Cluster sequenzen
    CircularGroupLayouter helper = new CircularGroupLayouter(graph);

    helper.setMode(sequence);

    Node root = helper.getRoot();
    // The incoming angles must be read before startPhase. assignNodeAngles fills this same map and
    // later steps read it.
    EdgeMap inAngles = helper.subgroups();

    if (adjustAngles) {
      assignNodeAngles(helper, inAngles);
    }

    // Layout start
    helper.startPhase();

    NodeCursor nodes = helper.nodes();
    while (nodes.hasNext()) {
      Node node = nodes.current();
      helper.markNode(node);

      // Each iteration lays out the graph and then stores the resulting size under the current
      // group node. The helper's mark must surround this work.
      if (graph.numberOfNodes() > 1) {
        // Knoten zu anderen Gruppen bleiben auf dem Ring
        if (layouter instanceof RingLayout) {
          ((RingLayout)layouter).setFixedNodes(helper.getSubgroup(node));
        }

        // Als wurzelwinkel den einfallswinkel nehmen
        if (adjustAngles) {
          if (node == root) {
            layouter.setRootAngle(0);
          }
          else {
            // Nach aussen
            double inAngle = normalizeAngle(inAngles.getDouble(node.incomingEdge()));
            // The incoming angle is mirrored so the subgroup points away from its parent. For
            // example, 0.5 becomes PI - 0.5, about 2.64. An angle of exactly 0 becomes -PI.
            inAngle = inAngle > 0 ? Math.PI - inAngle : -Math.PI - inAngle;
            layouter.setRootAngle(inAngle);
          }
        }

        // Startwinkel
        double angle = Math.PI / (double) (graph.numberOfNodes());
        layouter.setStartAngle(angle);

        layouter.layout(graph);

        // Groesse des Subgraphen
        Rectangle size = graph.getSize();

        helper.setNodeSize(node, size.width, size.height);
      }
      // Bei 1 Knoten
      else if (graph.numberOfNodes() == 1) {
        // A single node is centred on the origin, and its radius is used in place of a bounding
        // size.
        Node rootNode = graph.soleNode();

        helper.setNodeRadius(node, graph.getRadius(rootNode));

        // Knoten in nullpunkt setzen
        graph.setPosition(rootNode, 0, 0);
      }
      else {
        // Knoten ohne subgraph hat die groesse eins
        helper.setNodeSize(node, 1, 1);
      }

      helper.unmarkNode(node);
      nodes.next();
    }

    helper.endPhase();

    // Einbettung und Winkel holen
    Embedding emb = helper.embedding();
    // The outgoing angles are fetched after endPhase, so they reflect the sizes recorded in the
    // loop above.
    EdgeMap outAngles = helper.subgroups();

    // Winkel
    propagateAngles(helper, outAngles, emb);

    // Kanten bei jedem Knoten nach Winkel sortieren
    sortEdgesByAngle(helper, outAngles, inAngles, root);

    // Must run after sortEdgesByAngle: it walks the root's out-edges in sorted order to find gaps
    // between consecutive angles.
    double rootAngle = spreadChildren(helper, root, outAngles, inAngles);

    // Knoten Winkel verteilen
    angleAdjuster.configure(outAngles, emb);

    if (adjustAngles) {
      // Kinder nach den Einfallswinkeln sortieren
      angleAdjuster.setDistances(inAngles);
    }

    // The adjuster needs the angles and the embedding from setAngles before it lays out group
    // positions.
    angleAdjuster.layout(helper);

    // Winkel auf die Knoten verteilen
    assignChildAngles(helper, root, emb);

    // Subgraphen verschieben
    nodes = helper.nodes();
    // Child coordinates are relative to their group node, so adding the group position turns them
    // into absolute coordinates. This must run after assignChildAngles has rotated them.
    while (nodes.hasNext()) {
      Node node = nodes.current();

      Point pos = helper.getPosition(node);

      NodeCursor children = helper.childrenOf(node).cursor();
      while (children.hasNext()) {
        Node child = children.current();

        graph.setPosition(child,
                          pos.x() + graph.getCenterX(child),
                          pos.y() + graph.getCenterY(child));
        children.next();
      }

      nodes.next();
    }

    // The root rotation from spreadChildren is undone only when angles are adjusted.
    if (adjustAngles && rootAngle != 0) {
      // Bounds bestimmen
      Rectangle2D bounds = GraphUtils.boundsOf(graph,
              helper.childrenOf(root).cursor());

      double cx = bounds.getCenterX();
      double cy = bounds.getCenterY();

      // Um das Zentrum der Wurzelkinder drehen
      GraphTransform transform = new GraphTransform();
      // Translate, rotate and translate back, in that order, so the graph turns about the centre
      // of the root's children rather than the origin.
      GraphTransform.translate(graph, -cx, -cy);
      transform.setMode(2);
      transform.setAngle(-rootAngle);
      transform.apply(graph);
      GraphTransform.translate(graph, cx, cy);
    }

    // Eigenschaften entfernen
    helper.cleanUp();
    GraphUtils.restoreGraph(graph);
  }

  /**
   * Assigns angles to the nodes.
   * @param helper the cgl instance
   * @param inAngles the angle edgemap
   */
  private void assignNodeAngles(CircularGroupLayouter helper,
                                EdgeMap inAngles) {
    // Indexed by node index, so the helper's node indices must stay below its node count.
    Point[] centroids = new Point[helper.numberOfNodes()];

    // Geschwerpunkte
    NodeCursor nodes = helper.nodes();
    while (nodes.hasNext()) {
      Node node = nodes.current();

      NodeList children = helper.childrenOf(node);

      // Bei knoten ohne kinder nehmen wir den schwerpunkt der nachbarn
      if (centroids[node.index()] == null) {
        // The centroid of a group with children is the mean position of those children.
        if (children.size() > 0) {
          Point centroid = centroidOf(children);
          centroids[node.index()] = centroid;
        }
        else {
          // A node without children takes the mean of its neighbours' centroids and fills in
          // missing neighbour centroids on the way. With no edges at all, numNodes stays 0 and the
          // division yields NaN coordinates.
          int numNodes = 0;
          double cx = 0.0;
          double cy = 0.0;

          EdgeCursor edges = node.allEdges();
          while (edges.hasNext()) {
            Node opposite = edges.current().opposite(node);

            if (centroids[opposite.index()] == null) {
              Point centroid = centroidOf(helper.childrenOf(opposite));
              centroids[opposite.index()] = centroid;
            }

            cx += centroids[opposite.index()].x();
            cy += centroids[opposite.index()].y();
            edges.next();
            numNodes++;
          }

          cx = cx / (double) numNodes;
          cy = cy / (double) numNodes;
          centroids[node.index()] = new Point(cx, cy);
        }

      }
      nodes.next();
    }

    // Winkel setzen
    nodes = helper.nodes();
    while (nodes.hasNext()) {

      Node node = nodes.current();

      // Geschwerpunkt holen
      double midX = centroids[node.index()].x();
      double midY = centroids[node.index()].y();

      // Einstrahlwinkel
      Edge inEdge = node.firstOutEdge();
      while (inEdge != null) {
        // The neighbours collected here are not read further on in this method.
        EdgeSet edges = helper.edgeSetOf(inEdge);

        // Nachbarn holen
        NodeList nbrs = new NodeList();
        EdgeCursor edgeCursor = edges.edges();
        while (edgeCursor.hasNext()) {
          Edge edge = edgeCursor.current();
          Node source = edge.source();
          Node target = edge.target();

          if (helper.getRootOf(source) == node) {
            nbrs.add(source);
          }
          else {
            nbrs.add(target);
          }

          edgeCursor.next();
        }

        // Knoten fuer den einfallswinkel
        Point centroid = node.inDegree() > 0 ?
            centroids[node.incomingEdge().source().index()] : null;

        // Einfallswinkel
        double inAngle = centroid == null ? Math.PI :
            Math.atan2(centroid.y() - midY, -(centroid.x() - midX));

        // Ausfallswinkel
        double outAngle = centroids[inEdge.target().index()].x();
        double angle = Math.atan2(centroids[inEdge.target().index()].y() - midY,
                                  -(outAngle - midX));

        // Outgoing angles are shifted by a full turn so that they never fall below the incoming
        // angle, giving one sweep that starts at the parent.
        if (angle < inAngle) {
          angle += 2 * Math.PI;
        }

        // Winkel zuweisen
        inAngles.set(inEdge, angle);

        inEdge = inEdge.nextOutEdge();
      }

      nodes.next();
    }
  }

  /**
   * Sorts the edges by using angle information of the given
   * and reverse angle edge mapping.
   * @param graph the graph to sort the edges of
   * @param angles angle mapping
   * @param reverseAngles reverse angle mapping
   * @param root the root node
   */
  void sortEdgesByAngle(graph.base.Graph graph, EdgeMap angles,
                               EdgeMap reverseAngles, Node root) {
    // One comparator instance serves every node. Its tie-break only differs for edges whose source
    // is the root.
    AngleComparator comparator = new AngleComparator(angles,
        reverseAngles, root);

    NodeCursor nodes = graph.nodes();
    while (nodes.hasNext()) {
      Node curr = nodes.current();

      // Sortiere
      curr.sortEdges(comparator);

      nodes.next();
    }
  }

  /**
   * Distributes the children per node by the biggest gaps.
   * @param helper the layouter
   * @param root the root node to layout the nodes of
   * @param angles the edge angle map
   * @param reverseAngles the reverse edge angle map
   * @return the angle of the root
   */
  double spreadChildren(CircularGroupLayouter helper,
                        Node root,
                        EdgeMap angles,
                        EdgeMap reverseAngles) {
    double rootAngle = 0;

    // With at most one child there is no gap to choose, and 0 is returned. Angles here are in
    // degrees.
    if(helper.childrenOf(root).size() > 1) {
      double lastAngle = 0;
      double totalSize = 0;

      // Groeste Lücke finden
      EdgeCursor outEdges = root.outEdges();
      while(outEdges.hasNext()) {
        Edge edge = outEdges.current();

        double currAngle = angles.getDouble(edge);
        // The first gap is measured from 0. For angles 30, 100 and 300 the gaps are 30, 70 and
        // 200, so rootAngle becomes (100 + 300) / 2 = 200.
        double size = currAngle - lastAngle;

        if(size > totalSize) {
          totalSize = size;
          rootAngle = (lastAngle + currAngle) / 2;
        }

        lastAngle = currAngle;
        outEdges.next();
      }

      // Auch die Lücke zwischen letztem Winkel und 360
      if(360 - lastAngle > totalSize) {
        rootAngle = (360 + lastAngle) / 2;
      }

      // Korrigiere alle ausgehenden winkel um rootangle
      rotateSubtree(helper, root, rootAngle);
      outEdges = root.outEdges();
      while(outEdges.hasNext()) {
        Edge edge = outEdges.current();

        // Angles are shifted by rootAngle and brought back to non-negative values. In the example
        // above, 100 becomes 260 and 300 becomes 100.
        double angle = angles.getDouble(edge) - rootAngle;
        while(angle < 0) {
          angle += 360;
        }
        angles.set(edge, angle);

        if(adjustAngles) {
          reverseAngles.set(edge, reverseAngles.getDouble(edge) - rootAngle);
        }

        outEdges.next();
      }

      // The shift changes the cyclic order, so the root's edges are sorted again.
      root.sortEdges(new AngleComparator(angles, reverseAngles, root));
    }
    return rootAngle;
  }

  /**
   * Sets angles to the childnodes of a given node.
   * @param helper the layouter
   * @param node the node
   * @param emb the embedding to get the angle from
   */
  void assignChildAngles(CircularGroupLayouter helper,
                                Node node, Embedding emb) {
    Point pos = helper.getPosition(node);

    EdgeCursor edges = node.outEdges();
    while (edges.hasNext()) {
      Node neighbour = edges.current().target();
      Point position = helper.getPosition(neighbour);

      double rawAngle = position.x() - pos.x();
      rawAngle = Math.atan2(position.y() - pos.y(),
                            rawAngle);

      // The angle between parent and child is wrapped before the child's embedding angle, if it
      // has one, is added.
      rawAngle = GeometryUtils.wrap(rawAngle);

      if (emb.getOrNull(neighbour) != null) {
        rawAngle += emb.getAngle(neighbour);
      }

      // Rotation happens before recursion, so each child's subtree is turned before that subtree's
      // own children are handled.
      rotateSubtree(helper, neighbour, rawAngle);

      // Rekursion
      assignChildAngles(helper, neighbour, emb);

      edges.next();
    }
  }

  /**
   * Rotates the children of the given node around the origin.
   */
  void rotateSubtree(CircularGroupLayouter helper,
                     Node node, double angle) {

    // The incoming angle is converted before it reaches Math.cos and Math.sin.
    angle = GeometryUtils.convert(angle);

    // Alle kinder holen
    NodeList children = helper.childrenOf(node);

    // Bei hoechstens einem kind nichts zu drehen
    if (children.size() <= 1) {
      // A single child is left as it is, even for a non-zero angle.
      return;
    }

    // Subgraphen des knoten mit winkel drehen
    NodeCursor nodes = children.cursor();
    while (nodes.hasNext()) {
      Node curr = nodes.current();

      double x = graph.getCenterX(curr);
      double y = graph.getCenterY(curr);

      double cos = Math.cos(angle);
      double sin = Math.sin(angle);

      // Counter-clockwise rotation about the origin. Because positions are relative to the parent,
      // this turns the subtree about its parent.
      double xNew = x * cos - sin * y;
      double yNew = x * sin + cos * y;

      graph.setPosition(curr, xNew, yNew);

      nodes.next();
    }
  }

  /**
   * Dumps the info of the angle and neighbour information.
   * @param helper the graph
   * @param mode the title of the graph
   * @param outs the link angle edges
   * @param emb the node angles
   */
  private void dumpAngles(graph.base.Graph helper, Object mode,
                          EdgeMap outs, Embedding emb) {
    Logger2.log(mode);

    Logger2.log((Object) ("nodes: " + helper.nodeCount()));

    NodeCursor nodes = helper.nodes();
    while (nodes.hasNext()) {

      // Einfallswinkel
      Node curr = nodes.current();
      Logger2.log((Object) (curr + " inAngle: " + emb.getOrNull(curr)));

      EdgeCursor edges = curr.outEdges();
      while (edges.hasNext()) {
        Edge edge = edges.current();
        Node neighbor = edge.target();

        Logger2.log((Object) (" >edge to " + neighbor + " outAngle: " + outs.getOrNull(
                edge)));
        edges.next();
      }

      nodes.next();
    }
  }

  /**
   * Logs the nodes and edges of a graph.
   * @param helper the graph
   * @param mode the title of the graph
   */
  private void dumpGraph(graph.base.Graph helper, Object mode) {
    Logger2.log(mode);

    Logger2.log((Object) ("nodes: " + helper.nodeCount()));

    NodeCursor nodes = helper.nodes();
    while (nodes.hasNext()) {
      Logger2.log(nodes.current());
      nodes.next();
    }

    Logger2.log((Object) ("edges: " + helper.edgeCount()));

    EdgeCursor edges = helper.edges();
    while (edges.hasNext()) {
      Logger2.log(edges.current());
      edges.next();
    }
  }

  /**
   * Propagates edge angles.
   * @param helper the layouter
   * @param angles the angle edgemap
   * @param emb the embedding to create the angles for
   */
  void propagateAngles(CircularGroupLayouter helper, EdgeMap angles,
                              Embedding emb) {
    // Maps each child's index to its group's index. Nodes that are in no group keep 0.
    int[] parents = new int[graph.nodeCount()];

    NodeCursor nodes = helper.nodes();
    while (nodes.hasNext()) {
      Node curr = nodes.current();

      // Alle kinder holen
      NodeList children = helper.childrenOf(curr);

      // Alle als kinder der aktuellen gruppe eintragen
      NodeCursor c = children.cursor();
      while (c.hasNext()) {
        parents[c.current().index()] = curr.index();

        c.next();
      }

      nodes.next();
    }

    adjustEdgeAngles(helper, helper.getRoot(), parents, angles, emb);
  }

  /**
   * Adjust edge angles for a given node.
   * @param helper the layouter
   * @param node the node whose angles should be set
   * @param parents array of parent nodeindex
   * @param angles the angles edgemap
   * @param emb the embedding to create the angles for
   */
  void adjustEdgeAngles(CircularGroupLayouter helper,
                               Node node,
                               int[] parents,
                               EdgeMap angles,
                               Embedding emb) {
    // Top nodeindex
    int top = node.index();

    double inAngle = emb.getAngle(node);

    // Ausgehende kanten holen
    EdgeCursor outEdges = node.outEdges();
    while (outEdges.hasNext()) {
      Edge outEdge = outEdges.current();

      // Alle enthaltenen Kanten holen
      EdgeSet group = helper.edgeSetOf(outEdge);

      int childCount = helper.childrenOf(outEdge.target()).size();
      // In groups with more than five children whose edge set covers every child, the first edge
      // is dropped from the sums.
      if (childCount > 5 && group.size() == childCount) {
        group.remove(0);
      }

      double eastSum = 0;
      double westSum = 0;
      double northSum = 0;
      double southSum = 0;

      EdgeCursor cursor = group.edges();
      while (cursor.hasNext()) {
        Edge edge = cursor.current();

        Node source = null;
        Node target = null;

        if (parents[edge.source().index()] == top) {
          source = edge.source();
          target = edge.target();
        }
        else {
          source = edge.target();
          target = edge.source();
        }

        // The x coordinates are negated, matching the mirrored angle convention in
        // assignNodeAngles.
        westSum -= graph.getCenterX(source);
        southSum += graph.getCenterY(source);

        eastSum -= graph.getCenterX(target);
        northSum += graph.getCenterY(target);

        cursor.next();
      }

      // Neue Ausgehende winkel bestimmen
      if (westSum != 0 || southSum != 0) {
        double angle = GeometryUtils.wrap(Math.atan2(southSum, westSum)) - inAngle;
        while (angle < 0) {
          angle = angle + 360;
        }

        angles.set(outEdge, angle);
      }

      // The target's embedding angle changes only when both target sums are non-zero.
      if (eastSum != 0 && northSum != 0) {
        double angle = GeometryUtils.wrap(Math.atan2(northSum, eastSum));
        if (angle < 0) {
          angle = angle + 360;
        }

        emb.setAngle(outEdge.target(), angle);
      }

      // Rekursion
      adjustEdgeAngles(helper, outEdge.target(), parents, angles, emb);

      outEdges.next();
    }
  }

  @Override
  public void paint(Graph graph) {
    // Winkel Preview
    if(adjustAngles && isPreview()) {
      ((ColorPreviewModel)getView()).setIndex((byte) 96);
    }

    // Rueckwaerts: Preview ueber eine schreibgeschuetzte Sicht
    if (isPreview() && sequence == SEQUENCE_BACKWARD) {
      // The view and the layouter's preview flag are swapped for the super.paint call and then
      // restored. Backward previews therefore paint through a read-only wrapper.
      GraphView oldView = getView();
      boolean layouterPreview = layouter.isPreview();

      ContainerWrapper pv = new ContainerWrapper(oldView);
      pv.setReadOnly(true);

      setView(pv);

      layouter.setPreview(false);

      super.paint(graph);

      layouter.setPreview(layouterPreview);
      setView(oldView);
    }
    else {
      super.paint(graph);
    }
  }


  /**
   * Computes the centroid of a given NodeList.
   * @param nodes NodeList to find the centroid of
   * @return Point2 with the coords of the centroid
   */
  Point centroidOf(NodeList nodes) {
    double x = 0, y = 0;
    // An empty list yields the origin (0, 0).
    if(nodes.size() > 0) {
      NodeCursor nc = nodes.cursor();
      Node node;
      while(nc.hasNext()) {
        node = nc.current();
        x += graph.getCenterX(node);
        y += graph.getCenterY(node);
        nc.next();
      }
      x /= nodes.size();
      y /= nodes.size();
    }
    return new Point(x, y);
  }

  /**
   * Normalizes an angle in radians into the range [0, 2*PI).
   */
  static double normalizeAngle(double angle) {
    // Whole turns are added or subtracted until the value lies in [0, 2*PI). For example, -0.5
    // becomes about 5.78.
    if(angle < 0) {
      while (angle < 0) {
        angle += 2 * Math.PI;
      }
    }
    else if (angle >= 2 * Math.PI) {
      while (angle >= 2 * Math.PI) {
        angle -= 2 * Math.PI;
      }
    }
    return angle;
  }

  /**
   * Orders edges by angle; equal angles are ordered by the
   * reverse angles when angles are adjusted.
   */
  class AngleComparator implements Comparator {
    EdgeMap angles;
    EdgeMap reverseAngles;

    Node root;

    AngleComparator(EdgeMap angles, EdgeMap reverse, Node root) {
      this.angles = angles;
      this.reverseAngles = reverse;
      this.root = root;
    }

    public int compare(Object o1, Object o2) {
      Edge first = (Edge) o1;
      Edge second = (Edge) o2;

      double diff = angles.getDouble(first) - angles.getDouble(second);

      if (diff > 0) {
        return 1;
      }
      else if (diff < 0) {
        return -1;
      }
      else {
        // Equal angles tie only when angles are not adjusted. Otherwise the reverse angles break
        // the tie.
        if (adjustAngles) {
          double firstAngle = reverseAngles.getDouble(first);
          double secondAngle = reverseAngles.getDouble(second);

          // Einfallswinkel
          if (first.source() == root) {
            // For root edges, reverse angles below the direction opposite the shared angle are
            // moved a full turn up, so ordering starts at that direction.
            double inAngle = normalizeAngle(GeometryUtils.convert(
                angles.getDouble(first)) + Math.PI);

            firstAngle = normalizeAngle(firstAngle);
            secondAngle = normalizeAngle(secondAngle);

            if (firstAngle < inAngle) {
              firstAngle += 2 * Math.PI;
            }
            if (secondAngle < inAngle) {
              secondAngle += 2 * Math.PI;
            }
          }

          if (firstAngle > secondAngle) {
            return 1;
          }
          else if (secondAngle > firstAngle) {
            return -1;
          }
          else {
            return 0;
          }
        }
        else {
          return 0;
        }
      }
    }
  }


}
