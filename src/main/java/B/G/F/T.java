package B.G.F;

import layout.edge.Graph;
import B.G.y;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Layered layouter. J runs layering, edge splitting, crossing minimization and coordinate
 * assignment in that order, then undoes the splitting and removes every data provider it
 * registered.
 */
public class T extends B.G.m {

	public static final byte څ = 0x00;

	public static final byte ډ = 0x01;

	public static final byte ړ = 0x02;

	public static final byte ڍ = 0x03;

	public static final byte ٳ = 0x04;

	public static final byte چ = 0x05;

	public static final byte و = 0x00;

	public static final byte ٸ = 0x01;

	public static final byte ٶ = 0x00;

	public static final byte ٲ = 0x01;

	public static final byte ڗ = 0x02;

	public static final byte ي = 0x03;

	public static final byte ق = 0x04;

	public static final byte ٺ = 0x05;

	public static final byte ص = 0x06;

	public static final byte ټ = 0x00;

	public static final byte ڊ = 0x01;

	public static final byte ڂ = 0x02;

	public static final byte ش = 0x00;

	public static final byte غ = 0x01;

	/**
	 * Key for the node map that holds the cluster number of each node.
	 */
	public static final Object ظ = "y.layout.hierarchic.AdvancedHierarchicLayouter.CLUSTER_NO_KEY";

	/**
	 * Key for the edge map that marks the preferred edges.
	 */
	public static final Object ڄ = "y.layout.hierarchic.AdvancedHierarchicLayouter.PREFERED_EDGE_KEY";

	public static final byte ٱ = -1;

	/**
	 * Key for the node classification.
	 */
	static final Object ع = "y.layout.hierarchic.HierarchicLayouter.NODE_TYPE_MAP_KEY";

	/**
	 * Node Classifier: Normal node.
	 */
	public static final Object ٽ = "y.layout.hierarchic.HierarchicLayouter.NORMAL_NODE_TYPE";

	/**
	 * Node Classifier: Bend node.
	 */
	public static final Object ٹ = "y.layout.hierarchic.HierarchicLayouter.BEND_NODE_TYPE";

	/**
	 * Node Classifier: Dummy node.
	 */
	public static final Object ف = "y.layout.hierarchic.HierarchicLayouter.DUMMY_NODE_TYPE";

	/**
	 * Node Classifier: Label node.
	 */
	public static final Object ڏ = "y.layout.hierarchic.HierarchicLayouter.LABEL_NODE_TYPE";

	/**
	 * Node Classifier: Dummy node that is placed on the same layer.
	 */
	public static final Object ٿ = "y.layout.hierarchic.HierarchicLayouter.SAME_LAYER_DUMMY_TYPE";

	// keys for the node maps used while splitting long edges

	public static final String س = new String(
			"y.layout.hierarchic.AdvancedHierarchicLayouter.IS_S_KEY");

	public static final String ڐ = new String(
			"y.layout.hierarchic.AdvancedHierarchicLayouter.IS_T_KEY");

	public static final String ځ = new String(
			"y.layout.hierarchic.AdvancedHierarchicLayouter.S2T_MAP_KEY");

	public static final String ڃ = new String(
			"y.layout.hierarchic.AdvancedHierarchicLayouter.T2S_MAP_KEY");

	public static final String ه = new String(
			"y.layout.hierarchic.AdvancedHierarchicLayouter.IS_DUMMY_KEY");

	/**
	 * Whether the layout uses randomization.
	 */
	private boolean randomized = false;

	/**
	 * Print statistics.
	 */
	private boolean printStats = false;

	private double layerDistance = 20.0;

	private double nodeSpacing = 20.0;

	private double edgeSpacing = 20.0;

	private double labelGap = 20.0;

	/**
	 * The instance used for layer assignment.
	 */
	private I layerer;

	private byte heuristicMode;

	private byte nodeMode;

	private double[] layerPositions;

