/*
 * Assigns each node of a graph to a layer while honouring relative constraints read from a node
 * data provider: same layer as another node, above or below it by a minimum distance, or in the
 * first or last group. When that provider is absent, or no node carries a constraint list, the
 * core layerer does the whole job. Otherwise assignLayers builds a separate constraint graph with
 * one node per input node, merges the nodes that must share a layer and rejects cyclic
 * constraints. It then runs the core layerer on that graph, adds weighted helper nodes for the
 * input edges, and lets CoordinateAssigner derive a value per constraint node, which is copied to
 * the input nodes it stands for. All intermediate graphs and maps live in fields, so
 * collectConstraints must run before runLayering, buildEdgeChains and computeFinalLayers. Callers
 * write constraints through the builder that createConstraintBuilder returns.
 */
package layout.hierarchic;

import graph.centrality.ComponentSplitter;
import graphlib.algo.CycleDetector;
import graph.centrality.CoordinateAssigner;
import graphlib.algo.NodeOrdering;
import graph.base.ArcCosts;
import graph.base.BaseGraph;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.ItemIterator;
import graph.base.ItemList;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import layout.edge.Graph;
import layout.edge.GraphMapper;
import layout.edge.WrappingGraphMapper;
import graph.util.Logger2;
import graph.util.OrderTracker;
import graph.util.PathAugmenter;

/**
 * Each call of assignLayers creates a new constraint graph, and the fields carry state between the
 * helper steps of that one call.
 */
public class ConstraintLayerer implements Layerer {
  public Layerer getCoreLayerer() {
    return coreLayerer;
  }

  public void setCoreLayerer(Layerer coreLayerer) {
    this.coreLayerer = coreLayerer;
  }

  /**
   * Constraint nodes for the first-layer and last-layer groups, or null when no node asks for that
   * position; merging in collectConstraints can move them to the node they are merged into.
   */
  private Node topNode, bottomNode;
  /**
   * Helper nodes made by insertDummyNode, kept so that addLayerEdges can remove them before its
   * second pass.
   */
  private NodeList dummyNodes;
  /**
   * Both constructors replace this initial value.
   */
  private Layerer coreLayerer = new SwatchList();
  private ArcCosts relativeConstraintMap;
  private Graph graph;
  /**
   * Becomes false once any input node has a constraint list, even an empty one.
   */
  private boolean noConstraints = true;
  /**
   * Weight and minimum length per constraint-graph edge; both are handed to CoordinateAssigner in
   * computeFinalLayers.
   */
  private EdgeMap edgeWeights;
  private EdgeMap edgeMinLengths;
  /**
   * For each constraint node, the input nodes it stands for; a merge appends the absorbed node's
   * list to the survivor's list.
   */
  private Embedding dummyChains;
  /**
   * Layers that the core layerer computed for constraint nodes, with the top node at -1 and the
   * bottom node at layerCount + 1; connectEdge reads it for cross edges.
   */
  private Embedding topLayerIndex;
  /**
   * Node order from NodeOrdering, which connectEdge reads to orient edges inside one component.
   */
  private Embedding bottomLayerIndex;
  /**
   * Maps each input node to its constraint node.
   */
  private Embedding representatives;
  private static final String relativeConstraintKey =
      "y.layout.hierarchic.ConstraintLayerer.RELATIVE_CONSTRAINT_DPKEY";
  public static final String edgeWeightsKey = "y.layout.hierarchic.ConstraintLayerer.EDGE_WEIGHTS_DPKEY";
  private ArcCosts edgeWeightMap;
  /**
   * Weight of the heavy helper edges: one per distance constraint, plus the input node count, plus
   * 10. For example, two distance constraints and 6 input nodes give 18.
   */
  private int spanBound;
  /**
   * Input edges split by runLayering: cross edges join different components of the constraint
   * graph or touch a node that is not in it, while same edges stay inside one component.
   */
  private EdgeSet crossLayerEdges;
  private EdgeSet sameLayerEdges;
  private boolean compactLayers = false;

