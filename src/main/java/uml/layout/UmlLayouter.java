package uml.layout;

import app.braid.layout.BaseLayouter;
import app.braid.layout.PortDescriptor;

import graph.base.EdgeSet;
import graph.base.NodeCursor;
import graph.base.ItemIterator;
import graph.base.Edge;
import graph.base.Embedding;
import graph.base.EdgeMap;
import graph.base.ArcCosts;
import graph.base.NodeList;
import graph.base.Node;
import graph.base.EdgeCursor;
import B.G.C_2;
import B.G.E.D;
import layout.edge.Graph;
import B.G.z;
import layout.geom.Point;
import B.J.U;

import uml.kinds.EdgeKind;
import uml.kinds.NodeKind;
import uml.kinds.TypeKeys;

import java.util.Vector;

/**
 * Layouter for UML diagrams.
 * Based on BaseLayouter.
 * Many characteristic properties get toggled here:
 * <ul>
 *   <li> direction of generalized arrows (solid and dashed) </li>
 * </ul>
 */
public class UmlLayouter extends BaseLayouter {

  public static final Object SYNC_LOCK_1 = new Object();
  public static final Object SYNC_LOCK_2 = new Object();
  public static final Object SYNC_LOCK_3 = new Object();
  public static final Object SYNC_LOCK_4 = new Object();
  public static final Object SYNC_LOCK_5 = new Object();

  /**
   * The direction of the class generalization.
   */
  protected boolean classGeneralizationDirection = true;
  /**
   * The direction of the interface generalization.
   */
  protected boolean interfaceGeneralizationDirection = true;
  /**
   * The direction of the class/interface implementation.
   */
  protected boolean implementationDirection = true;

  /**
   * The type of the class generalization: true means hyperedge.
   */
  protected boolean classGeneralizationHyperedges = true;
  /**
   * The type of the interface generalization: true means hyperedge.
   */
  protected boolean interfaceGeneralizationHyperedges = false;
  /**
   * The type of the class/interface implementation: true means hyperedge.
   */
  protected boolean implementationHyperedges = false;

  /**
   * Flag: orient the dependency edges directly?
   */
  protected boolean directDependencies = false;

  /**
   * Flag: perform crossings postprocessing?
   */
  protected boolean crossingPostprocessing = true;

  /**
   * Flag: perform space postprocessing?
   */
  protected boolean spacePostprocessing = true;

  /**
   * Flag: lay out packages and the other nodes as separate groups?
   */
  protected boolean groupByNodeType = false;

  /**
   * Ctor.
   */
  public UmlLayouter() {
    super();
    // Passing true skips the labeler setup in setupLayout, which runs only for false.
    setupLayout(true);
  }

  /**
   * Edge crossings postprocessing flag.
   * @return true if requested
   */
  public boolean isCrossingPostprocessing() {
    return crossingPostprocessing;
  }

  /**
   * Setting the edge crossings postprocessing flag.
   * @param crossingPostprocessing true if requested
   */
  public void setCrossingPostprocessing(boolean crossingPostprocessing) {
    this.crossingPostprocessing = crossingPostprocessing;
  }

  /**
   * Space postprocessing flag.
   * @return true if requested
   */
  public boolean isSpacePostprocessing() {
    return spacePostprocessing;
  }

  /**
   * Setting the space postprocessing flag.
   * @param spacePostprocessing true if requested
   */
  public void setSpacePostprocessing(boolean spacePostprocessing) {
    this.spacePostprocessing = spacePostprocessing;
  }

  /**
   * Direction flag for class generalization.
   * @return the direction flag
   */
  public boolean isClassGeneralizationDirection() {
    return classGeneralizationDirection;
  }

  /**
   * Direction flag for interface generalization.
   * @return the direction flag
   */
  public boolean isInterfaceGeneralizationDirection() {
    return interfaceGeneralizationDirection;
  }

  /**
   * Direction flag for class/interface implementation.
   * @return the direction flag
   */
  public boolean isImplementationDirection() {
    return implementationDirection;
  }

  /**
   * Return true if class generalization should be represented by hyperedges.
   * @return true if hyperedges, false else.
   */
  public boolean isClassGeneralizationHyperedges() {
    return classGeneralizationHyperedges;
  }

  /**
   * Return true if interface generalization should be represented by hyperedges.
   * @return true if hyperedges, false else.
   */
  public boolean isInterfaceGeneralizationHyperedges() {
    return interfaceGeneralizationHyperedges;
  }

  /**
   * Return true if class/interface implementation should be represented by hyperedges.
   * @return true if hyperedges, false else.
   */
  public boolean isImplementationHyperedges() {
    return implementationHyperedges;
  }

