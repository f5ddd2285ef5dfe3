package app.layering;

import graph.base.ArcCosts;
import graph.base.BaseGraph;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.ItemIterator;
import graph.base.ItemList;
import graph.base.ListCell;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import graph.centrality.CoordinateAssigner;
import graph.centrality.TopologicalOrder;
import layout.geom.Point;
import layout.edge.Graph;
import graph.layout.hierarchic.LabelKeys;
import graph.layout.hierarchic.LayeredAlgorithm;
import graph.layout.hierarchic.LayoutKeys;
import graph.util.ArrayFactory;
import app.util.SeededRandom;
import graph.util.Stopwatch;

import java.util.Arrays;
import java.util.Comparator;

public class LayeredLayouter implements LayeredAlgorithm, LabelKeys {

	class NodePair {
		Node source, target;

		NodePair(Node source, Node target) {
			this.source = source;
			this.target = target;
		}
	}

	class GraphSize {
		private int nodeCount;
		private int edgeCount;

		GraphSize(BaseGraph graph) {
			nodeCount = graph.nodeCount();
			edgeCount = graph.edgeCount();
		}

		@Override
		public String toString() {
			return nodeCount + " nodes, " + edgeCount + " edges";
		}
	}

	/**
	 * Maximum number of additional sweep rounds without improvement
	 * when iterate mode is enabled.
	 * @see #setIterate(boolean)
	 */
	private int maxIterations = 5;
	/**
	 * Maximum number of sweeps without improvement within one sweep round.
	 */
	private int passLimit = 5;
	/** Best crossing count found in the last call to layer() */
	private int crossingCount;
	/** Temp array to avoid repeated allocation in nodePriority */
	private int[] positionBuffer;
	/** Graph to layout */
	private Graph graph;
	/** Layer entry of each node */
	private Embedding nodeMap;
	/** Compares layer entries by priority */
	private Comparator priorityComparator;
	/** Compares layer entries by their position in the layer */
	private Comparator indexComparator;
	/** Compares edges by the position of their source nodes */
	private Comparator forwardComparator;
	/** Compares edges by the position of their target nodes */
	private Comparator backwardComparator;
	/** 0 = barycenter, 1 = median */
	private byte heuristicMode = 1;
	/** Entries of each layer */
	private LayerList[] layers;
	/**
	 * Iterate mode enabled or not?
	 * Iterate mode = more runtime, less crossings, because further
	 * sweep rounds are started from new initial orders.
	 */
	private boolean iterate = false;
	/** Binary tree for counting crossings between two layers */
	private int[] accumulatorTree;
	/** Adjacent node pairs of the current sweep */
	private ItemList crossingPairs = new ItemList();
	/** Adjacent node pairs of the best sweep */
	private ItemList savedPairs = new ItemList();
	/** Edge marks of the current sweep, set in countCrossings */
	private boolean[] marks;
	/** Edge marks of the best sweep */
	private boolean[] savedMarks;
	/** Coordinate assignment mode to use */
	private byte placementMode;
	/** Random key of each node */
	private int[] randomKeys;
	/** One random value for each layer index */
	private int[] randomValues;
	/** Source to generate random values from */
	private SeededRandom random;
	/** Creates segment elements, can be overwritten */
	private ElementFactory segmentFactory = new DefaultElementFactory();
	/** Whether nodes carry a fixed layer index */
	private boolean fixedLayering = false;
	/** Layer index for each node */
	private ArcCosts layerIndex = null;
	/** Positions recorded per layer index during a sweep */
	private double[] layerPositions = null;
	private boolean positionAware = false;
	private boolean keepPositions = false;
	/** Number of layer indices */
	private int maxLayerCount;
	/** Marks edges whose other end fixes the priority of a node */
	private ArcCosts fixedEdges;

	private int maxOffset = 0;

	private Embedding nodeOffset;

	private double[] groupCenters;

	public void setNodeBounds(NodeColors nodeBounds) {
		this.nodeBounds = nodeBounds;
	}

	public ElementFactory getSegmentFactory() {
		return segmentFactory;
	}

	public void setSegmentFactory(ElementFactory factory) {
		this.segmentFactory = factory;
	}

	public String getOutputSummary() {
		return outputSummary.toString();
	}

	public String getInputSummary() {
		return inputSummary.toString();
	}

	public int getPassCount() {
		return passCount;
	}

	public double[] getGroupCenters() {
		return groupCenters;
	}

	/**
	 * Rebalance mode causes post-opt on node order after the
	 * barycentric or median computations.
	 * 
	 * @see #setRebalance(boolean)
	 */
	private boolean rebalance = false;

	private byte anchorMode = 1;

	/**
	 * Region of each node, may be <code>null</code>.
	 * 
	 * @see #setNodeBounds(NodeColors)
	 */
	private NodeColors nodeBounds;
	private ArcCosts isLongEdge;
	/**
	 * The work graph used for coordinate assignment. Each of its nodes
	 * corresponds to a node entry of the main graph.
	 * 
	 * @see #nodeMap
	 */
	private BaseGraph workGraph;

	/**
	 * Horizontal gap between nodes.
	 */
	private double nodeSpacing = 20d;

	/**
	 * Vertical gap between layers.
	 */
	private double layerGap = 40d;
	private double edgeSpacing = 5d;

	private ArcCosts edgeLabels;

	private Object extraMetric;

	/** Edge lengths in workGraph for coordinate assignment */
	private EdgeMap lengths;
	/** Edge weights in workGraph for coordinate assignment */
	private EdgeMap weights;
	/** Original nodes of each work graph node */
	private Embedding pathsByNode;

	/** True until the first initial order has been computed */
	private boolean firstPass;

	public void setPlacementMode(byte placementMode) {
		this.placementMode = placementMode;
	}

	public void setExtraMetric(Object metric) {
		this.extraMetric = metric;
	}

	@Override
	public void setEdgeLabels(Embedding edgeLabels) {
		this.edgeLabels = edgeLabels;
	}

	@Override
	public void setNodeSpacing(double nodeSpacing) {
		this.nodeSpacing = nodeSpacing;
	}

	public int getPassLimit() {
		return passLimit;
	}

	public void setPassLimit(int h) {
		this.passLimit = h;
	}

	public int getMaxIterations() {
		return maxIterations;
	}

	public void setMaxIterations(int maxIterations) {
		this.maxIterations = maxIterations;
	}

	@Override
	public void setEdgeSpacing(double spacing) {
		this.edgeSpacing = spacing;
	}

	@Override
	public void setLabelGap(double labelSpacing) {
	}

	/**
	 * Sets the gap between two adjacent layers.
	 */
	@Override
	public void setLayerGap(double v) {
		layerGap = v;
	}

	public double getLayerGap() {
		return layerGap;
	}

	/**
	 * Rebalance mode enabled or not?
	 * 
	 * @see #rebalance
	 */
	public boolean isRebalance() {
		return rebalance;
	}

	/**
	 * Sets if rebalance mode enabled or not.
	 * 
	 * @see #rebalance
	 */
	public void setRebalance(boolean rebalance) {
		this.rebalance = rebalance;
	}

	/**
	 * Sets the heuristics: 0 = barycenter, 1 = median.
	 */
	public void setHeuristicMode(byte mode) {
		heuristicMode = mode;
	}

	public byte getHeuristicMode() {
		return heuristicMode;
	}

	public void setAnchorMode(byte mode) {
		anchorMode = mode;
	}

	public byte getAnchorMode() {
		return anchorMode;
	}

	/**
	 * Iterate mode enabled or not?
	 * 
	 * @return True if and only if iterate mode enabled
	 * @see #setIterate(boolean)
	 */
	public boolean isIterate() {
		return iterate;
	}

	/**
	 * Sets if iterate mode enabled or not.
	 * The actual number of sweeps depends on
	 * <code>maxIterations</code>, {@link #setPassLimit(int)} and 
	 * natural termination if no further crossing reduction possible.
	 */
	public void setIterate(boolean iterate) {
		this.iterate = iterate;
	}

	public boolean isFixedLayering() {
		return fixedLayering;
	}

	public void setFixedLayering(boolean fixedLayering) {
		this.fixedLayering = fixedLayering;
	}

	public boolean isPositionAware() {
		return positionAware;
	}

	public void setPositionAware(boolean positionAware) {
		this.positionAware = positionAware;
	}

	public boolean isKeepPositions() {
		return keepPositions;
	}

	public void setKeepPositions(boolean keepPositions) {
		this.keepPositions = keepPositions;
	}

	/**
	 * Returns the crossing count as reported by countCrossings
	 * for the best sweep.
	 * 
	 * @return Crossing count as reported by countCrossings
	 */
	public int getCrossingCount() {
		return crossingCount;
	}

	/** Runtime of the last call to layer() */
	long elapsedTime = 0;
	GraphSize inputSummary, outputSummary;
	int passCount = 0;