  public ConstraintLayerer(Layerer coreLayerer) {
    this.coreLayerer = coreLayerer;
  }

  public ConstraintLayerer() {
    // The cast below holds because this() has just stored a SwatchList.
    this(new SwatchList());
    ((SwatchList) this.coreLayerer).setStrategy((byte) 2);
  }

  /**
   * When false, assignLayers runs a second pass that also keeps the layer gaps the first pass gave
   * the input edges.
   */
  public void setCompactLayers(boolean compactLayers) {
    this.compactLayers = compactLayers;
  }

  public boolean isCompactLayers() {
    return compactLayers;
  }

  /**
   * Fills layerMap for every input node and returns the layer count reported by LayerNormalizer;
   * reversedEdges receives what ReversedEdgeFinder finds against that layering. Circular
   * constraints throw IllegalArgumentException.
   */
  public int assignLayers(Graph iGraph, Embedding layerMap, EdgeSet reversedEdges) {
    // All maps created below, except representatives, belong to this constraint graph.
    graph = new GraphMapper();

    relativeConstraintMap = iGraph.getDataProvider(relativeConstraintKey);
    if (relativeConstraintMap == null)
      return coreLayerer.assignLayers(iGraph, layerMap, reversedEdges);

    edgeWeightMap = iGraph.getDataProvider(edgeWeightsKey);

    representatives = iGraph.createNodeMap();
    dummyChains = graph.createNodeMap();
    // Reset here because collectConstraints and buildEdgeChains only add to it.
    spanBound = 0;

    collectConstraints(iGraph);

    if (noConstraints) {
      // representatives is the only map created on the input graph so far, so it is released
      // before delegating.
      iGraph.disposeNodeMap(representatives);
      return coreLayerer.assignLayers(iGraph, layerMap, reversedEdges);
    }

    // Must follow collectConstraints, because the merged group edges and the distance edges it
    // builds are what this check examines.
    checkNoCycles();

    runLayering(iGraph);
    buildEdgeChains(iGraph);
    finishNothing();

    prepareNothing();

    normalizeGraph();
    int layerCount = computeFinalLayers(iGraph, layerMap);

    // Without compaction the first result only seeds addLayerEdges, and the layers are computed
    // again.
    if (!compactLayers) {
      addLayerEdges(iGraph, layerMap);
      layerCount = computeFinalLayers(iGraph, layerMap);
    }
    collectReversedEdges(iGraph, layerMap, reversedEdges);

    iGraph.disposeNodeMap(representatives);
    return layerCount;
  }

  /**
   * Second pass: removes the helper nodes and instead ties the constraint nodes of every input
   * edge together by the layer gap the first pass produced, given as a minimum length.
   */
  private void addLayerEdges(Graph iGraph, Embedding layerMap) {
    for (NodeCursor nq = dummyNodes.cursor(); nq.valid(); nq.next()) {
      Node dummy = nq.node();
      graph.removeNode(dummy);
    }

    EdgeSet uncombinables = new EdgeSet();
    for (EdgeCursor ecEdges = iGraph.edges(); ecEdges.valid(); ecEdges.next()) {
      Edge e = ecEdges.edge();
      Node eSrc = e.source();
      int eSrcLayer = layerMap.getInt(eSrc);
      Node eTgt = e.target();
      int eTgtLayer = layerMap.getInt(eTgt);

      // Note the swap: src holds the target's constraint node and tgt holds the source's.
      Node src = (Node) representatives.get(eTgt);
      Node tgt = (Node) representatives.get(eSrc);

      // Edges whose ends share a layer but not a constraint node wait until the node order is
      // known; edges inside one constraint node add nothing.
      if (eSrcLayer == eTgtLayer && src != tgt) {
        uncombinables.add(e);
      } else
      if (src != tgt) {
        // Source in layer 2 and target in layer 5 give an edge from the source's node to the
        // target's node with minimum length 3. The else branch only sees a source layer greater
        // than the target layer, so both branches point from the lower layer number to the higher
        // one.
        if (eSrcLayer < eTgtLayer) {
          Edge newEdge = graph.createEdge(tgt, src);
          edgeMinLengths.setInt(newEdge, eTgtLayer - eSrcLayer);
          edgeWeights.setInt(newEdge, 1);
        } else {
          Edge newEdge = graph.createEdge(src, tgt);
          edgeMinLengths.setInt(newEdge, eSrcLayer - eTgtLayer);
          edgeWeights.setInt(newEdge, 1);
        }
      }
    }

    Embedding nodeOrder = graph.createNodeMap();
    NodeOrdering.assignOrder(NodeOrdering.nodeOrder(graph), nodeOrder);

    for (EdgeCursor ecUncombinables = uncombinables.cursor();
         ecUncombinables.valid(); ecUncombinables.next()) {
      Edge e = ecUncombinables.edge();
      Node eSrc = e.source();
      Node eTgt = e.target();
      Node src = (Node) representatives.get(eSrc);
      Node tgt = (Node) representatives.get(eTgt);

      // Here src and tgt are named correctly. Each such edge runs from the endpoint with the
      // smaller order value to the other, with length 1 and weight 100, so all of them agree with
      // one order.
      if (nodeOrder.getInt(src) <= nodeOrder.getInt(tgt)) {
        Edge newEdge = graph.createEdge(src, tgt);
        edgeMinLengths.setInt(newEdge, 1);
        edgeWeights.setInt(newEdge, 100);
      } else {
        Edge newEdge = graph.createEdge(tgt, src);
        edgeMinLengths.setInt(newEdge, 1);
        edgeWeights.setInt(newEdge, 100);
      }
    }
    graph.disposeNodeMap(nodeOrder);
  }