	/**
	 * Performs the crossing minimization.
	 */
	private B.G.F.B.A_2 core;
	private d coordinateAssigner;

	private double compactness;

	private byte ڒ;

	private int unsplitDummyCount = 0;

	private Graph layoutGraph;

	private graph.base.Embedding isTDummyMap;

	private graph.base.Embedding isSDummyMap;

	private graph.base.Embedding isDummyMap;

	private graph.base.Embedding tToSDummyMap;

	private graph.base.Embedding sToTDummyMap;

	private graph.base.EdgeMap preferredEdgeMap;

	private graph.base.Embedding ownClusterMap;

	/**
	 * Edges added to link the nodes of each cluster; removed again after layout.
	 */
	private List<graph.base.Edge> clusterLinkEdges = new ArrayList<graph.base.Edge>();

	/**
	 * Describes the configuration in the printed statistics.
	 */
	private B_2 statsDescriptor;

	private long computationTime;

	private int actualDummyCount = 0;

	private boolean longEdgeSplitting = true;

	/**
	 * Creates a new instance with the default core.
	 */
	public T() {
		U(ټ);
		core = new B.G.F.B.A_2();
		// The core also serves as the coordinate assigner, so distances set through coordinateAssigner configure
		// the same object that D(A_2) can replace. coordinateAssigner keeps the old core after such a replacement.
		coordinateAssigner = core;
	}

	/**
	 * Returns null when no node type map is registered under ع.
	 */
	public static graph.base.Embedding I(graph.base.Graph graph) {
		return (graph.base.Embedding) graph.G(ع);
	}

	/**
	 * Returns the number of dummy nodes that would have to be introduced if
	 * long edges were not split.
	 */
	public int ɿ() {
		return unsplitDummyCount;
	}

	/**
	 * Sets the descriptor that is printed with the statistics.
	 */
	public void A(B_2 descriptor) {
		statsDescriptor = descriptor;
	}

	/**
	 * Enables splitting edges that span more than two layers with one source
	 * and one target dummy node only.
	 */
	public void ë(boolean splitLongEdges) {
		longEdgeSplitting = splitLongEdges;
	}

	/**
	 * Returns the actual amount of dummy nodes after layout
	 */
	public int ʄ() {
		return actualDummyCount;
	}

	public void D(app.layering.NodeColors colors) {
		core.B(colors);
	}

	/**
	 * Maps the class of the coordinate assigner to a code from 0 to 4, or -1 when the class is
	 * unknown.
	 */
	public byte ɶ() {
		d opt = ɮ();
		if (opt instanceof j)
			return 2;
		if (opt instanceof a)
			return 1;
		if (opt instanceof h)
			return 3;
		if (opt instanceof D)
			return 0;
		if (opt instanceof Z)
			return 4;
		return (byte) -1;
	}

	/**
	 * @return the layout computation time
	 */
	public long ɻ() {
		return computationTime;
	}

	/**
	 * @return the crossings computed
	 */
	public int ʅ() {
		return core.Ì();
	}

	public void T(byte layerMode) {
		core.D(layerMode);
	}

	public byte ɱ() {
		return core.£();
	}

	public boolean ɯ() {
		return core.ª();
	}

	public void í(boolean randomized) {
		core.L(randomized);
	}

	public int ɳ() {
		return core.Å();
	}

	public void v(int sweeps) {
		core.E(sweeps);
	}

	public int ʃ() {
		return core.À();
	}

	public void w(int layerCount) {
		core.D(layerCount);
	}

	public void D(I layerer) {
		this.layerer = layerer;
	}

	public void H(long t) {
		// no effect
	}

	public I ɺ() {
		return layerer;
	}

	public double[] ʀ() {
		return core.Ë();
	}

	public double[] ɲ() {
		return layerPositions;
	}

	public void S(byte crossingMode) {
		this.ڒ = crossingMode;
	}

	public byte ʂ() {
		return this.ڒ;
	}

	public G ʁ() {
		return core;
	}