  /**
   * Defining the direction of class and interface generalization and
   * class/interface implementation.
   * @param classGeneralizationDirection direction flag for class generalization
   * @param interfaceGeneralizationDirection direction flag for interface generalization
   * @param implementationDirection direction flag for class/interface implementation
   */
  public void setDirections
  (boolean classGeneralizationDirection,
   boolean interfaceGeneralizationDirection,
   boolean implementationDirection) {
    this.classGeneralizationDirection = classGeneralizationDirection;
    this.interfaceGeneralizationDirection = interfaceGeneralizationDirection;
    this.implementationDirection = implementationDirection;
  }

  /**
   * Defining the hyperedge property for class and interface generalization and
   * class/interface implementation.
   * @param classGeneralizationHyperedges true means hyperedge, false means no hyperedge
   * @param interfaceGeneralizationHyperedges true means hyperedge, false means no hyperedge
   * @param implementationHyperedges true means hyperedge, false means no hyperedge
   */
  public void setHyperedges
  (boolean classGeneralizationHyperedges,
   boolean interfaceGeneralizationHyperedges,
   boolean implementationHyperedges) {
    this.classGeneralizationHyperedges = classGeneralizationHyperedges;
    this.interfaceGeneralizationHyperedges = interfaceGeneralizationHyperedges;
    this.implementationHyperedges = implementationHyperedges;
  }

  /**
   * Direct dependencies flag.
   * @return true if dependencies are oriented directly
   */
  public boolean isDirectDependencies() {
    return directDependencies;
  }

  /**
   * Setting the direct dependencies flag.
   * @param directDependencies true if dependencies are oriented directly
   */
  public void setDirectDependencies(boolean directDependencies) {
    this.directDependencies = directDependencies;
  }

  /**
   * Information if packages and the other nodes are laid out as separate groups.
   * @return true if so
   */
  public boolean isGroupByNodeType() {
    return groupByNodeType;
  }

  /**
   * Setting the flag that determines packages layout.
   * @param groupByNodeType true enables the special case, false is standard
   */
  public void setGroupByNodeType(boolean groupByNodeType) {
    this.groupByNodeType = groupByNodeType;
  }

  /**
   * Calculate layout using base class implementation with edge routing
   * based on node and edge types.
   * @param graph the graph
   */
  @Override
  public void doLayout(Graph graph) {
    EdgeMap groupNodes = graph.Ç();
    // routeEdges gives every edge a PortDescriptor through groupNodes before it is stored under
    // groupKeyValue, so the layout sees a complete assignment.
    routeEdges(graph, groupNodes);

    graph.A(PortDescriptor.groupKeyValue, groupNodes);

    // The modes are set before either layout path, so the per-group runs in layoutByNodeType use
    // the same settings.
    setLayeringMode((short)0);
    if (spacePostprocessing) {
      setPostprocessingMode((short)2);
    }
    else {
      setPostprocessingMode((short)3);
    }
    setCrossingReduction(crossingPostprocessing);

    if (groupByNodeType) {
      layoutByNodeType(graph);
    }
    else {
      super.doLayout(graph);
    }

    graph.A(groupNodes);
  }

  /**
   * Reimplemented for specifying some layout parameters.
   * @param enable enable or disable recursive layouters
   */
  @Override
  public void setupLayout(boolean enable) {
    super.setupLayout(enable);
    // Only the disabled case installs a labeler and turns labeling on; enabling leaves the
    // labeling setup to the base class.
    if (!enable) {
      setLabelingEnabled(true);
      B.G.E.A_2 labelingAlgorithm = new D();
      labelingAlgorithm.A(new C_2());
      setLabeler(labelingAlgorithm);
    }
  }