  private void prepareNothing() {
  }

  private void normalizeGraph() {
    ComponentSplitter.connectComponents(graph);
  }

  /**
   * Debug output: each node's layer at level 3, then at level 2 the reversed-edge count as an
   * integer percentage of the node count (3 edges and 12 nodes print 25), and the total and
   * average layer span of the reversed edges.
   */
  private void logReversedEdges(Graph iGraph, Embedding layerMap, EdgeSet reversedEdges) {
    for (NodeCursor nq = iGraph.nodes(); nq.valid(); nq.next()) {
      Node n = nq.node();
      Logger2.log(3, "Node: " + n + ": Layer " + layerMap.getInt(n));
    }

    Logger2.log(2,
                "Number of reversed edges: " + reversedEdges.size() + " <-> " +
                reversedEdges.size() * 100 / iGraph.nodeCount() + "%");

    int reprLength = 0;
    for (EdgeCursor ecReversed = reversedEdges.cursor(); ecReversed.valid(); ecReversed.next()) {
      Edge e = ecReversed.edge();
      reprLength += layerMap.getInt(e.target()) - layerMap.getInt(e.source());
    }
    Logger2.log(2,
                "Total length of reversed edges: " + reprLength + " Avg:  " +
                ( reprLength / (double) reversedEdges.size() ));
  }

  private void collectReversedEdges(Graph iGraph, Embedding layerMap, EdgeSet result) {
    result.addAll(ReversedEdgeFinder.find(iGraph, layerMap) );
  }

  /**
   * Adds a helper node for every input edge between distinct constraint nodes, handling
   * same-component edges first. spanBound grows by nodeCount + 10 on top of the one per distance
   * constraint already counted.
   */
  private void buildEdgeChains(Graph iGraph) {
    dummyNodes = new NodeList();
    spanBound += iGraph.nodeCount() + 10;
    for (EdgeCursor ecSameRanks = sameLayerEdges.cursor(); ecSameRanks.valid(); ecSameRanks.next()) {
      Edge e = ecSameRanks.edge();
      connectEdge((Node) representatives.get(e.source()), (Node) representatives.get(e.target()), e,
                  false);

    }
    for (EdgeCursor ecCrossRanks = crossLayerEdges.cursor(); ecCrossRanks.valid(); ecCrossRanks.next()) {
      Edge e = ecCrossRanks.edge();
      connectEdge((Node) representatives.get(e.source()), (Node) representatives.get(e.target()), e,
                  true);

    }
  }