	public void D(B.G.F.B.A_2 core) {
		this.core = core;
	}

	public d ɮ() {
		return coordinateAssigner;
	}

	public void m(double distance) {
		this.nodeSpacing = distance;
		this.coordinateAssigner.F(distance);
	}

	public double ɾ() {
		return nodeSpacing;
	}

	public void p(double distance) {
		edgeSpacing = distance;
		coordinateAssigner.E(distance);
	}

	public double ɵ() {
		return edgeSpacing;
	}

	public void o(double distance) {
		layerDistance = distance;
		coordinateAssigner.H(distance);
	}

	public double ɸ() {
		return layerDistance;
	}

	public double ɽ() {
		return compactness;
	}

	public void n(double compactness) {
		this.compactness = compactness;
	}

	public boolean ɰ() {
		return randomized;
	}

	public void ï(boolean randomized) {
		this.randomized = randomized;
	}

	/**
	 * Determines whether statistics should be printed on std out.
	 */
	public void ê(boolean printStats) {
		this.printStats = printStats;
	}

	public boolean ɹ() {
		return core.¤();
	}

	public void ð(boolean coreFlagA) {
		core.O(coreFlagA);
	}

	public boolean ɴ() {
		return core.Ã();
	}

	public void î(boolean coreFlagB) {
		core.M(coreFlagB);
	}

	public boolean ɷ() {
		return core.É();
	}

	public void ì(boolean coreFlagC) {
		core.K(coreFlagC);
	}

	public byte ɼ() {
		return nodeMode;
	}

	public void R(byte nodeMode) {
		this.nodeMode = nodeMode;
	}

	public void U(byte crossingMode) {
		heuristicMode = crossingMode;
	}

	@Override
	public boolean K(Graph graph) {
		return true;
	}

	/**
	 * Connects the nodes of each cluster, in the order of their layers, and
	 * marks these edges as preferred.
	 */
	private void E(graph.base.Graph graph, graph.base.Embedding layers) {
		graph.base.ArcCosts clusters = graph.G(ظ);
		clusterLinkEdges = new ArrayList<graph.base.Edge>();
		int clusterCount = 0;
		graph.base.NodeCursor nodesIt = graph.v();
		while (nodesIt.C()) {
			int layer = clusters.A(nodesIt.I());
			if (layer > clusterCount) {
				clusterCount = layer;
			}
			nodesIt.B();
		}
		// Array size is the highest cluster number plus one. Nodes with cluster -1 are never
		// linked.
		clusterCount++;

		graph.base.NodeList nodes = new graph.base.NodeList(graph.v());
		// Sorting by layer makes each cluster's chain run from lower to higher layers. firstNodes
		// then holds the most recently linked node of each cluster, not its first one.
		nodes.A(new _B(layers));
		graph.base.Node[] firstNodes = new graph.base.Node[clusterCount];

		graph.base.NodeCursor nIt = nodes.N();
		while (nIt.C()) {
			graph.base.Node node = nIt.I();
			int layer = clusters.A(node);
			if (layer != -1) {
				if (firstNodes[layer] != null) {
					// An existing edge is reused rather than duplicated, so only its preferred
					// flag changes.
					if (!graph.B(firstNodes[layer], node)) {
						// no edge yet: create one and make it preferred
						graph.base.Edge e = graph.A(firstNodes[layer], node);
						preferredEdgeMap.A(e, true);
						clusterLinkEdges.add(e);
					} else {
						// an edge already exists: make it preferred
						graph.base.Edge e = firstNodes[layer].F(node);
						preferredEdgeMap.A(e, true);
					}
				}
				firstNodes[layer] = node;
			}
			nIt.B();
		}
	}