  ///// special layout: implementation of individual layouts
  private void layoutByNodeType(Graph graph) {
    // Group 0 holds packages and group 1 every other node; all the per-group arrays below are
    // sized by this count.
    int numberOfGroups = 2;

    ArcCosts nodeCat = graph.G(TypeKeys.NODE_TYPE_KEY);
    Embedding originEmb = graph.¢();

    // setup of the groups
    int[] group = new int[B.F.E.C(graph, originEmb)];
    // Every node starts in group 1. The array is indexed through originEmb, and only packages are
    // moved to 0 below.
    for (int i = 0; i < group.length; i++) {
      group[i] = 1;
    }
    // packages form the first group
    NodeCursor ndcIt = graph.v();
    while (ndcIt.C()) {
      Node nd = ndcIt.I();
      // Kinds are compared by identity, so only nodes tagged with the NodeKind.PACKAGE instance
      // join group 0.
      if (nodeCat.D(nd) == NodeKind.PACKAGE) {
        group[originEmb.A(nd)] = 0;
      }
      ndcIt.B();
    }

    NodeList[] groupNodes = new NodeList[numberOfGroups];
    EdgeSet[] groupEdges = new EdgeSet[numberOfGroups];
    int i;
    for (i = 0; i < numberOfGroups; i++) {
      groupNodes[i] = new NodeList();
      groupEdges[i] = new EdgeSet();
    }

    // Edges and nodes are sorted into the group lists here. The same lists drive the per-group
    // passes and the final insert, so each element must land in exactly one list.
    EdgeCursor edgeIt = graph.m();
    while (edgeIt.C()) {
      Edge e = edgeIt.K();
      groupEdges[group[originEmb.A(e.G())]].add(e);
      graph.I(e);
      edgeIt.B();
    }

    NodeCursor nodeIt = graph.v();
    while (nodeIt.C()) {
      Node no = nodeIt.I();
      groupNodes[group[originEmb.A(no)]].add(no);
      graph.F(nodeIt.I());
      nodeIt.B();
    }

    // lay out each group on its own
    double[] maxHeight = new double[numberOfGroups];
    // Each group goes through super.doLayout on its own, and its height is kept for stacking.
    for (i = 0; i < numberOfGroups; i++) {
      NodeCursor nodeListIt = groupNodes[i].N();
      while (nodeListIt.C()) {
        graph.G(nodeListIt.I());
        nodeListIt.B();
      }
      EdgeCursor edgeListIt = groupEdges[i].Ė();
      while (edgeListIt.C()) {
        graph.A(edgeListIt.K());
        edgeListIt.B();
      }

      super.doLayout(graph);
      // The height is read right after this group's layout, before its elements are handed back to
      // graph.I and graph.F.
      maxHeight[i] = graph.È().getHeight();

      edgeListIt = groupEdges[i].Ė();
      while (edgeListIt.C()) {
        graph.I(edgeListIt.K());
        edgeListIt.B();
      }
      nodeListIt = groupNodes[i].N();
      while (nodeListIt.C()) {
        graph.F(nodeListIt.I());
        nodeListIt.B();
      }
    }

    // insert
    for (i = 0; i < numberOfGroups; i++) {
      // Nodes of all groups go back before any edges, in the same order as the per-group pass
      // above.
      NodeCursor nodeListIt = groupNodes[i].N();
      while (nodeListIt.C()) {
        graph.G(nodeListIt.I());
        nodeListIt.B();
      }
    }

    for (i = 0; i < numberOfGroups; i++) {
      EdgeCursor edgeListIt = groupEdges[i].Ė();
      while (edgeListIt.C()) {
        graph.A(edgeListIt.K());
        edgeListIt.B();
      }
    }

    // stack the groups vertically
    double minYCoord = 0;
    // Group 0 stays at offset 0. Each later group starts below the previous height, rounded down
    // to whole layer distances plus 0.99 of one. For example, height 250 and distance 100 give (2
    // + 0.99) * 100 = 299.
    for (i = 0; i < numberOfGroups; i++) {
      shiftRoutes(
        graph, groupNodes[i], groupEdges[i], minYCoord);
      minYCoord += (Math.floor(maxHeight[i] / getLayerDistance()) +
        0.99) * getLayerDistance();
    }
    graph.A(originEmb);
  }