	/**
	 * Returns the runtime of the last call to layer().
	 */
	public long getElapsedTime() {
		return elapsedTime;
	}

	/**
	 * Main function of this class. Computes a node order for
	 * each layer.
	 * 
	 * @param graph The input graph
	 * @param nodeLayers Layer index of each node
	 * @param layerCount Number of layers
	 * @return Node list for each layer
	 */
	@Override
	public NodeList[] layer(Graph graph, Embedding nodeLayers, int layerCount) {
		Stopwatch stopwatch = new Stopwatch();

		passCount = 0;
		firstPass = true;

		this.graph = graph;
		inputSummary = new GraphSize(graph);

		nodeMap = ArrayFactory.wrap(new Object[graph.nodeCount()]);
		layers = new LayerList[layerCount];

		initStructures();

		if (positionAware)
			sweepUp(nodeLayers);
		else
			sweepDown(nodeLayers);

		int currentRes = sweep(Integer.MAX_VALUE);

		// iterate mode enabled? then start again from new orders until no improvement
		if (currentRes > 0 && iterate) {
			int noChange = 0;
			while (noChange < maxIterations && currentRes > 0) {
				if (positionAware)
					sweepUp(nodeLayers);
				else
					sweepDown(nodeLayers);
				int tmpRes = sweep(currentRes);
				if (tmpRes < currentRes) {
					currentRes = tmpRes;
					continue;
				}
				noChange++;
			}
		}

		// apply best found layer contents
		applyOrder();
		crossingCount = currentRes;
		// sort the edges by the final positions
		graph.sortEdges(forwardComparator, backwardComparator);
		// report all layers to caller
		NodeList[] newLayers = new NodeList[layerCount];
		for (int i = 0; i < layers.length; i++) {
			newLayers[i] = new NodeList();
			for (ListCell cell = layers[i].firstCell(); cell != null; cell = cell.next()) {
				LayerEntry entry = (LayerEntry) cell.value();
				newLayers[i].add(entry.getNode());
			}
		}

		elapsedTime = stopwatch.elapsed();
		return newLayers;
	}

	/** Finishes computation: applies best node order */
	private void applyOrder() {
		for (int i = 0; i < layers.length; i++) {
			// restoreOrder gives each entry its saved position, and the sort by position rebuilds
			// the list in that order.
			layers[i].reset();
			layers[i].restoreOrder();
			layers[i].sort(indexComparator);
		}
		// simply apply saved marks
		for (int i = 0; i < marks.length; i++)
			marks[i] = savedMarks[i];
	}

	private void saveBestOrder() {
		for (int i = 0; i < layers.length; i++)
			// backup order of each layer
			layers[i].saveOrder();
		// copy current pairs to backup
		savedPairs.clear();
		for (ListCell cell = crossingPairs.firstCell(); cell != null; cell = cell.next())
			savedPairs.add(cell.value());
		for (int i = 0; i < marks.length; i++)
			savedMarks[i] = marks[i];
	}

	/**
	 * Performs alternating sweeps until <code>passLimit</code> sweeps
	 * brought no improvement, and saves the best order.
	 */
	private int sweep(int initCount) {
		int currentSum = initCount;
		boolean direction = true;
		int noChangeN = 0;

		// Stops at zero crossings or after passLimit sweeps without improvement; only improving
		// sweeps are saved.
		while (currentSum > 0 && noChangeN < passLimit) {
			passCount++;

			crossingPairs.clear();
			for (int i = 0; i < marks.length; i++) {
				marks[i] = false;
			}

			int tmpSum = sweepLayers(direction);
			if (tmpSum < currentSum) {
				currentSum = tmpSum;
				saveBestOrder();
			} else
				noChangeN++;
			// Sweeps alternate between downward and upward.
			direction = !direction;
		}

		return currentSum;
	}

	private void initRandomValues() {
		randomValues = new int[maxLayerCount];
		for (int i = 0; i < maxLayerCount; i++)
			randomValues[i] = random.nextInt();
	}

	/** Creates and initializes all intermediate structures */
	private void initStructures() {
		// initialize and create data stores
		workGraph = new BaseGraph();
		positionBuffer = new int[graph.nodeCount()];
		// Tree space per accumulator call is 2*res-1, below 8 entries per graph node for any layer
		// size up to the node count.
		accumulatorTree = new int[graph.nodeCount() * 8];

		random = new SeededRandom();
		randomKeys = new int[graph.nodeCount()];
		if (fixedLayering) {
			fixedEdges = graph.getData(LayoutKeys.FIXED_EDGES);
			layerIndex = graph.getData(LayoutKeys.LAYER_INDEX);
			maxLayerCount = 0;
			for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next()) {
				final int index = layerIndex.getInt(cursor.node());
				if (index > maxLayerCount)
					maxLayerCount = index;
			}
			// Layer indices run 0 to the largest found, so the count is that value plus one.
			maxLayerCount++;
		}

		marks = new boolean[graph.edgeCount()];
		savedMarks = new boolean[graph.edgeCount()];

		// create comparators
		// compare edges by layer entry of source node
		forwardComparator = new Comparator() {
			public int compare(Object o1, Object o2) {
				Edge edge1 = (Edge) o1, edge2 = (Edge) o2;
				LayerEntry entry1 =
					(LayerEntry) nodeMap.get(edge1.source());
				LayerEntry entry2 =
					(LayerEntry) nodeMap.get(edge2.source());
				// Returns only the sign, so the comparator result is -1, 0 or 1.
				int diff = entry1.getLane() - entry2.getLane();
				if (diff > 0)
					return 1;
				else if (diff < 0)
					return -1;
				return 0;
			}
		};
		// same for target nodes
		backwardComparator = new Comparator() {
			public int compare(Object o1, Object o2) {
				Edge edge1 = (Edge) o1, edge2 = (Edge) o2;
				LayerEntry entry1 =
					(LayerEntry) nodeMap.get(edge1.target());
				LayerEntry entry2 =
					(LayerEntry) nodeMap.get(edge2.target());
				int diff = entry1.getLane() - entry2.getLane();
				if (diff > 0)
					return 1;
				else if (diff < 0)
					return -1;
				return 0;
			}
		};
		// region first, then priority
		priorityComparator = new Comparator() {
			public int compare(Object o1, Object o2) {
				LayerEntry entry1 = (LayerEntry) o1, entry2 = (LayerEntry) o2;
				if (nodeBounds != null) {
					LayerRegion interval1 =
						(entry1.isSegment() ? null : nodeBounds.getRegion(entry1.getNode()));
					// Within regions entries are ordered first by region centre; segments and
					// nodes without a region use their offset.
					int pos1 = (interval1 == null ? entry1.getOffset() : ((interval1.getX() + interval1.getRight()) / 2));
					LayerRegion interval2 =
						(entry2.isSegment() ? null : nodeBounds.getRegion(entry2.getNode()));
					int pos2 = (interval2 == null ? entry2.getOffset() : ((interval2.getX() + interval2.getRight()) / 2));
					if (pos1 > pos2)
						return 1;
					else if (pos1 < pos2)
						return -1;
				}
				double diff = entry1.getPriority() - entry2.getPriority();
				if (diff > 0)
					return 1;
				else if (diff < 0)
					return -1;
				else {
					// on equal priority segments go before nodes
					if (entry1.isSegment() && entry2.isNode())
						return -1;
					else if (entry1.isNode() && entry2.isSegment())
						return 1;
					return 0;
				}
			}
		};
		// compare by position
		indexComparator = new Comparator() {
			public int compare(Object o1, Object o2) {
				LayerEntry entry1 = (LayerEntry) o1, entry2 = (LayerEntry) o2;
				int diff = entry1.getLane() - entry2.getLane();
				if (diff > 0)
					return 1;
				else if (diff < 0)
					return -1;
				return 0;
			}
		};

		for (int i = 0; i < layers.length; i++)
			layers[i] = new LayerList();