	/**
	 * layout method.
	 *
	 * @param graph
	 */
	@Override
	public void J(Graph graph) {
		layoutGraph = graph;
		long startTime = System.currentTimeMillis();

		// The distances are pushed again on every run, so they also reach an assigner that was
		// swapped in after the setters were called.
		coordinateAssigner.F(nodeSpacing);
		coordinateAssigner.H(layerDistance);

		core.C(heuristicMode);
		core.N(randomized);

		if (nodeMode == ٸ) {
			core.A(new app.layering.SplayListFactory());
		} else {
			core.A(new app.layering.DefaultElementFactory());
		}

		// node maps used while splitting long edges
		isTDummyMap = graph.¢();
		isSDummyMap = graph.¢();
		tToSDummyMap = graph.¢();
		sToTDummyMap = graph.¢();
		isDummyMap = graph.¢();

		graph.A(س, isTDummyMap);
		graph.A(ڐ, isSDummyMap);
		graph.A(ځ, tToSDummyMap);
		graph.A(ڃ, sToTDummyMap);
		graph.A(ه, isDummyMap);

		// copy the cluster numbers into a map of our own
		graph.base.ArcCosts clusterMap = null;
		if (ɹ()) {
			// The cluster numbers are copied into a map of our own because the splitter writes
			// lane numbers for new dummy nodes into it.
			ownClusterMap = graph.¢();
			clusterMap = graph.G(ظ);
			graph.base.NodeCursor nIt = graph.v();
			while (nIt.C()) {
				graph.base.Node v = nIt.I();
				ownClusterMap.A(v, clusterMap.A(v));
				nIt.B();
			}
			graph.J(ظ);
			graph.A(ظ, ownClusterMap);

			// prepare the map in which we store those edges that need
			// preference
			preferredEdgeMap = graph.Ç();
			graph.A(ڄ, preferredEdgeMap);
		}

		// Without a caller-supplied node type map, every node counts as a normal node.
		graph.base.Embedding nodeMap = null;
		if (graph.G(ع) == null) {
			nodeMap = graph.¢();
			graph.A(ع, nodeMap);
			graph.base.NodeCursor nodesIt = graph.v();
			while (nodesIt.C()) {
				nodeMap.A(nodesIt.I(), ٽ);
				nodesIt.B();
			}
		}
		y.A(graph, false);

		graph.base.Embedding dpKeyCoord = graph.¢();
		graph.base.Embedding dpKeyOutDistance = graph.¢();
		graph.base.ItemList layerIds = new graph.base.ItemList();
		graph.base.EdgeMap edgeFlagsMap = graph.Ç();
		graph.base.EdgeSet portInfoKey = new graph.base.EdgeSet();

		__ pipe = new __(graph, dpKeyCoord, dpKeyOutDistance, edgeFlagsMap, layerIds);
		boolean straightLine = ʂ() == 1;
		pipe.B(straightLine);
		pipe.D(ɵ());
		pipe.A(ɽ());

		if (straightLine) {
			pipe.B(layerDistance);
			coordinateAssigner.H(0.0);
		} else {
			pipe.B(layerDistance);
			coordinateAssigner.H(0.0);
		}
		coordinateAssigner.F(nodeSpacing);
		coordinateAssigner.E(edgeSpacing);
		coordinateAssigner.G(labelGap);
		coordinateAssigner.B(dpKeyOutDistance);

		pipe.P();

		graph.util.Stopwatch watch = new graph.util.Stopwatch();

		// --------------------------------------------------------------------
		// run layout algorithm phases

		// 1. layering of the nodes
		watch.C();
		int nLayers = layerer.A(graph, dpKeyCoord, portInfoKey);
		long layeringTime = watch.B();

		for (int i = 0; i < nLayers; i++) {
			layerIds.add("LayerID" + i);
		}

		// flag the edges collected by the layerer
		graph.base.ListCell eit = portInfoKey.K();
		while (eit != null) {
			edgeFlagsMap.A(eit.A(), true);
			eit = eit.C();
		}

		// link the nodes of each cluster with preferred edges
		if (ɹ()) {
			E(graph, dpKeyCoord);
		}

		nLayers = pipe.A(nLayers, portInfoKey);

		// remember the number of dummynodes needed if one dummy node were
		// introduced for each layer an edge spans.
		unsplitDummyCount = 0;
		graph.base.EdgeCursor yit = graph.m();
		while (yit.C()) {
			graph.base.Edge e = yit.K();
			unsplitDummyCount += Math.abs(dpKeyCoord.A(e.G()) - dpKeyCoord.A(e.E()));
			yit.B();
		}

		unsplitDummyCount -= graph.r();

		nLayers = pipe.A(nLayers);

		// 2. split long edges into shorter pieces
		actualDummyCount = graph.n();
		_A spl = new _A();
		watch.C();
		spl.B(graph, dpKeyCoord, dpKeyOutDistance);
		long splitTime = watch.B();
		actualDummyCount = graph.n() - actualDummyCount;

		nLayers = pipe.D(pipe.C(nLayers));

		// 3. crossing minimization
		core.B(dpKeyOutDistance);
		watch.C();
		graph.base.NodeList[] layers = core.A(graph, dpKeyCoord, nLayers);
		long coreTime = watch.B();

		layers = pipe.D(pipe.C(layers));

		// 4. assign coordinates to the nodes
		watch.C();
		coordinateAssigner.A(graph, layers, dpKeyCoord);
		long layoutTime = watch.B();

		pipe.A(pipe.B(layers));
		pipe.K();

		// Must run after coordinate assignment, because the restored edges take their points from
		// the positioned dummy segments.
		spl.A(graph, dpKeyCoord, dpKeyOutDistance);

		pipe.O();

		C(graph, portInfoKey);

		if (layerer instanceof B.G.F.B.C) {

			B.G.F.B.C bendsLayerer = (B.G.F.B.C) layerer;

			layerPositions = bendsLayerer.b();
		}

		pipe.B();

		// --------------------------------------------------------------------
		// Cleanup data provider maps.

		graph.A(edgeFlagsMap);
		graph.A(dpKeyOutDistance);
		graph.A(dpKeyCoord);

		graph.J(س);
		graph.J(ڐ);
		graph.J(ځ);
		graph.J(ڃ);
		graph.J(ه);
		graph.A(isTDummyMap);
		graph.A(isSDummyMap);
		graph.A(tToSDummyMap);
		graph.A(sToTDummyMap);
		graph.A(isDummyMap);
		if (nodeMap != null) {
			graph.J(ع);
			graph.A(nodeMap);
		}

		if (ɹ()) {
			// the caller's cluster numbers come back
			graph.A(ظ, clusterMap);
			for (graph.base.Edge linkEdge : clusterLinkEdges) {
				if (graph.C(linkEdge)) {
					graph.I(linkEdge);
				}
			}
			clusterLinkEdges.clear();
			graph.J(ڄ);
			graph.A(ownClusterMap);
			graph.A(preferredEdgeMap);
		}

		this.computationTime = System.currentTimeMillis() - startTime;

		if (printStats) {
			System.out.println("\nRunning AdvancedHierarchicLayouter");
			if (ɰ()) {
				System.out.print("\t(uses randomization, ");
			} else {
				System.out.print("\t(uses no randomization, ");
			}
			if (statsDescriptor != null) {
				System.out.println(statsDescriptor.E +

						" Container, " + statsDescriptor.C + " Drawer, " + statsDescriptor.B + " Heuristic, " +

						statsDescriptor.D + " Layering)");
				if (this.ɴ()) {
					System.out.println("\tSwimlanes (dummy nodes get " + statsDescriptor.A + " as lane id)");
				}
			}
			B.G.F.B.A_2 core2 = null;
			if (core instanceof B.G.F.B.A_2) {
				core2 = core;
			}
			System.out.println("\tGraph: " + graph.n() + " nodes, " + graph.r() + " edges");
			if (core2 != null) {
				System.out.println("\tProper Graph: " + core2.Ç());
				System.out.println("\tDrawing Graph: " + core2.Ê());
			}
			System.out.println("\tDummy Vertices: " + actualDummyCount + " (old approach: " + unsplitDummyCount + ")");
			System.out.println("\n\tTotal Execution Time: " + this.computationTime);
			System.out.println("\t\tLayering Time: " + layeringTime);
			System.out.println("\t\tSplitter Time: " + splitTime);
			if (core2 != null) {
				System.out.println("\t\tCrossing Minimization Time: " + coreTime + " \t(" + coreTime / core2.¥() + " ms/sweep, "
						+ core2.¥() + " sweeps)");
			} else {
				System.out.println("\t\tCrossing Minimization Time: " + coreTime);
			}
			System.out.println("\t\tCoordinate Assignment: " + layoutTime);
			System.out.println("\n\tLayers: " + nLayers);
			System.out.println("\tCrossings: " + ʅ());
		}
	}