  /**
   * different selects the core layerer's layers for cross edges and the node order for same edges.
   * Both end nodes are then passed to insertDummyNode with the lower-indexed end first.
   */
  private void connectEdge(Node src, Node tgt, Edge actual, boolean different) {

    // layer indices of both end nodes, taken from the matching index map.
    int indexSrc;
    int indexTgt;
    if (different) {
      indexSrc = topLayerIndex.getInt(src);
      indexTgt = topLayerIndex.getInt(tgt);
    } else {
      indexSrc = bottomLayerIndex.getInt(src);
      indexTgt = bottomLayerIndex.getInt(tgt);
    }

    // If src and tgt are already joined, the edge keeps the larger of its weight and this input
    // edge's cost (1 without an edge weight provider); for example, 1 and 4 give 4.
    Edge oldEdge = src.getEdge(tgt);

    // is there already an edge? then make it heavier.
    if (oldEdge != null) {
      int actualWeight = (edgeWeightMap == null) ? 1 : edgeWeightMap.getCost(actual);
      int newWeight = Math.max(actualWeight, edgeWeights.getInt(oldEdge));
      edgeWeights.setInt(oldEdge, newWeight);
      return;
    }

    // is it even a loop ? then skip it.
    if (src == tgt)
      return;


    // Indices 3 and 1 swap the ends, and equal indices make both helper edges heavy with length 0.
    if (indexSrc < indexTgt) {
      insertDummyNode(src, tgt, actual, false, false);
    } else if (indexSrc == indexTgt) {
      insertDummyNode(src, tgt, actual, true, true);
    } else {
      insertDummyNode(tgt, src, actual, false, true);
    }
  }

  /**
   * Records each helper node in dummyNodes. The edge to tgt has weight spanBound and length 0 when
   * sameRank is set, and otherwise the input edge's cost and length 1.
   */
  private void insertDummyNode(Node src, Node tgt, Edge actual, boolean sameRank, boolean reversed) {
    Node dummy = graph.createNode();
    dummyNodes.add(dummy);
    Edge bufferEdge = graph.createEdge(dummy, src);
    // the edge to src gets length 0 and the maximal weight spanBound.

    int actualWeight = (edgeWeightMap == null) ? 1 : edgeWeightMap.getCost(actual);
    edgeWeights.setInt(bufferEdge, spanBound);
    edgeMinLengths.setInt(bufferEdge, 0);

    bufferEdge = graph.createEdge(dummy, tgt);
    edgeWeights.setInt(bufferEdge, sameRank ? spanBound : actualWeight);
    edgeMinLengths.setInt(bufferEdge, sameRank ? 0 : 1);
  }