  ///// Local implementations
  private void routeEdges(Graph graph, EdgeMap routing) {
    ArcCosts edgeCats = graph.G(TypeKeys.EDGE_TYPE_KEY);
    ArcCosts nodeCats = graph.G(TypeKeys.NODE_TYPE_KEY);

    // Descriptors for the generalization cases differ only in their flags and in the fourth
    // argument, which is true only for class generalization. Dependencies always use weight 2.
    PortDescriptor drgrp = new PortDescriptor(
      (short)1,
      edgeWeight(classGeneralizationHyperedges),
      portWeight(classGeneralizationDirection),
      true, (short)1);
    PortDescriptor irgrp = new PortDescriptor(
      (short)1,
      edgeWeight(interfaceGeneralizationHyperedges),
      portWeight(interfaceGeneralizationDirection),
      false, (short)1);
    PortDescriptor imgrp = new PortDescriptor(
      (short)1,
      edgeWeight(implementationHyperedges),
      portWeight(implementationDirection),
      false, (short)1);
    PortDescriptor dingrp = new PortDescriptor(
      (short)1,
      (short)2,
      portWeight(directDependencies),
      false, (short)1);
    // oldDingrp is the default for every edge. It is also the fallback for dependencies that are
    // reversed when directDependencies is set.
    PortDescriptor oldDingrp = new PortDescriptor(
      (short)0,
      (short)2,
      (short)1, false, (short)1);

    EdgeCursor edgeIt = graph.m();
    while (edgeIt.C()) {
      Edge e = edgeIt.K();
      // default routing, replaced below for generalizations and dependencies
      routing.A(e, oldDingrp);

      // Only the three node-kind pairs below get a generalization descriptor; a generalization
      // between any other pair keeps oldDingrp.
      if (edgeCats.D(e) == EdgeKind.GENERALIZATION) {
        if ((nodeCats.D(e.G()) == NodeKind.CLASS) && (nodeCats.D(e.E()) == NodeKind.CLASS)) {
          routing.A(e, drgrp);
        }
        else if ((nodeCats.D(e.G()) == NodeKind.INTERFACE) && (nodeCats.D(e.E()) == NodeKind.INTERFACE)) {
          routing.A(e, irgrp);
        }
        else if ((nodeCats.D(e.G()) == NodeKind.CLASS) && (nodeCats.D(e.E()) == NodeKind.INTERFACE)) {
          routing.A(e, imgrp);
        }
      }
      // This is not an else branch, but each edge has one kind, so at most one of the two tests
      // replaces the default.
      if (edgeCats.D(e) == EdgeKind.DEPENDENCY) {
        routing.A(e, dingrp);
      }

      edgeIt.B();
    }

    // correct dependency directions, preserve the other arcs
    if (directDependencies) {
      EdgeSet adjacents = new EdgeSet();
      edgeIt = graph.m();
      while (edgeIt.C()) {
        Edge e = edgeIt.K();
        // Compared by reference, so only edges given dingrp above stay. All others are held in
        // adjacents for the insert step at the end.
        if (routing.D(e) != dingrp) {
          adjacents.add(e);
          graph.I(e);
        }
        edgeIt.B();
      }

      // number the nodes of the remaining dependency graph
      int[] id = new int[graph.Â()];
      B.F.B_2.B(graph, id);

      // revoke routing for edges that are oriented in the "wrong" direction
      // (standard directions)
      edgeIt = graph.m();
      while (edgeIt.C()) {
        Edge e = edgeIt.K();
        // The comparison is strict, so edges whose ends have equal ids keep dingrp.
        if (id[e.G().b()] > id[e.E().b()]) {
          routing.A(e, oldDingrp);
        }
        edgeIt.B();
      }

      // insert
      edgeIt = adjacents.Ė();
      while (edgeIt.C()) {
        graph.A(edgeIt.K());
        edgeIt.B();
      }
    }
  }

  /**
   * shiftRoutes.
   * @param graph the graph
   * @param nodeList the list of nodes
   * @param edgeList the list of edges
   * @param dy the shift value
   */
  protected static void shiftRoutes(
    Graph graph, NodeList nodeList, EdgeSet edgeList, double dy) {
    // Only the second coordinate gets dy; the first is copied unchanged, so nodes, edge points and
    // the entries under z.L all move by the same vertical amount.
    NodeCursor nodeIt = nodeList.N();
    while (nodeIt.C()) {
      Point p = graph.R(nodeIt.I());
      graph.A(nodeIt.I(), new Point(p.A(), p.B() + dy));
      nodeIt.B();
    }

    EdgeCursor edgeIt = edgeList.Ė();
    while (edgeIt.C()) {
      Edge e = edgeIt.K();
      // New R objects are built in the same order as the old points, and the old points are not
      // modified.
      Vector vc = new Vector();
      ItemIterator pointIt = graph.R(e).B();
      while (pointIt.C()) {
        Point p = (Point) pointIt.D();
        vc.addElement(new Point(p.A(), p.B() + dy));
        pointIt.B();
      }
      graph.B(e, new U(vc));
      edgeIt.B();
    }

    ArcCosts ba = graph.G(z.L);
    // When nothing is stored under z.L, only the node and edge points move. Edges without an entry
    // are skipped.
    if (ba != null) {
      edgeIt = edgeList.Ė();
      while (edgeIt.C()) {
        z[] ps =
          (z[])(ba.D(edgeIt.K()));
        if (ps != null) {
          for (int i = 0; i < ps.length; i++) {
            ps[i].A(ps[i].E(), ps[i].H() + dy);
          }
        }
        edgeIt.B();
      }
    }
  }

  /**
   * The weight is 4 for hyperedges and 2 otherwise, which is the same 2 that dependencies and
   * oldDingrp use.
   */
  private static short edgeWeight(boolean enabled) {
    return enabled ? (short)4 : (short)2;
  }

  /**
   * The value is 2 when the direction flag is set and 1 otherwise; oldDingrp always uses 1.
   */
  private static short portWeight(boolean enabled) {
    return enabled ? (short)2 : (short)1;
  }

}