	/**
	 * Returns the node type of a layer with respect to the types of its nodes
	 * in a node map.
	 *
	 * @param layer
	 *            the layer to classify
	 * @param nodeTypes
	 *            the node map with the type of each node
	 * @return one of the node type constants
	 */
	public static Object B(graph.base.NodeList layer, graph.base.ArcCosts nodeTypes) {
		int unknownCount = 0;
		int normalCount = 0;
		int labelCount = 0;
		int dummyCount = 0;
		int bendCount = 0;
		int layerCount = 0;
		for (graph.base.ListCell nIt = layer.K(); nIt != null; nIt = nIt.C()) {
			Object type = nodeTypes.D(nIt.A());
			if (type == null) {
				++unknownCount;
			} else if (type == T.ٽ) {
				++normalCount;
			} else if (type == T.ف) {
				++dummyCount;
			} else if (type == T.ٹ) {
				++bendCount;
			} else if (type == T.ڏ) {
				++labelCount;
			}
			++layerCount;
		}
		if (layerCount == unknownCount) {
			return T.ٽ;
		}
		layerCount = layerCount - unknownCount;
		if (layerCount == labelCount) {
			return T.ڏ;
		}
		if (layerCount == bendCount) {
			return T.ٹ;
		}
		if (layerCount == labelCount + bendCount) {
			return T.ٹ;
		}
		if (layerCount == dummyCount + bendCount) {
			return T.ف;
		}
		if (layerCount == normalCount + bendCount + labelCount) {
			return T.ٽ;
		}
		if (dummyCount > 0) {
			return T.ف;
		}
		return T.ٽ;
	}