  /**
   * Computes both index maps used by connectEdge and sorts the input edges into cross and same
   * edges, leaving the constraint graph with only its own edges afterwards.
   */
  private void runLayering(BaseGraph iGraph) {
    topLayerIndex = graph.createNodeMap();
    bottomLayerIndex = graph.createNodeMap();

    crossLayerEdges = new EdgeSet();
    sameLayerEdges = new EdgeSet();

    Embedding component = graph.createNodeMap();

    EdgeSet reversedEdges = new EdgeSet();

    EdgeSet removedEdges = new EdgeSet();

    PathAugmenter pathAugmenter = new PathAugmenter(graph);

    if (topNode != null)
      pathAugmenter.addNode(topNode);
    if (bottomNode != null)
      pathAugmenter.addNode(bottomNode);

    int componentCount = ComponentSplitter.assignComponents(graph, component);

    for (EdgeCursor ecConstraint = iGraph.edges(); ecConstraint.valid(); ecConstraint.next()) {
      Edge constraint = ecConstraint.edge();
      Node src = (Node) representatives.get(constraint.source());
      Node tgt = (Node) representatives.get(constraint.target());
      if (src == tgt)
        continue;
      // shown is false when an endpoint's constraint node is not in the constraint graph.
      boolean shown = graph.contains(src) && graph.contains(tgt);
      // an edge of the hidden top or bottom node crosses layers, but the core layerer gets no edge
      if (!shown || component.getInt(src) != component.getInt(tgt)) {
        if (shown)
          removedEdges.add(graph.createEdge(src, tgt));
        crossLayerEdges.add(constraint);
      } else {
        sameLayerEdges.add(constraint);
      }
    }

    removedEdges.addAll( ComponentSplitter.connectComponents(graph) );

    // The core layerer works on constraint nodes only, so topLayerIndex has no entries for input
    // nodes.
    int layerCount = coreLayerer.assignLayers(graph, topLayerIndex, reversedEdges);

    // restore the edges the core layerer reported as reversed.
    for (EdgeCursor ecReversed = reversedEdges.cursor(); ecReversed.valid(); ecReversed.next()) {
      // Undoes the core layerer's reversals, so later steps see the constraint directions again.
      graph.reverseEdge(ecReversed.edge());
    }

    // remove the edges that were added to make the graph connected.
    for (EdgeCursor ecAdded = removedEdges.cursor(); ecAdded.valid(); ecAdded.next()) {
      // Drops the temporary cross edges and the component-joining edges, so only constraint edges
      // stay for the later steps.
      graph.removeEdge(ecAdded.edge());
    }

    pathAugmenter.augment();
    // -1 and layerCount + 1 make top and bottom compare lower and higher than any node whose layer
    // lies in 0..layerCount.
    if (topNode != null)
      topLayerIndex.setInt(topNode, -1);
    if (bottomNode != null)
      topLayerIndex.setInt(bottomNode, layerCount + 1);

    OrderTracker orderTracker = new OrderTracker(graph, component);

    for (int i = 0; i < componentCount; i++) {
      orderTracker.add(new Integer(i));
      // Assigns the same whole-graph order to bottomLayerIndex once per component, while each
      // component number is queued for the OrderTracker before run.
      NodeOrdering.assignOrder(NodeOrdering.nodeOrder(graph), bottomLayerIndex);
    }
    orderTracker.run();

    graph.disposeNodeMap(component);
  }

  /**
   * Helper nodes have no chain and set nothing. A constraint node at value 4 standing for input
   * nodes x and y puts both at 4 before normalization.
   */
  private int computeFinalLayers(Graph iGraph, Embedding layerMap) {

    Embedding tmpLayerMap = graph.createNodeMap();
    Embedding result = iGraph.createNodeMap();
    CoordinateAssigner.assign(graph, tmpLayerMap, edgeWeights, edgeMinLengths);

    for (NodeCursor nq = graph.nodes(); nq.valid(); nq.next()) {
      Node sourceNode = nq.node();
      int currentLayer = tmpLayerMap.getInt(sourceNode);
      NodeList chain = (NodeList) dummyChains.get(sourceNode);
      if (chain != null) {
        NodeCursor chainNodeQueue = chain.cursor();
        while (chainNodeQueue.valid()) {
          result.setInt(chainNodeQueue.node(), currentLayer);
          chainNodeQueue.next();
        }
      }
    }

    // LayerNormalizer turns the raw values into layerMap and returns the layer count.
    int layerCount = new LayerNormalizer().normalize(iGraph, result, layerMap);

    iGraph.disposeNodeMap(result);
    graph.disposeNodeMap(tmpLayerMap);

    return layerCount;
  }

  private void finishNothing() {
  }

  /**
   * Fails before any layering when the merged constraint graph has a directed cycle, for example a
   * above b together with b above a.
   */
  protected void checkNoCycles() {
    if (!CycleDetector.isAcyclic(graph)) {
      throw new IllegalArgumentException("Circular constraints detected");
    }
  }