		ArcCosts isBackEdge = graph.getData(LayoutKeys.LONG_EDGE);
		ArcCosts isExcluded = graph.getData(LayoutKeys.EXCLUDED);
		ArcCosts partnerOf = graph.getData(LayoutKeys.PARTNER);
		isLongEdge = graph.getData(LayoutKeys.LONG_EDGE_FLAG);
		pathsByNode = workGraph.createNodeMap();
		nodeOffset = workGraph.createNodeMap();
		for (NodeCursor v = graph.nodes(); v.ok(); v.next()) {
			Node actNode = v.node();
			if (isExcluded.getBool(actNode))
				// skip this one
				continue;

			// create the counterpart in the work graph
			Node newNode = workGraph.createNode();

			int offset;

			// A long-edge node and its partner share one work node and one element, so both ends
			// of the path move together; the entry for actNode is the path start.
			if (isBackEdge.getBool(actNode)) {
				Node[] pathEnds = new Node[2];
				pathEnds[0] = actNode;
				pathEnds[1] = (Node) partnerOf.get(actNode);

				// one segment element shared by both ends
				Element segmentLeft = segmentFactory.createElement();
				segmentLeft.setNode(newNode);
				// Segment offset comes from the regions next to the path ends when positions are
				// respected, otherwise 0.
				offset = (positionAware ? edgeCenterOffset(actNode, pathEnds[1]) : 0);
				segmentLeft.setOffset(offset);

				// link entries with new node
				if (fixedLayering) {
					nodeMap.set(actNode, new LayerEntry(actNode, segmentLeft, pathEnds[1], newNode, true, offset, layerIndex.getInt(actNode)));
				} else {
					nodeMap.set(actNode, new LayerEntry(actNode, segmentLeft, pathEnds[1], newNode, true, offset, -1));
				}

				if (fixedLayering) {
					nodeMap.set(pathEnds[1], new LayerEntry(pathEnds[1], segmentLeft, actNode, newNode, false, offset, layerIndex.getInt(pathEnds[1])));
				} else {
					nodeMap.set(pathEnds[1], new LayerEntry(pathEnds[1], segmentLeft, actNode, newNode, false, offset, -1));
				}
				pathsByNode.set(newNode, pathEnds);
			} else {
				Node[] originalNode = new Node[1];
				originalNode[0] = actNode;

				// A node keeps the lane of its region; only dummy nodes need position-aware mode.
				offset = (positionAware || !isLongEdge.getBool(actNode) ? nodeOffset(actNode) : 0);

				if (fixedLayering) {
					nodeMap.set(actNode, new LayerEntry(actNode, newNode, offset, layerIndex.getInt(actNode)));
				} else {
					nodeMap.set(actNode, new LayerEntry(actNode, newNode, offset, -1));
				}
				pathsByNode.set(newNode, originalNode);
			}
			nodeOffset.setInt(newNode, offset);
			// maxOffset keeps the largest offset seen.
			if (offset > maxOffset) {
				maxOffset = offset;
			}
		}
	}

	private boolean hasNoBounds(Node actNode) {
		return actNode.degree() == 0 && nodeBounds != null && nodeBounds.getRegion(actNode) == null;
	}

	/** Get the top of node */
	private int getNodeTop(Node actNode) {
		return nodeBounds.getRegion(actNode).getX();
	}

	/**
	 * Offset of a path from the regions of the nodes next to its ends,
	 * depending on the anchor mode.
	 */
	private int edgeCenterOffset(Node node1, Node node2) {
		if (nodeBounds == null) {
			return 0;
		}
		// Each path end is expected to have a neighbour with a region; anchor mode 0 uses the top
		// end, 1 the bottom end, others the mean of both region centres.
		LayerRegion top = nodeBounds.getRegion(node1.neighbors().node());
		LayerRegion bottom = nodeBounds.getRegion(node2.neighbors().node());
		if (anchorMode == 0) {
			return (top.getX() + top.getRight()) / 2;
		} else if (anchorMode == 1) {
			return (bottom.getX() + bottom.getRight()) / 2;
		} else {
			return (top.getX() + top.getRight() + bottom.getX() + bottom.getRight()) / 4;
		}
	}

	/**
	 * Gets the offset of a node: the top of its region, or for
	 * long edge nodes a value derived from the regions of the edge's ends.
	 * 
	 * @param node Node
	 * @return Offset value for node
	 */
	private int nodeOffset(Node node) {
		// Isolated nodes without a region get offset 0.
		if (hasNoBounds(node)) {
			return 0;
		}

		if (nodeBounds == null) {
			return 0;
		}

		if (!isLongEdge.getBool(node)) {
			return getNodeTop(node);
		}

		// get related edge
		Edge relEdge = (Edge) edgeLabels.get(node);
		LayerRegion top = nodeBounds.getRegion(relEdge.source());
		LayerRegion bottom = nodeBounds.getRegion(relEdge.target());
		if (anchorMode == 0) {
			return (top.getX() + top.getRight()) / 2;
		} else if (anchorMode == 1) {
			return (bottom.getX() + bottom.getRight()) / 2;
		} else {
			return (top.getX() + top.getRight() + bottom.getX() + bottom.getRight()) / 4;
		}
	}

	private void shuffleOrder() {
		ArcCosts isBackEdge = graph.getData(LayoutKeys.LONG_EDGE);
		ArcCosts isExcluded = graph.getData(LayoutKeys.EXCLUDED);
		ArcCosts partnerOf = graph.getData(LayoutKeys.PARTNER);

		if (fixedLayering) {
			initRandomValues();
		}

		for (NodeCursor u = graph.nodes(); u.ok(); u.next()) {
			// make new random value for each node
			if (isExcluded.getBool(u.node()))
				// skip this one, since not assigned to any layer
				continue;
			// Both ends of a path get the same random key so the path sorts as one.
			int randomInt = random.nextInt();
			randomKeys[u.node().index()] = randomInt;
			if (isBackEdge.getBool(u.node()))
				// also set partner to same value
				randomKeys[((Node) partnerOf.get(u.node())).index()] =
					randomInt;
		}

		// compares edges by the random keys of their source nodes
		Comparator forward2 = new Comparator() {
			public int compare(Object o1, Object o2) {
				Edge edge1 = (Edge) o1, edge2 = (Edge) o2;
				// Subtraction of random ints can overflow and turn the sign, so this order is
				// random but not a consistent total order.
				int diff = randomKeys[edge1.source().index()] - randomKeys[edge2.source().index()];
				return diff;
			}
		};
		// same for target nodes
		Comparator backward2 = new Comparator() {
			public int compare(Object o1, Object o2) {
				Edge edge1 = (Edge) o1, edge2 = (Edge) o2;
				int diff = randomKeys[edge1.target().index()] - randomKeys[edge2.target().index()];
				return diff;
			}
		};
		graph.sortEdges(forward2, backward2);
	}

	/**
	 * Computes the initial order by traversing the graph from its sources.
	 */
	private void sweepDown(Embedding nodeLayers) {
		for (int i = 0; i < layers.length; i++)
			layers[i].clear();

		// try to generate a new order
		if (iterate && !firstPass)
			shuffleOrder();

		firstPass = false;

		// layer counts for current run
		int[] layerCounts = new int[layers.length];
		boolean[] isBeingProcessed = new boolean[graph.nodeCount()];
		NodeList starts = new NodeList();

		// find start nodes
		for (NodeCursor v = graph.nodes(); v.ok(); v.next()) {
			Node actStart = v.node();
			// Path ends never start a traversal; they are reached only through their path start.
			if (!((LayerEntry) nodeMap.get(actStart)).isPathEnd() &&
				actStart.inDegree() == 0) {
				isBeingProcessed[actStart.index()] = true;
				starts.addNode(actStart);
			}
		}

		while (!starts.isEmpty()) {
			Node actChild = starts.popNode();
			isBeingProcessed[actChild.index()] = true;
			LayerEntry childRef = (LayerEntry) nodeMap.get(actChild);

			int fullIndex = nodeLayers.getInt(actChild);
			layers[fullIndex].addEntry(childRef);

			// index in current layer
			childRef.setLane(++layerCounts[fullIndex]);

			if (childRef.isPathStart()) {
				childRef.getElement().setKey(randomKeys[childRef.getNode().index()]);

				// continue with the other end of the path
				Node tailNode = childRef.getPartner();
				starts.addNode(tailNode);
				int layerIndex2 = nodeLayers.getInt(tailNode);

				// reserve a place in the layers the path crosses
				for (int j = fullIndex + 1; j < layerIndex2; j++)
					layerCounts[j]++;
				// The path's far end is queued instead of the start node's successors.
				continue;
			}
			for (NodeCursor f = actChild.successors(); f.ok(); f.next())
				if (!isBeingProcessed[f.node().index()]) {
					// marked when queued, so a node reached twice joins its layer once
					isBeingProcessed[f.node().index()] = true;
					starts.addNode(f.node());
				}
		}
	}

	/**
	 * Computes the initial order by sorting each layer by priority.
	 */
	private void sweepUp(Embedding nodeLayers) {
		for (int i = 0; i < layers.length; i++)
			layers[i].clear();

		NodeCursor v;
		if (iterate && !firstPass) {
			// Later passes in iterate mode add nodes in shuffled order before the priority sort.
			v = shuffleEdges(graph.nodes());

			shuffleOrder();
		} else
			v = graph.nodes();

		firstPass = false;

		// add entry to each layer
		for (; v.ok(); v.next()) {
			Node curr = v.node();
			int fullIndex = nodeLayers.getInt(curr);
			LayerEntry upperEntry = (LayerEntry) nodeMap.get(curr);
			layers[fullIndex].addEntry(upperEntry);
		}
		for (int i = 0; i < layers.length; i++) {
			// Priority sort then renumber gives the starting order used by the first sweep.
			layers[i].sort(priorityComparator);
			layers[i].renumber();
		}
	}

	private NodeCursor shuffleEdges(NodeCursor originalOrder) {
		Node[] ordered = new NodeList(originalOrder).toNodeArray();
		random.shuffle(ordered);
		NodeCursor v = new NodeList(ordered).nodes();
		return v;
	}

	/**
	 * One sweep over all layers, downwards if <code>direction</code>
	 * is true, upwards otherwise. Sorts each layer by barycenter or
	 * median, optionally rebalances it, and counts the crossings.
	 *
	 * @see #rebalance
	 */
	private int sweepLayers(boolean direction) {
		int crossingSum = 0;
		// Band positions are recorded anew for each sweep.
		layerPositions = new double[maxLayerCount];
		// entries to put back into the next layer
		ItemList savedEntries = new ItemList();
		if (direction) {
			for (int i = 1; i < layers.length; i++) {
				LayerList actSweepMember = layers[i];
				actSweepMember.reset();

				ItemList removed =
					removeMovable(actSweepMember, direction);
				// Segments saved from the previous layer come back unsplit before the priorities
				// are set.
				restoreSegments(actSweepMember, savedEntries);

				for (ListCell w = actSweepMember.firstCell(); w != null; w = w.next()) {
					LayerEntry actRef = (LayerEntry) w.value();
					switch (heuristicMode) {
						case 0 :
							actRef.setPriority(averageNeighborPos(actRef, direction));
							break;
						case 1 :
							actRef.setPriority(nodePriority(actRef, direction));
							break;
						default :
							break;
					}
				}
				// Ordering by region, then priority, then segments before nodes.
				actSweepMember.sort(priorityComparator);

				// Rebalance swaps adjacent entries while that lowers crossings with the previous
				// layer; it never runs in position-aware mode.
				if (rebalance && !positionAware) {
					actSweepMember.renumber();
					// create edge stores for all entries
					ItemList[] edgeStores = new ItemList[actSweepMember.size()];
					for (int j = 0; j < edgeStores.length; j++)
						edgeStores[j] = new ItemList();

					// gather neighbors in the previous layer for each entry
					for (ListCell w = layers[i - 1].firstCell();
						w != null;
						w = w.next()) {
						LayerEntry predecessor = (LayerEntry) w.value();
						if (predecessor.isNode()) {
							EdgeCursor f =
								predecessor.getNode().outEdges();
							while (f.ok()) {
								int col =
									((LayerEntry) nodeMap
										.get(f
											.edge()
											.target())).getIndex();
								// Each entry's store lists its neighbours in the previous layer in
								// that layer's order.
								edgeStores[col].addLast(predecessor);
								f.next();
							}
						}
					}

					// swap adjacent entries while this reduces crossings
					for (boolean w = true; w; ) {
						w = false;
						LayerEntry predecessor = null;
						for (ListCell cell = actSweepMember.firstCell(); cell != null; cell = cell.next()) {
							LayerEntry tmpOne = (LayerEntry) cell.value();
							if (predecessor != null) {
								int crossingPrevToCurr =
									CrossingDelta(predecessor, tmpOne, edgeStores[predecessor.getIndex()], edgeStores[tmpOne.getIndex()]);
								int crossingCurrToPrev =
									CrossingDelta(tmpOne, predecessor, edgeStores[tmpOne.getIndex()], edgeStores[predecessor.getIndex()]);
								// swap node entries!
								if (crossingPrevToCurr > crossingCurrToPrev) {
									actSweepMember.swap(predecessor, tmpOne);
									LayerEntry tmpTwo =
										tmpOne;
									tmpOne = predecessor;
									predecessor = tmpTwo;
									w = true;
								}
							}
							predecessor = tmpOne;
						}
					}
				}

				// split overlapping segments
				ItemList sources =
					collectOverlaps(actSweepMember);
				// Positions must be renumbered after splitting and before counting.
				actSweepMember.renumber();

				int actCrossing = countCrossings(i, sources, direction);
				crossingSum += actCrossing;

				collectCrossingPairs(actSweepMember);

				// Removed path ends return after counting, then segments are merged again for the
				// next layer.
				reinsertNodes(actSweepMember, removed);
				mergeSegments(actSweepMember, direction);
				// The segments returned are handed to the next layer of the sweep.
				savedEntries = mergeAdjacent(actSweepMember, direction);

				actSweepMember.updateBandPositions(direction, layerPositions);
			}
		} else {
			for (int i = layers.length - 2; i >= 0; i--) {
				LayerList actSweepMember = layers[i];
				actSweepMember.reset();

				ItemList removed =
					removeMovable(actSweepMember, direction);
				restoreSegments(actSweepMember, savedEntries);

				for (ListCell w = actSweepMember.firstCell(); w != null; w = w.next()) {
					LayerEntry actRef = (LayerEntry) w.value();

					switch (heuristicMode) {
						case 0 :
							actRef.setPriority(averageNeighborPos(actRef, direction));
							break;
						case 1 :
							actRef.setPriority(nodePriority(actRef, direction));
							break;
						default :
							break;
					}
				}
				actSweepMember.sort(priorityComparator);

				if (rebalance && !positionAware) {
					actSweepMember.renumber();
					// create edge stores for all entries
					ItemList[] edgeStores = new ItemList[actSweepMember.size()];
					for (int j = 0; j < edgeStores.length; j++)
						edgeStores[j] = new ItemList();

					// gather neighbors in the next layer for each entry
					for (ListCell w = layers[i + 1].firstCell(); w != null; w = w.next()) {
						LayerEntry predecessor = (LayerEntry) w.value();
						if (predecessor.isNode()) {
							EdgeCursor f =
								predecessor.getNode().inEdges();
							while (f.ok()) {
								LayerEntry other =
									((LayerEntry) nodeMap
										.get(f
											.edge()
											.source()));
								int col = other.getIndex();
								edgeStores[col].addLast(predecessor);
								f.next();
							}
						}
					}

					// swap adjacent entries while this reduces crossings
					for (boolean w = true; w; ) {
						w = false;
						LayerEntry predecessor = null;
						for (ListCell cell = actSweepMember.firstCell(); cell != null; cell = cell.next()) {
							LayerEntry tmpOne = (LayerEntry) cell.value();
							if (predecessor != null) {
								int crossingPrevToCurr =
									CrossingDelta(predecessor, tmpOne, edgeStores[predecessor.getIndex()], edgeStores[tmpOne.getIndex()]);
								int crossingCurrToPrev =
									CrossingDelta(tmpOne, predecessor, edgeStores[tmpOne.getIndex()], edgeStores[predecessor.getIndex()]);

								// swap node entries!
								if (crossingPrevToCurr > crossingCurrToPrev) {
									actSweepMember.swap(predecessor, tmpOne);
									LayerEntry tmpTwo =
										tmpOne;
									tmpOne = predecessor;
									predecessor = tmpTwo;
									w = true;
								}
							}
							predecessor = tmpOne;
						}
					}
				}

				// split overlapping segments
				ItemList targets =
					collectOverlaps(actSweepMember);
				actSweepMember.renumber();

				int actCrossing = countCrossings(i, targets, direction);
				crossingSum += actCrossing;
				collectCrossingPairs(actSweepMember);

				reinsertNodes(actSweepMember, removed);
				mergeSegments(actSweepMember, direction);
				savedEntries = mergeAdjacent(actSweepMember, direction);

				actSweepMember.updateBandPositions(direction, layerPositions);
			}
		}

		return crossingSum;
	}

	private int CrossingDelta(LayerEntry first, LayerEntry second, ItemList firstEdges, ItemList secondEdges) {
		// number of crossings if first is placed before second
		int numCrossings = 0;
		// Counts crossings between the edge lists of two nodes placed first before second, by
		// merging both index-sorted lists: each edge of first that ends at or before the current
		// edge of second crosses every edge of second already passed.
		if (first.isNode() && second.isNode()) {
			if (firstEdges.size() != 0 && secondEdges.size() != 0) {
				ItemIterator firstIter = firstEdges.cursor();
				ItemIterator secondIter = secondEdges.cursor();
				int secondInd = ((LayerEntry) secondIter.current()).getIndex();
				int numEdges2 = 0;

				while (firstIter.ok()) {
					if (((LayerEntry) firstIter.current()).getIndex() <= secondInd) {
						numCrossings += numEdges2;
						firstIter.next();
						continue;
					}
					numEdges2++;
					secondIter.next();
					if (secondIter.ok()) {
						secondInd = ((LayerEntry) secondIter.current()).getIndex();
						continue;
					}
					// Once second's edges are used up, every remaining edge of first adds all of
					// them, which the sentinel makes happen.
					secondInd = Integer.MAX_VALUE;
				}
				return numCrossings;
			}
			return 0;
		}
		// Two segments never cross each other here.
		if (first.isSegment() && second.isSegment()) {
			return 0;
		}
		// With one segment and one node, the segment's weight counts once per node edge on the
		// wrong side of the segment's index.
		LayerEntry multi = first.isSegment() ? first : second;
		int multXDiff = multi.getIndex();
		int multWeight = multi.getWeight();
		for (ListCell listPtr = (first.isSegment() ? secondEdges : firstEdges).firstCell(); listPtr != null; listPtr = listPtr.next()) {
			LayerEntry currNode = (LayerEntry) listPtr.value();

			if ((first.isSegment() && currNode.getIndex() < multXDiff) || (!first.isSegment() && currNode.getIndex() > multXDiff)) {
				numCrossings += multWeight;
			}
		}
		return numCrossings;
	}

	/** Records the work graph nodes of adjacent entries that involve a segment */
	private void collectCrossingPairs(LayerList actSweepMember) {
		LayerEntry predecessor = null;
		for (ListCell w = actSweepMember.firstCell(); w != null; w = w.next()) {
			LayerEntry tmpOne = (LayerEntry) w.value();
			if (predecessor != null)
				if (tmpOne.isNode() && predecessor.isSegment()) {
					Node tail =
						(predecessor.getElements().last()).getNode();
					crossingPairs.add(new NodePair(tail, tmpOne.getWorkNode()));
				} else if (tmpOne.isSegment() && predecessor.isNode()) {
					Node head =
						(tmpOne.getElements().first()).getNode();
					crossingPairs.add(new NodePair(predecessor.getWorkNode(), head));
				} else if (tmpOne.isSegment() && predecessor.isSegment()) {
					Node head =
						(tmpOne.getElements().first()).getNode();
					Node tail =
						(predecessor.getElements().last()).getNode();
					crossingPairs.add(new NodePair(tail, head));
				}
			predecessor = tmpOne;
		}
	}

	private void restoreSegments(LayerList actSweepMember, ItemList removed) {
		for (ListCell w = removed.firstCell(); w != null; w = w.next()) {
			LayerEntry tmpElementRef = (LayerEntry) w.value();
			tmpElementRef.setSplit(false);
			actSweepMember.addEntry(tmpElementRef);
		}
	}

	private void reinsertNodes(LayerList actSweepMember, ItemList savedEntries) {
		for (ListCell w = savedEntries.firstCell(); w != null; w = w.next()) {
			LayerEntry tmpOtherRef = (LayerEntry) w.value();

			Element tmpOneRef = tmpOtherRef.getElement();
			ElementList tmpElements = tmpOneRef.getList();
			LayerEntry rootRef = tmpElements.getRoot();
			ElementList segmentsRight =
				tmpElements.splitAt(tmpOneRef);
			actSweepMember.insertAfter(tmpOtherRef, rootRef);
			// An emptied segment entry is removed once the node has been inserted after it.
			if (tmpElements.size() == 0)
				// remove from old place
				actSweepMember.removeEntry(rootRef);
			// Elements after the node's element form a new segment placed behind it.
			if (segmentsRight.size() != 0) {
				LayerEntry rightSegmentRef =
					new LayerEntry(segmentsRight, rootRef.getBand());
				segmentsRight.setRoot(rightSegmentRef);
				actSweepMember.insertAfter(rightSegmentRef, tmpOtherRef);
			}
		}
	}

	/** Removes the path ends that are not handled in this direction */
	private ItemList removeMovable(LayerList actSweepMember, boolean direction) {
		ItemList removed = new ItemList();
		for (ItemIterator w = actSweepMember.cursor(); w.ok();) {
			LayerEntry tmpElementRef = (LayerEntry) w.current();
			if (direction && tmpElementRef.isPathEnd() ||
				!direction && tmpElementRef.isPathStart()) {
				removed.add(tmpElementRef);
				// The removed entry loses its list cell so it holds no stale reference.
				tmpElementRef.setCell((ListCell) null);
				actSweepMember.removeAt(w);
			}
			w.next();
		}
		return removed;
	}

	/** 
	 * Combines the elements of path entries into segments, appending to
	 * the segment before them where it has the same offset and band.
	 */
	private void mergeSegments(LayerList actSweepMember, boolean direction) {
		LayerEntry currSegmentRef = null;
		for (ListCell w = actSweepMember.firstCell(); w != null; w = w.next()) {
			LayerEntry tmpSegmentRef = (LayerEntry) w.value();
			if (tmpSegmentRef.isPathStart() && direction ||
				tmpSegmentRef.isPathEnd() && !direction) {
				// A new segment starts unless the last non-path entry is a segment with the same
				// offset and band.
				if (currSegmentRef == null ||
					!currSegmentRef.isSegment() ||
					currSegmentRef.getOffset() != tmpSegmentRef.getOffset() ||
					currSegmentRef.getBand() != tmpSegmentRef.getBand()) {
					// start a new segment
					ElementList tmpMergedElement =
						segmentFactory.createElementList();
					tmpMergedElement.addLast(
						tmpSegmentRef.getElement());
					LayerEntry mergerRoot =
						new LayerEntry(
							tmpMergedElement,
							tmpSegmentRef.getBand());
					tmpMergedElement.setRoot(mergerRoot);
					actSweepMember.insertBefore(mergerRoot, tmpSegmentRef);
				} else
					// merge pieces
					currSegmentRef.getElements().addLast(
						tmpSegmentRef.getElement());
			} else
				// remember for merging
				currSegmentRef = tmpSegmentRef;
		}
	}

	/**
	 * Sorts the edges of the nodes in the given layer by the
	 * positions of their other ends.
	 */
	private void updateSortKeys(LayerList actSweepMember, boolean direction) {
		for (ListCell w = actSweepMember.firstCell(); w != null; w = w.next()) {
			LayerEntry tmpRef = (LayerEntry) w.value();

			if (tmpRef.isNode()) {
				Node tmpNode = tmpRef.getNode();
				if (direction)
					tmpNode.sortOutEdges(backwardComparator);
				else
					tmpNode.sortInEdges(forwardComparator);
			}
		}
	}

	private ItemList collectOverlaps(LayerList actSweepMember) {
		LayerEntry predecessor = null;
		double currentOffset = 0;
		ItemList sources = new ItemList();
		for (ListCell cell = actSweepMember.firstCell(); cell != null; cell = cell.next()) {
			LayerEntry tmpEntry = (LayerEntry) cell.value();

			if (tmpEntry.isSegment()) {
				predecessor = tmpEntry;
				currentOffset =
					predecessor.getPriority() +
						predecessor.getWeight() -
						1;
				// remember segment
				sources.add(tmpEntry);
			} else if (
				predecessor != null &&
					predecessor.getOffset() == tmpEntry.getOffset() &&
					predecessor.getBand() == tmpEntry.getBand()) {
				double nextOffset = tmpEntry.getPriority();

				// node lies within the segment?
				if (nextOffset <= currentOffset) {
					double msPos =
						nextOffset -
							predecessor.getPriority();
					// A node before the segment's start is moved ahead of it instead of splitting.
					if (msPos < 0) {
						// move current node in front of predecessor
						actSweepMember.removeEntry(tmpEntry);
						actSweepMember.insertBefore(
							tmpEntry,
							predecessor);
					} else {
						ElementList segmentsLeft =
							predecessor.getElements();
						// msPos is the node's distance into the segment; the element one past it
						// is the split point, e.g. priority 5 in a segment starting at 4 splits at
						// element 2.
						int pushBackIndex = (int) (msPos + 1);
						Element pushBack =
							segmentsLeft.getAt(
								pushBackIndex);

						// At an exact element position the random keys break the tie: a smaller
						// node key sends the split-off part, pushBack included, after the node.
						if (nextOffset
							== predecessor.getPriority()
								+ msPos
								&& randomKeys[
									(tmpEntry
										.getNode())
										.index()]
								< pushBack.getKey()) {
							ElementList splittedOut =
								splitLeft(
									segmentsLeft,
									pushBack);
							LayerEntry leftRef =
								new LayerEntry(
									splittedOut,
									predecessor.getBand());

							splittedOut.setRoot(leftRef);
							leftRef.setPriority(
								predecessor.getPriority()
									+ msPos);

							actSweepMember.insertAfter(
								leftRef,
								tmpEntry);
							// The split flag makes countCrossings consume the following parts
							// together with this segment.
							predecessor.setSplit(true);
							// A segment left without elements is taken out of the layer.
							if (segmentsLeft.size() == 0)
								// remove from old place
								actSweepMember.removeEntry(predecessor);
						} else
							if (nextOffset
								!= currentOffset) {
								ElementList splittedOff =
									splitRight(
										segmentsLeft,
										pushBack);
								LayerEntry rightRef =
									new LayerEntry(
										splittedOff,
										predecessor
											.getBand());

								splittedOff.setRoot(rightRef);
								rightRef.setPriority(
									predecessor.getPriority()
										+ pushBackIndex);

								actSweepMember.insertAfter(
									rightRef,
									tmpEntry);
								predecessor.setSplit(true);
							}
					}
				}
			}
		}
		return sources;
	}

	/**
	 * Splits the segment at the given element; the split-off list
	 * gets the element as well.
	 */
	private ElementList splitLeft(ElementList segmentsLeft, Element pushBack) {
		ElementList splittedOut =
			segmentsLeft.splitAt(pushBack);
		splittedOut.addFirst(pushBack);
		return splittedOut;
	}

	/**
	 * Splits the segment at the given element; the original list
	 * keeps the element.
	 */
	private ElementList splitRight(ElementList segmentsLeft, Element pushBack) {
		ElementList splittedOut =
			segmentsLeft.splitAt(pushBack);
		segmentsLeft.addLast(pushBack);
		return splittedOut;
	}

	private ItemList mergeAdjacent(LayerList actSweepMember, boolean direction) {
		LayerEntry previous;
		ItemList savedEntries = new ItemList();
		previous = null;
		// merge adjacent segments with the same offset and band
		for (ItemIterator cell = actSweepMember.cursor(); cell.ok();) {
			LayerEntry current = (LayerEntry) cell.current();

			if (previous != null
				&& previous.isSegment()
				&& current.isSegment()
				&& previous.getOffset()
					== current.getOffset()
				&& previous.getBand()
					== current.getBand()) {
				// Adjacent segments with equal offset and band become one; the second is removed.
				previous.getElements().appendAll(current.getElements());
				actSweepMember.removeAt(cell);
			} else
				if (direction && current.isPathStart()
					|| !direction && current.isPathEnd())
					;
				else {
					if (current.isSegment())
						// remember for reinsertion
						savedEntries.add(current);
					previous = current;
				}
			cell.next();
		}
		return savedEntries;
	}

	/**
	 * Median priority of an entry from the positions of its neighbors
	 * in the previous layer of the sweep.
	 *
	 * @return Calculated priority compared by a Comparator
	 */
	private double nodePriority(LayerEntry actRef, boolean direction) {
		double result = 0;
		if (actRef.isSegment())
			result = actRef.getLane();
		else {
			Node actNode = actRef.getNode();
			// incoming edges if down, outgoing if up
			EdgeCursor u =
				(direction
					? actNode.inEdges()
					: actNode.outEdges());
			int size = u.size();

			// place path ends next to the position of the band of their other end
			if (fixedLayering && (actRef.isPathStart() && direction || actRef.isPathEnd() && !direction) && layerIndex.getInt(actNode) == -1 && layerIndex.getInt(actNode.neighbors().node()) != -1) {
				Node otherNode = actRef.getPartner().neighbors().node();
				if (layerIndex.getInt(otherNode) != -1) {
					if (layerPositions[layerIndex.getInt(otherNode)] < layerPositions[layerIndex.getInt(actNode.neighbors().node())]) {
						if (layerPositions[layerIndex.getInt(otherNode)] > 0) {
							return layerPositions[layerIndex.getInt(otherNode)] + 0.1;
						}
					} else {
						if (layerPositions[layerIndex.getInt(otherNode)] > 0) {
							return layerPositions[layerIndex.getInt(otherNode)] - 0.1;
						}
					}
				}
			}

			int nodeIndex = 0;
			while (u.ok()) {
				Edge actEdge = u.edge();
				Node otherEnd = actEdge.opposite(actNode);
				LayerEntry endRef = (LayerEntry) nodeMap.get(otherEnd);

				positionBuffer[nodeIndex] =
					endRef.getLane();

				if (fixedLayering) {
					// An edge marked in fixedEdges fixes the priority to that neighbour's
					// position, ignoring the other edges.
					if (fixedEdges.getBool(actEdge))
						return positionBuffer[nodeIndex];
				}
				u.next();
				nodeIndex++;
			}

			// Only the first size slots are valid; the buffer is shared and holds old values
			// beyond that.
			Arrays.sort(positionBuffer, 0, size);

			int mid = size / 2;

			// special case: No node to anchor
			if (size == 0)
				result = actRef.getLane();
			else if (size % 2 == 1)
				result = positionBuffer[mid];
			else if (size == 2)
				result = (positionBuffer[0] + positionBuffer[1]) / 2;
			else {
				int leftSpread = (positionBuffer[mid - 1] - positionBuffer[0]);
				int rightSpread = (positionBuffer[size - 1] - positionBuffer[mid]);
				// special case: all positions identical
				if (leftSpread == 0 && rightSpread == 0)
					result =
						(positionBuffer[mid - 1]
							+ positionBuffer[mid])
							>> 1;
				// general case: weighted by the spread of both halves
				else
					result =
						(positionBuffer[mid - 1] * rightSpread
							+ positionBuffer[mid] * leftSpread)
							/ (leftSpread + rightSpread);
			}
		}
		return result;
	}

	/**
	 * Barycenter priority of an entry from the positions of its neighbors
	 * in the previous layer of the sweep.
	 * 
	 * @return Calculated priority compared by a Comparator
	 */
	private double averageNeighborPos(LayerEntry actRef, boolean direction) {
		double result = 0d;
		if (actRef.isSegment())
			result = actRef.getLane();
		else {
			Node actNode = actRef.getNode();
			int size;
			// incoming edges if down, outgoing if up
			EdgeCursor u =
				(direction
					? actNode.inEdges()
					: actNode.outEdges());

			size = u.size();

			if (size == 0) {
				result = actRef.getLane();
			} else {
				while (u.ok()) {
					Edge actEdge = u.edge();
					Node otherEnd = actEdge.opposite(actNode);
					LayerEntry endRef = (LayerEntry) nodeMap.get(otherEnd);
					result = result + endRef.getLane();

					if (fixedLayering) {
						// A fixed edge decides the priority outright, before the average is
						// finished.
						if (fixedEdges.getBool(actEdge))
							return endRef.getLane();
					}

					u.next();
				}
				// Sum of neighbour positions over their count, e.g. 1,4,7 give 4.
				result = result / size;
			}
		}
		return result;
	}

	/**
	 * Counts the crossings between the given layer and the previous
	 * layer of the sweep with an accumulator tree, and marks edges
	 * that cross segments.
	 * 
	 * @param layer Layer index
	 * @param initialSegments Segments of the layer in order
	 * @param direction Direction is true if and only if DOWN
	 * @return Weighted crossing count
	 */
	private int countCrossings(int layer, ItemList initialSegments, boolean direction) {
		LayerList otherList;
		LayerList actSweepMember = layers[layer];
		if (direction)
			otherList = layers[layer - 1];
		else
			otherList = layers[layer + 1];

		// Edges of the other layer are sorted by their far end first, so targetOrder lists entries
		// in edge order as the accumulator count needs.
		updateSortKeys(otherList, direction);

		// nodes of the other layer since the last segment
		ItemList intervalNodeRefs = new ItemList();
		int targetIntervalEnd = -1;
		// entries of this layer in the order of the edges
		ItemList targetOrder = new ItemList();
		ListCell nextActiveSegment = null;

		if (initialSegments != null) {
			nextActiveSegment = initialSegments.firstCell();
		}
		for (ItemIterator intervalCursor = otherList.cursor(); intervalCursor.ok();) {
			LayerEntry actIntervalEntry = (LayerEntry) intervalCursor.current();

			if (actIntervalEntry.isNode()) {
				Node actIntervalNode = actIntervalEntry.getNode();
				intervalNodeRefs.add(actIntervalNode);
				EdgeCursor intervalEdgeCursor;

				if (direction)
					intervalEdgeCursor = actIntervalNode.outEdges();
				else
					intervalEdgeCursor = actIntervalNode.inEdges();

				for (; intervalEdgeCursor.ok(); intervalEdgeCursor.next())
					if (direction)
						targetOrder.add((LayerEntry) nodeMap.get((intervalEdgeCursor.edge()).target()));
					else
						targetOrder.add((LayerEntry) nodeMap.get((intervalEdgeCursor.edge()).source()));
			} else {
				// Non-node entries of the other layer are segments, met in the same order as the
				// list from collectOverlaps; that order is what keeps nextActiveSegment in step
				// with this loop.
				LayerEntry currEntry = (LayerEntry) nextActiveSegment.value();
				nextActiveSegment = nextActiveSegment.next();
				targetOrder.add(currEntry);
				int actIntervalStart = currEntry.getIndex();

				// mark edges that end outside the current interval
				for (ListCell selfIterator = intervalNodeRefs.firstCell(); selfIterator != null; selfIterator = selfIterator.next()) {
					Node actIntervalNode = (Node) selfIterator.value();
					if (direction) {
						for (EdgeCursor actCrossOverEdge = actIntervalNode.outEdges(); actCrossOverEdge.ok(); actCrossOverEdge.next()) {
							int targetNodeIndex =
								((LayerEntry) nodeMap.get(actCrossOverEdge.edge().target())).getIndex();
							// An edge is marked when its other end lies at or before the end of
							// the last segment interval or at or after the start of the current
							// segment, i.e. it leaves the gap between the two segments and so
							// crosses a segment.
							if (targetIntervalEnd >= targetNodeIndex ||
								actIntervalStart <= targetNodeIndex)
								marks[actCrossOverEdge.edge().index()] = true;
						}
					} else {
						for (EdgeCursor actCrossOverEdge = actIntervalNode.inEdges(); actCrossOverEdge.ok(); actCrossOverEdge.next()) {
							int targetNodeIndex =
								((LayerEntry) nodeMap.get(actCrossOverEdge.edge().source())).getIndex();
							if (targetIntervalEnd >= targetNodeIndex ||
								actIntervalStart <= targetNodeIndex)
								marks[actCrossOverEdge.edge().index()] = true;
						}
					}
				}

				intervalNodeRefs.clear();
				// take the further parts of a split segment
				while (currEntry.isSplit()) {
					currEntry = (LayerEntry) nextActiveSegment.value();
					nextActiveSegment = nextActiveSegment.next();
					targetOrder.add(currEntry);
				}
				targetIntervalEnd =
					currEntry
						.getIndex();
			}
			intervalCursor.next();
		}

		// nodes after the last segment
		for (ListCell selfIterator = intervalNodeRefs.firstCell();
			selfIterator != null;
			selfIterator = selfIterator.next()) {
			Node actIntervalNode = (Node) selfIterator.value();
			if (direction) {
				for (EdgeCursor actCrossOverEdge = actIntervalNode.outEdges(); actCrossOverEdge.ok(); actCrossOverEdge.next()) {
					int targetNodeIndex = ((LayerEntry) nodeMap.get(actCrossOverEdge.edge().target())).getIndex();
					if (targetIntervalEnd >= targetNodeIndex) {
						marks[actCrossOverEdge.edge().index()] = true;
					}
				}
			} else {
				for (EdgeCursor actCrossOverEdge = actIntervalNode.inEdges(); actCrossOverEdge.ok(); actCrossOverEdge.next()) {
					int targetNodeIndex = ((LayerEntry) nodeMap.get(actCrossOverEdge.edge().source())).getIndex();
					if (targetIntervalEnd >= targetNodeIndex) {
						marks[actCrossOverEdge.edge().index()] = true;
					}
				}
			}
		}

		intervalNodeRefs.clear();

		// initialize accumulator tree
		int nodeCount = actSweepMember.size();
		// smallest power of two not below the layer size
		int res;
		// Leaf count is the smallest power of two not below the layer size, e.g. 5 entries give 8
		// leaves and 15 tree slots. The tree array holds 8 ints per graph node, so it covers any
		// layer of this graph.
		for (res = 1; res < nodeCount; res *= 2);
		int topAxisSize = 2 * res - 1;
		int bottomAxisOffset = res - 1;
		for (int i = 0; i < topAxisSize; i++)
			accumulatorTree[i] = 0;

		int result = 0;
		for (ListCell t = targetOrder.firstCell(); t != null; t = t.next()) {
			LayerEntry activeSegment = (LayerEntry) t.value();
			int subTreeResultCount = 0;
			int currLeaf = activeSegment.getIndex();

			int segWeight = activeSegment.getWeight();

			// Each entry adds its weight at its leaf and, walking up, sums the right siblings of
			// the path; that sum is the weight already placed to its right, i.e. edges crossing
			// this one. Example: layer size 3 gives res 4, leaves at 3..6; inserting index 1 after
			// index 2 finds weight at leaf 5, sibling of leaf 4, so one crossing.
			accumulatorTree[currLeaf + bottomAxisOffset] += segWeight;
			for (int i = currLeaf + bottomAxisOffset; i > 0; ) {
				if (i % 2 == 1)
					subTreeResultCount += accumulatorTree[i + 1];
				i = (i - 1) / 2;
				accumulatorTree[i] += segWeight;
			}
			// A crossing counts as the product of both weights, so a segment of weight w crossed
			// by another of weight v adds w*v.
			result += subTreeResultCount * segWeight;
		}

		return result;
	}

	private void buildLengthConstraints(Graph graph, NodeList[] pathsPerBand) {
		int minDist = 10;

		for (EdgeCursor e = graph.edges(); e.ok(); e.next()) {
			Edge actEdge = e.edge();
			Node workNode = workGraph.createNode();
			LayerEntry tailEntry = (LayerEntry) nodeMap.get(actEdge.source());
			LayerEntry headEntry = (LayerEntry) nodeMap.get(actEdge.target());

			Edge tailWorkEdge =
				workGraph.createEdge(workNode, tailEntry.getWorkNode());
			Edge headWorkEdge =
				workGraph.createEdge(workNode, headEntry.getWorkNode());

			weights.setInt(tailWorkEdge, minDist);
			weights.setInt(headWorkEdge, minDist);

			// lengths from the difference of the edge's end points
			double upperLevel = graph.getSourcePoint(actEdge).getX();
			double lowerLevel = graph.getTargetPoint(actEdge).getX();
			if (upperLevel > lowerLevel) {
				// The horizontal distance between the edge's ends becomes the length on one side;
				// the other side gets 0.
				int diff = (int) Math.rint(upperLevel - lowerLevel);
				lengths.setInt(tailWorkEdge, 0);
				lengths.setInt(headWorkEdge, diff);
			} else {
				int diff = (int) Math.rint(lowerLevel - upperLevel);
				lengths.setInt(tailWorkEdge, diff);
				lengths.setInt(headWorkEdge, 0);
			}
		}
	}

	private Node[] buildAuxGraph(Graph graph, NodeList[] pathsPerBand) {
		weights = workGraph.createEdgeMap();
		lengths = workGraph.createEdgeMap();

		double origWidth = 0;
		for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
			origWidth = Math.max(origWidth, graph.getWidth(nodes.node()));
		}
		// Node distance is the widest node plus nodeSpacing, truncated to int.
		int minDist = ((int) origWidth) + (int) nodeSpacing;

		for (int i = 0; i < pathsPerBand.length; i++) {
			NodeList band = pathsPerBand[i];

			LayerEntry tailEntry = null;
			// chain neighboring entries
			for (NodeCursor v = band.nodes(); v.ok(); v.next()) {
				Node curr = v.node();
				LayerEntry headEntry = (LayerEntry) nodeMap.get(curr);
				// Only entries at consecutive positions are chained, with a smaller gap between
				// two path ends.
				if (tailEntry != null && tailEntry.getLane() == headEntry.getLane() - 1) {
					Edge newEdge = workGraph.createEdge(tailEntry.getWorkNode(), headEntry.getWorkNode());
					weights.setInt(newEdge, 0);
					if ((headEntry.isPathStart() || headEntry.isPathEnd()) && (tailEntry.isPathStart() || tailEntry.isPathEnd())) {
						// both are path ends
						lengths.setInt(newEdge, (int) edgeSpacing);
					} else {
						lengths.setInt(newEdge, minDist);
					}
				}
				tailEntry = headEntry;
			}
		}

		// Pairs come from the best sweep, adding separation between segments and their neighbours.
		for (ListCell c = savedPairs.firstCell(); c != null; c = c.next()) {
			NodePair item = (NodePair) c.value();
			Edge tmpEdge = workGraph.createEdge(item.source, item.target);
			weights.setInt(tmpEdge, 0);
			lengths.setInt(tmpEdge, minDist);
		}

		Node nodes[] = null;
		if (nodeBounds != null) {
			Node[] allNodes = workGraph.getNodeArray();
			// One extra node per region index, chained in order, acts as a separator between
			// regions.
			nodes = new Node[nodeBounds.getMaxIndex() + 1];
			for (int i = 0; i < nodes.length; i++) {
				nodes[i] = workGraph.createNode();
			}

			Edge[] allEdges = workGraph.getEdgeArray();
			for (int i = 0; i < allEdges.length; i++) {
				Edge edge = allEdges[i];
				Node sourceNode = edge.source();
				Node targetNode = edge.target();

				Node[] sourcePath = (Node[]) pathsByNode.get(sourceNode);
				LayerRegion sourceBounds = nodeBounds.getRegion(sourcePath[0]);
				// Without a region a node covers its offset up to offset plus one.
				int sourceTop = sourceBounds == null ? nodeOffset.getInt(sourceNode) : sourceBounds.getX();
				int sourceBottom = sourceBounds == null ? nodeOffset.getInt(sourceNode) + 1 : sourceBounds.getRight();
				Node[] targetPath = (Node[]) pathsByNode.get(targetNode);
				LayerRegion targetBounds = nodeBounds.getRegion(targetPath[0]);
				int targetTop = targetBounds == null ? nodeOffset.getInt(targetNode) : targetBounds.getX();
				int targetBottom = targetBounds == null ? nodeOffset.getInt(targetNode) + 1 : targetBounds.getRight();

				// An edge that runs from a higher region into a lower one is routed through the
				// separators and the direct edge removed.
				if (sourceTop < targetTop && sourceBottom < targetBottom) {
					// edge passes region separators: route it through them
					Edge first = workGraph.createEdge(sourceNode, nodes[sourceBottom]);
					lengths.setInt(first, minDist);
					weights.setInt(first, 0);
					Edge second = workGraph.createEdge(nodes[targetTop], targetNode);
					lengths.setInt(second, minDist);
					weights.setInt(second, 0);

					workGraph.removeEdge(edge);
				} else
					if (sourcePath.length == 2 && targetPath.length == 1) {
						Edge first = workGraph.createEdge(sourceNode, nodes[sourceBottom]);
						lengths.setInt(first, minDist);
						weights.setInt(first, 0);
					}
					else
						if (sourcePath.length == 1 && targetPath.length == 2) {
							Edge second = workGraph.createEdge(nodes[targetTop], targetNode);
							lengths.setInt(second, minDist);
							weights.setInt(second, 0);
						}
			}

			for (int i = 0; i < allNodes.length; i++) {
				Node node = allNodes[i];
				Node[] path = (Node[]) pathsByNode.get(node);
				LayerRegion bounds = this.nodeBounds.getRegion(path[0]);
				int top = bounds == null ? nodeOffset.getInt(node) : bounds.getX();
				// Work nodes without predecessors are held below their region's top separator,
				// those without successors above its bottom one.
				if (node.inDegree() == 0) {
					Edge edge = workGraph.createEdge(nodes[top], node);
					lengths.setInt(edge, minDist);
					weights.setInt(edge, 0);
				}
				int bottom = bounds == null ? nodeOffset.getInt(node) + 1 : bounds.getRight();
				if (node.outDegree() == 0) {
					Edge edge = workGraph.createEdge(node, nodes[bottom]);
					lengths.setInt(edge, minDist);
					weights.setInt(edge, 0);
				}
			}

			for (int i = 1; i < nodes.length; i++) {
				Edge edge = workGraph.createEdge(nodes[i - 1], nodes[i]);
				lengths.setInt(edge, minDist);
				weights.setInt(edge, 0);
			}
		}

		return nodes;
	}

	protected int pairSpacing(Graph graph, Node source, Node target) {
		double leftWidth;
		if (source == null)
			leftWidth = 0;
		else
			leftWidth = graph.getWidth(source);

		double rightWidth;
		if (target == null)
			rightWidth = 0;
		else
			rightWidth = graph.getWidth(target);

		int result;
		// Full node spacing only between two nodes wider than 1, else edge spacing, plus half
		// widths and label widths.
		if (leftWidth > 1 && rightWidth > 1)
			result = ((int) nodeSpacing);
		else
			result = ((int) edgeSpacing);

		if (source != null)
			result += (int) getLeftOffset(source);
		if (target != null)
			result += (int) getRightOffset(target);

		return result;
	}

	public double getRightOffset(Node node) {
		return graph.getWidth(node) / 2d + getRightLabelWidth(node);
	}

	public double getLeftOffset(Node node) {
		return graph.getWidth(node) / 2d + getLeftLabelWidth(node);
	}

	public double getRightLabelWidth(Node node) {
		double labelWidth = 0;

		// Nodes carrying an edge label get no label width.
		if (edgeLabels.get(node) != null)
			labelWidth = 0;
		else {
			ArcCosts nodeCosts = graph.getData(LabelKeys.RIGHT_LABEL_WIDTH);
			if (nodeCosts != null)
				labelWidth = nodeCosts.getDouble(node);
			else
				labelWidth = 0;
		}
		return labelWidth;
	}

	public double getLeftLabelWidth(Node node) {
		double labelWidth = 0;

		if (edgeLabels.get(node) != null)
			labelWidth = 0;
		else {
			ArcCosts nodeCosts = graph.getData(LabelKeys.LEFT_LABEL_WIDTH);
			if (nodeCosts != null)
				labelWidth = nodeCosts.getDouble(node);
			else
				labelWidth = 0;
		}
		return labelWidth;
	}

	@Override
	public void assignCoordinates(Graph graph, NodeList[] paths, ArcCosts edgeIndices) {
		Node[] extraNodes;
		Embedding dist2Origin;
		// Mode 1 takes longest paths over lengths in topological order; other modes use the length
		// and weight constraints with the assigner.
		if (placementMode == 1) {
			extraNodes = buildAuxGraph(graph, paths);

			placeBands(graph, paths);

			dist2Origin = ArrayFactory.wrap(new int[workGraph.nodeCount()]);
			relaxCoordinates(workGraph, dist2Origin, lengths);

			for (EdgeCursor e = graph.edges(); e.ok(); e.next()) {
				Edge curr = e.edge();
				graph.setSourcePoint(curr, new Point(0d, graph.getHeight(curr.source()) / 2d));

				graph.setTargetPoint(curr, new Point(0d, -graph.getHeight(curr.target()) / 2d));
			}
		} else {
			extraNodes = buildAuxGraph(graph, paths);
			buildLengthConstraints(graph, paths);
			placeBands(graph, paths);

			dist2Origin = ArrayFactory.wrap(new int[workGraph.nodeCount()]);
			CoordinateAssigner.assign(workGraph, dist2Origin, weights, lengths);
		}

		outputSummary = new GraphSize(workGraph);

		for (NodeCursor v = graph.nodes(); v.ok(); v.next()) {
			Node actNode = v.node();
			LayerEntry actEntry = (LayerEntry) nodeMap.get(actNode);

			graph.setCenter(
				actNode,
				new Point(dist2Origin.getInt(actEntry.getWorkNode()), graph.getCenterY(actNode)));
		}

		if (nodeBounds != null && keepPositions) {
			groupCenters = new double[nodeBounds.getMaxIndex() + 1];
			for (int i = 0; i < extraNodes.length; i++) {
				// Region centres are read from the separator nodes, which exist only when regions
				// are set.
				groupCenters[i] = dist2Origin.getInt(extraNodes[i]);
			}
		}
	}

	public void placeBands(Graph graph, NodeList[] layers) {
		NodeCursor[] layerCursors = new NodeCursor[layers.length];
		for (int i = 0; i < layers.length; i++)
			layerCursors[i] = layers[i].nodes();
		assignBandCoords(graph, layerCursors);
	}

	public void assignBandCoords(Graph graph, NodeCursor[] layers) {
		double currentHeight = 0;
		double[] idealRowHeight = new double[layers.length];
		for (int i = 0; i < layers.length; i++) {
			double minHeight = 0;
			NodeCursor u = layers[i];

			for (u.toFirst(); u.ok(); u.next())
				minHeight = Math.max(minHeight, graph.getHeight(u.node()));

			idealRowHeight[i] = minHeight;

			for (u.toFirst(); u.ok(); u.next())
				graph.setLocation(u.node(), new Point(graph.getX(u.node()), currentHeight + (idealRowHeight[i] - graph.getHeight(u.node())) / 2d));

			double verticalSpacing = getLayerGap();

			if (extraMetric != null) {
				ArcCosts actIndex = graph.getData(extraMetric);
				if (actIndex != null) {
					// the gap is at least the largest value of the outgoing edges
					for (u.toFirst(); u.ok(); u.next())
						for (EdgeCursor e =
							u.node().outEdges();
							e.ok();
							e.next())
							verticalSpacing =
								Math.max(
									verticalSpacing,
									actIndex.getDouble(e.edge()));
				}
			}

			currentHeight += idealRowHeight[i] + verticalSpacing;
			u.toFirst();
		}
	}

	private void relaxCoordinates(BaseGraph workGraph, Embedding dist2Origin, EdgeMap edgeDistances) {
		// Topological order lets each node's distance be final before its out-edges are relaxed;
		// this needs the work graph to be acyclic.
		NodeCursor v = TopologicalOrder.sort(workGraph).nodes();

		// place all nodes, distance after edge length
		for (; v.ok(); v.next()) {
			Node actNode = v.node();
			int nodeDistance = dist2Origin.getInt(actNode);

			EdgeCursor actOutgoingEdge = actNode.outEdges();

			while (actOutgoingEdge.ok()) {
				Edge actEdge = actOutgoingEdge.edge();

				// Keeps the largest distance over all incoming edges, the longest path from the
				// sources.
				if (nodeDistance + edgeDistances.getInt(actEdge)
					> dist2Origin.getInt((actEdge.target())))
					// put target node further away
					dist2Origin.setInt(
						actEdge.target(),
						nodeDistance
							+ edgeDistances.getInt(actEdge));
				actOutgoingEdge.next();
			}
		}
	}

}