	/**
	 * Calls D on each of the given edges and afterwards puts back their
	 * source and target ports.
	 */
	private void C(Graph graph, graph.base.EdgeSet iepiInfo) {
		// Ports are read before D and the path reset, then written back, so both calls leave the
		// edge end points unchanged.
		graph.base.EdgeCursor yieldIt = iepiInfo.Ė();

		while (yieldIt.C()) {
			graph.base.Edge e = yieldIt.K();
			layout.geom.Point spo = graph.S(e);
			layout.geom.Point tpo = graph.O(e);

			graph.D(e);

			graph.base.ItemList bends = graph.R(e);
			bends.reverse();
			graph.B(e, bends);

			// restore the ports saved above, at the same points: the old target end is the new source end
			graph.D(e, tpo);
			graph.B(e, spo);

			yieldIt.B();
		}
	}

	/**
	 * Splits edges that span several layers with dummy nodes and restores the
	 * original edges afterwards.
	 */
	class _A {

		/**
		 * Splits the edges into smaller edges by introducing additional dummy
		 * nodes.
		 *
		 * @param graph
		 *            the graph whose edges are to be split
		 * @param layers
		 *            the layer of each node
		 * @param sourceMap
		 *            receives the original edge of each inserted dummy node
		 */
		public void B(Graph graph, graph.base.Embedding layers, graph.base.Embedding sourceMap) {
			graph.base.Edge[] origEdges = graph.x();
			for (int i = 0; i < origEdges.length; ++i) {
				graph.base.Edge origEdge = origEdges[i];

				graph.base.Node source = origEdge.G();
				graph.base.Node target = origEdge.E();

				// n is the layer span. Spans of 1 or less, including edges pointing to a lower
				// layer, are left untouched.
				int n = layers.A(target) - layers.A(source);
				// With splitting on, a span above 2 gets only two dummies, one just below the
				// target (s_e) and one just above the source (t_e). No edge joins t_e and s_e.
				if (n > 2 && longEdgeSplitting) {
					{
						/*** introduce t(e) vertice ***/
						graph.base.Node t_e = graph.o();
						isTDummyMap.A(t_e, true);
						isDummyMap.A(t_e, true);
						graph.A(t_e, 1.0, 1.0);
						graph.A(t_e, layout.geom.Point.B);

						graph.base.Edge e = graph.A(source, t_e);
						// The first segment takes the original source port and the last segment
						// takes the original target port.
						graph.A(e, graph.N(origEdge));

						layers.A(t_e, layers.A(source) + 1);
						sourceMap.A(t_e, origEdge);

						/*** introduce s(e) vertice ***/
						graph.base.Node s_e = graph.o();
						isSDummyMap.A(s_e, true);
						isDummyMap.A(s_e, true);
						tToSDummyMap.A(t_e, s_e);
						sToTDummyMap.A(s_e, t_e);
						graph.A(s_e, 1.0, 1.0);
						graph.A(s_e, layout.geom.Point.B);

						graph.base.Edge e_2 = graph.A(s_e, target);
						graph.C(e_2, graph.U(origEdge));

						layers.A(s_e, layers.A(target) - 1);
						sourceMap.A(s_e, origEdge);

						if (ɹ()) {
							int lane;
							// A dummy inherits the lane only when both end nodes share a cluster
							// other than -1. Otherwise it gets -1.
							if (A(source, target)) {
								lane = ownClusterMap.A(source);
							} else {
								lane = -1;
							}
							ownClusterMap.A(t_e, lane);
							ownClusterMap.A(s_e, lane);

							if (preferredEdgeMap.B(origEdge)) {
								preferredEdgeMap.A(e, true);
								preferredEdgeMap.A(e_2, true);
							}
						}
						// The original edge leaves the graph here. The restore method A reinserts
						// it.
						graph.I(origEdge);
					}
				} else if (n > 1) {
					graph.base.Node newVertice = null;
					graph.base.Node predecessor = source;
					graph.base.Node target_n = target;

					while (n > 1) {
						/*** introduce new vertice ***/
						newVertice = graph.o();
						isDummyMap.A(newVertice, true);
						graph.A(newVertice, 1.0, 1.0);
						graph.A(newVertice, layout.geom.Point.B);

						graph.base.Edge insertedEdge = graph.A(predecessor, newVertice);
						if (predecessor == source) {
							graph.A(insertedEdge, graph.N(origEdge));
						}

						layers.A(newVertice, layers.A(predecessor) + 1);
						sourceMap.A(newVertice, origEdge);
						predecessor = newVertice;
						n--;

						if (ɹ()) {
							int lane;
							if (A(source, target_n)) {
								lane = ownClusterMap.A(source);
							} else {
								lane = -1;
							}

							ownClusterMap.A(newVertice, lane);

							if (preferredEdgeMap.B(origEdge)) {
								preferredEdgeMap.A(insertedEdge, true);
							}

						}
					}
					graph.base.Edge insertedEdge = graph.A(newVertice, target_n);

					if (ɹ() && preferredEdgeMap.B(origEdge)) {
						preferredEdgeMap.A(insertedEdge, true);
					}
					graph.C(insertedEdge, graph.U(origEdge));
					graph.I(origEdge);
				}
			}
		}