  /**
   * Builds the constraint graph from the per-node ConstraintEntry lists, joins every node to the
   * top and bottom groups, and then merges same-layer and group members into single nodes.
   */
  private void collectConstraints(Graph iGraph) {

    EdgeMap verticalCollection = graph.createEdgeMap();
    edgeWeights = graph.createEdgeMap();
    edgeMinLengths = graph.createEdgeMap();
    EdgeSet reduceNodes = new EdgeSet();

    // for normalization: Top and bottom nodes
    Embedding hasBottomEdge = graph.createNodeMap();
    Embedding hasTopEdge = graph.createNodeMap();
    Embedding isolated = graph.createNodeMap();

    topNode = null;
    bottomNode = null;

    for (NodeCursor nq = iGraph.nodes(); nq.valid(); nq.next()) {
      Node ownRepresentative, otherRepresentative;
      Node iGraphNode = nq.node();
      ItemList rawConstraints = (ItemList) relativeConstraintMap.get(iGraphNode);
      ownRepresentative = getOrCreateRepresentative(iGraphNode);
      if (rawConstraints != null) {
        noConstraints = false;
        for (ItemIterator constraintQueue = rawConstraints.iterator(); constraintQueue.valid(); constraintQueue.next()) {
          Object rawConstraint = constraintQueue.current();
          if (rawConstraint instanceof ConstraintEntry) {
            ConstraintEntry constraint = (ConstraintEntry) rawConstraint;
            Node otherNode = null;
            otherNode = constraint.getTarget();
            if (otherNode != null) {
              // Under a WrappingGraphMapper the stored target is a key that is looked up; a node
              // outside any graph yields a null representative, and the constraint is dropped.
              if (iGraph instanceof WrappingGraphMapper) {
                otherNode = ((WrappingGraphMapper) iGraph).getNodeByKey((Object) otherNode);
                if (otherNode.getGraph() == null)
                  otherNode = null;
              }
              otherRepresentative = getOrCreateRepresentative(otherNode);
            } else {
              otherRepresentative = null;
            }

            switch (constraint.getKind()) {
              case ConstraintEntry.KIND_TOP:
                if (ownRepresentative != null) {
                  if (topNode == null)
                    topNode = ownRepresentative;
                  else {
                    // Later top nodes get an edge to the first one, marked for merging, so the
                    // whole top group ends up as one constraint node.
                    Edge e = graph.createEdge(ownRepresentative, topNode);
                    reduceNodes.add(e);
                    verticalCollection.setBool(e, true);
                  }
                  hasTopEdge.setBool(ownRepresentative, true);
                }
                break;
              case ConstraintEntry.KIND_BOTTOM:
                if (ownRepresentative != null) {
                  if (bottomNode == null)
                    bottomNode = ownRepresentative;
                  else {
                    Edge e = graph.createEdge(ownRepresentative, bottomNode);
                    reduceNodes.add(e);
                    verticalCollection.setBool(e, true);
                  }
                  hasBottomEdge.setBool(ownRepresentative, true);
                }
                break;
              case ConstraintEntry.KIND_SAME:
                if (ownRepresentative != null && otherRepresentative != null) {
                  // Merged later: the target of this edge, the other node's constraint node, is
                  // absorbed into the source.
                  Edge e = graph.createEdge(ownRepresentative, otherRepresentative);
                  reduceNodes.add(e);
                  verticalCollection.setBool(e, true);
                }
                break;
              case ConstraintEntry.KIND_BELOW: {

                if (ownRepresentative != null && otherRepresentative != null) {
                  int constraintDist = constraint.getDistance();
                  // addBelowConstraint(a, b) stores the entry on b, so this edge runs from b's
                  // node to a's node with weight 0.
                  Edge e = graph.createEdge(ownRepresentative, otherRepresentative);
                  edgeMinLengths.setInt(e, constraintDist);
                  edgeWeights.setInt(e, 0);
                  spanBound += 1;
                }
              }
              break;
              case ConstraintEntry.KIND_ABOVE: {
                if (ownRepresentative != null && otherRepresentative != null) {
                  int constraintDist = constraint.getDistance();
                  // addAboveConstraint(a, b) ends up here as an edge from a's node to b's node
                  // with minimum length 1.
                  Edge e = graph.createEdge(otherRepresentative, ownRepresentative);
                  edgeMinLengths.setInt(e, constraintDist);
                  edgeWeights.setInt(e, 0);
                  spanBound += 1;
                }
              }
              break;
            }
          }
        }
      }
    }

    // Every node outside the top group gets a zero-weight edge of length 1 from topNode; the next
    // block mirrors this toward bottomNode.
    if (topNode != null) {
      NodeCursor nqAllNodes = graph.nodes();
      while (nqAllNodes.valid()) {
        Node nAll = nqAllNodes.node();
        if (hasTopEdge.getBool(nAll) == false && isolated.getBool(nAll) == false) {
          Edge e = graph.createEdge(topNode, nAll);
          edgeMinLengths.setInt(e, 1);
          edgeWeights.setInt(e, 0);
        }
        nqAllNodes.next();
      }
    }
    if (bottomNode != null) {
      NodeCursor nqAllNodes = graph.nodes();
      while (nqAllNodes.valid()) {
        Node nAll = nqAllNodes.node();
        if (hasBottomEdge.getBool(nAll) == false && isolated.getBool(nAll) == false) {
          Edge e = graph.createEdge(nAll, bottomNode);
          edgeMinLengths.setInt(e, 1);
          edgeWeights.setInt(e, 0);
        }
        nqAllNodes.next();
      }
    }

    // merge the target of every collected edge into its source.
    for (EdgeCursor edgesQueue = reduceNodes.cursor(); edgesQueue.valid(); edgesQueue.next()) {
      Edge currentEdge = edgesQueue.edge();
      Node src = currentEdge.source();
      Node tgt = currentEdge.target();

      // Edges still waiting in reduceNodes follow earlier merges through reconnectEdge, so chained
      // same-layer constraints collapse transitively; an edge that has become a loop is just
      // removed.
      graph.removeEdge(currentEdge);
      if (src != tgt || verticalCollection.getBool(currentEdge) == false) {
        EdgeSet neighborEdges;
        // Copied first because reconnecting edges changes tgt's edge lists during the loop.
        neighborEdges = new EdgeSet(tgt.inEdges());
        for (EdgeCursor ecNeighbours = neighborEdges.cursor(); ecNeighbours.valid(); ecNeighbours.next()) {
          Edge currentNeighbourEdge = ecNeighbours.edge();
          graph.reconnectEdge(currentNeighbourEdge, currentNeighbourEdge.source(), src);
        }
        neighborEdges = new EdgeSet(tgt.outEdges());
        for (EdgeCursor ecNeighbours = neighborEdges.cursor(); ecNeighbours.valid(); ecNeighbours.next()) {
          Edge currentNeighbourEdge = ecNeighbours.edge();
          graph.reconnectEdge(currentNeighbourEdge, src, currentNeighbourEdge.target());
        }

        // nl2 belongs to the survivor: every input node of tgt moves into it and is remapped to
        // src, so later lookups land on the survivor.
        NodeList nl = (NodeList) dummyChains.get(tgt);
        NodeList nl2 = (NodeList) dummyChains.get(src);
        if (nl != null) {
          for (NodeCursor nqNodeList = nl.cursor(); nqNodeList.valid(); nqNodeList.next()) {
            Node currentNode = nqNodeList.node();
            nl2.add(currentNode);
            representatives.set(currentNode, src);
          }
        }
        // Keeps topNode and bottomNode pointing at a node that still exists.
        if (tgt == bottomNode)
          bottomNode = src;
        if (tgt == topNode)
          topNode = src;
        graph.removeNode(tgt);
      }
    }
    graph.disposeEdgeMap(verticalCollection);
    graph.disposeNodeMap(hasBottomEdge);
    graph.disposeNodeMap(isolated);
    graph.disposeNodeMap(hasTopEdge);

  }