		private boolean A(graph.base.Node source, graph.base.Node target_n) {
			return ɹ() && ownClusterMap.A(source) == ownClusterMap.A(target_n)
					&& ownClusterMap.A(source) != -1;
		}

		/**
		 * Restores the original edges and removes the s(e) and t(e) vertices
		 * from the given graph.
		 */
		public void A(Graph graph, graph.base.Embedding layers, graph.base.Embedding sourceMap) {
			graph.base.NodeCursor ni = graph.v();
			while (ni.C()) {
				graph.base.Node t_e = ni.I();

				// Only t(e) nodes rebuild their edge. The matching s(e) is reached through tToSDummyMap, so
				// s(e) nodes themselves are skipped.
				if (isTDummyMap.B(t_e) || isSDummyMap.B(t_e)) {
					if (isTDummyMap.B(t_e)) {
						// t(e) node
						graph.base.Edge origEdge = (graph.base.Edge) sourceMap.D(t_e);
						graph.A(origEdge);

						// fix line and length
						graph.base.ItemList line = new graph.base.ItemList();

						// The line consists of the source port, bends and target port of the first
						// segment, followed by those of the last segment.
						graph.base.Edge firstEdge = t_e.a();
						line.add(graph.S(firstEdge));
						line.A(graph.P(firstEdge));
						line.add(graph.O(firstEdge));

						graph.base.Edge secondEdge = ((graph.base.Node) tToSDummyMap.D(t_e)).W();
						line.add(graph.S(secondEdge));
						line.A(graph.P(secondEdge));
						line.add(graph.O(secondEdge));

						graph.B(origEdge, line);

					}
				} else {
					graph.base.Edge origEdge = (graph.base.Edge) sourceMap.D(t_e);
					// A chain whose original edge is already back in the graph is skipped, so each
					// chain is rebuilt once even though every dummy in it is visited.
					if (origEdge != null && !graph.C(origEdge)) {
						// go back to the first dummy node of the chain
						for (graph.base.Node predecessor = t_e.X().K().G(); sourceMap.D(predecessor) != null; predecessor = t_e
								.X().K().G()) {
							t_e = predecessor;
						}
						graph.A(origEdge);
						graph.base.Edge currentEdge = t_e.a();
						graph.base.ItemList line = new graph.base.ItemList();
						// collect ports and bends along the chain
						for (; sourceMap.D(currentEdge.E()) != null; currentEdge = currentEdge.E().W()) {
							layout.geom.Point pOut = graph.S(currentEdge);
							line.add(pOut);
							line.A(graph.P(currentEdge));
							layout.geom.Point pIn = graph.O(currentEdge);
							// A target port equal to the source port is dropped so the point does
							// not appear twice.
							if (!pIn.equals(pOut)) {
								line.add(pIn);
							}
						}

						layout.geom.Point pOut = graph.S(currentEdge);
						line.add(pOut);
						line.A(graph.P(currentEdge));
						layout.geom.Point pIn = graph.O(currentEdge);
						if (!pIn.equals(pOut)) {
							line.add(pIn);
						}

						graph.B(origEdge, line);
					}
				}
				ni.B();
			}
			// Dummies are removed only in a second pass, because the rebuilding above still reads
			// the segments attached to them.
			ni = graph.v();
			while (ni.C()) {
				graph.base.Node current = ni.I();
				if (sourceMap.D(current) != null) {
					graph.C(current);
				}
				ni.B();
			}
		}
	}

	/**
	 * Comparator that orders nodes by their layer.
	 */
	class _B implements Comparator {

		graph.base.Embedding B;
		public _B(graph.base.Embedding layerMap) {
			this.B = layerMap;
		}

		/**
		 * Orders nodes by ascending layer number and treats nodes on the same layer as equal.
		 */
		@Override
		public int compare(Object o1, Object o2) {
			int lo1 = B.A(o1);
			int lo2 = B.A(o2);

			if (lo1 < lo2) {
				return -1;
			} else if (lo1 > lo2) {
				return 1;
			}
			return 0;
		}
	}
}