  /**
   * Null stays null. A new constraint node starts with a chain holding just nodeA, and repeated
   * calls return the same node.
   */
  private Node getOrCreateRepresentative(Node nodeA) {
    if (nodeA == null)
      return null;
    Node nodeB = (Node) representatives.get(nodeA);
    if (nodeB == null) {
      nodeB = graph.createNode();
      representatives.set(nodeA, nodeB);
      NodeList nl = new NodeList();
      nl.add(nodeA);
      dummyChains.set(nodeB, nl);
    }
    return nodeB;
  }

  /**
   * One stored constraint: its kind, the other node (null for top and bottom), and the minimum
   * distance read by above and below.
   */
  private static class ConstraintEntry {
    private byte kind;
    private Node target;
    private int distance;
    private static final byte KIND_SAME = 0;
    private static final byte KIND_BELOW = -1;
    private static final byte KIND_ABOVE = 1;
    private static final byte KIND_TOP = 2;
    private static final byte KIND_BOTTOM = -2;

    public byte getKind() {
      return kind;
    }

    public ConstraintEntry(byte kind, Node target, int distance) {
      this.target = target;
      this.distance = distance;
      this.kind = kind;
    }

    public Node getTarget() {
      return target;
    }

    public int getDistance() {
      return distance;
    }
  }



  /**
   * The builder stores entries on graph under the key that assignLayers reads; release removes
   * that provider and its map.
   */
  static public ConstraintBuilder createConstraintBuilder(BaseGraph graph) {
    return new GraphConstraintBuilder(graph);
  }

  static private class GraphConstraintBuilder implements ConstraintBuilder {
    private BaseGraph graph;
    private Embedding constraintMap;

    public GraphConstraintBuilder(BaseGraph graph) {
      this.graph = graph;
      constraintMap = graph.createNodeMap();
      graph.setDataProvider(ConstraintLayerer.relativeConstraintKey,
                            constraintMap);
    }

    public void release() {
      graph.removeDataProvider(ConstraintLayerer.relativeConstraintKey);
      graph.disposeNodeMap(constraintMap);
    }

    /**
     * Stored on b with a as the target, so assignLayers makes an edge from a's constraint node to
     * b's with minimum length 1.
     */
    public void addAboveConstraint(Node a, Node b) {
      addConstraintEntry(b, new ConstraintEntry(ConstraintEntry.KIND_ABOVE, a, 1));
    }

    public void addAboveWithDistance(Node a, Node b, int distance) {
      addConstraintEntry(b, new ConstraintEntry(ConstraintEntry.KIND_ABOVE, a, distance));
    }

    public void addBelowConstraint(Node a, Node b) {
      addConstraintEntry(b, new ConstraintEntry(ConstraintEntry.KIND_BELOW, a, 1));
    }

    /**
     * Stored on b, so b's node gets an edge to a's node with the given minimum length.
     */
    public void addBelowWithDistance(Node a, Node b, int distance) {
      addConstraintEntry(b, new ConstraintEntry(ConstraintEntry.KIND_BELOW, a, distance));
    }

    /**
     * Stored on b, so collectConstraints merges a's constraint node into b's.
     */
    public void addSameLayer(Node a, Node b) {
      addConstraintEntry(b, new ConstraintEntry(ConstraintEntry.KIND_SAME, a, 0));
    }

    /**
     * Several nodes marked top are merged into one group; setBottom works the same way for the
     * last group.
     */
    public void setTop(Node a) {
      addConstraintEntry(a, new ConstraintEntry(ConstraintEntry.KIND_TOP, null, 0));
    }

    public void setBottom(Node a) {
      addConstraintEntry(a, new ConstraintEntry(ConstraintEntry.KIND_BOTTOM, null, 0));
    }

    /**
     * Creates the node's list on first use, and later entries append to it.
     */
    private void addConstraintEntry(Node node, Object constraint) {
      ItemList nl = (ItemList) constraintMap.get(node);
      if (nl == null) {
        nl = new ItemList();
        constraintMap.set(node, nl);
      }
      nl.add(constraint);
    }
  }

  /**
   * Write side of the layering constraints; the builder shown here keeps them on the graph until
   * release.
   */
  static public interface ConstraintBuilder {
    public void release();

    public void addAboveConstraint(Node a, Node b);

    public void addAboveWithDistance(Node a, Node b, int distance);

    public void addBelowConstraint(Node a, Node b);

    public void addBelowWithDistance(Node a, Node b, int distance);

    public void addSameLayer(Node a, Node b);

    public void setTop(Node a);

    public void setBottom(Node a);
  }

}
