/*
 * Runs a configurable routing pipeline repeatedly on the same graph within a time and pass budget,
 * keeping the best result. prepare builds a LayoutRun, a GatewayLabeler and CostSettings from the
 * fields, wires them into a LayoutPipeline, and loops. Each pass optionally reshuffles the graph
 * elements, optionally reorders partitions, runs the pipeline, scores bends and crossings, and
 * saves the node and edge layouts when the score improves. Afterwards the saved layouts are
 * written back, partition renderers are built and the temporary maps are released. A pipeline
 * exception ends the loop and is rethrown wrapped in a RuntimeException.
 */
package layout.routing;

import graphlib.algo.ScratchBuffer;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Node;
import graph.base.NodeCursor;
import graphlib.base.ResultGraph;
import app.edit.edge.Layer;
import layout.edge.PolylineLayout;
import geom.NodeBounds;
import layout.edge.DefaultNodeLayout;
import layout.edge.AbstractLayouter;
import layout.edge.Graph;
import graphlib.layout.GraphKeys;
import layout.edge.WrappingGraphMapper;
import graphlib.layout.orthogonal.LayoutResult;
import graphlib.layout.orthogonal.LayoutRun;
import layout.hierarchic.Layerer;
import app.layering.LayerRegion;
import app.layering.NodeColors;
import app.layering.SwimlaneLayout;
import app.connector.ConnectorOptimizer;
import graphlib.layout.routing.edges.CostSettings;
import graphlib.layout.routing.edges.EdgeRoutingSpec;
import layout.edge.routing.options.DefaultOptionTarget;
import graphlib.layout.routing.edges.LabelStage;
import graphlib.layout.ortho.shape.Direction;
import layout.edge.routing.pipeline.LayoutPipeline;
import java.awt.Point;
import java.util.Iterator;
import layout.backend.StatisticsTool;
import planar.staugment.EdgeLabels;
import app.braid.layout.GatewayLabeler;

public class TimedLayoutRunner extends AbstractLayouter implements EdgeRoutingSpec {
	public static final byte EDGE_STYLE_DEFAULT = 0; 
	public static final byte EDGE_STYLE_ALTERNATE = 1;
	
	protected short sideMode = 0;
	
	/**
	 * Despite its name this is an edge map: computeEdgeFlags labels the edges it contains with 1
	 * and all others with 0, and dereferences it, so it must be set before the first prepare.
	 */
	private EdgeMap fixedNodes;
	private int edgeSpacing = 3;
	private boolean verifyPartition = false;
	private int passCount  = 25;

	private LayoutStatistics statistics = null;
	
	private Layerer routing;
	
	private int phaseCount = 3;
	
	private ResultGraph currentGraph;
	private boolean keepEdgeBends;
	private boolean fastMode = false;
	private boolean mergeNodes = false;
	private boolean preserveLayout = false;
	
	private int cycleCount = 1;
	private boolean annotateEdges;
	
	private boolean incremental = true;
	
	private NodeColors partition;
	private Embedding constraints;
	
	/**
	 * Replaced on every prepare; getLayoutResult dereferences it, so it needs a prior prepare.
	 */
	private LayoutRun layoutResult;
	
	private GatewayLabeler edgeOrdering;
	private CostSettings costSettings;
	private ConnectorOptimizer costFunction;
	
	private byte edgeStyle = EDGE_STYLE_DEFAULT;
	
	private Direction edgeOrder = Direction.DEFAULT;
	
	private boolean allowSwaps = true;
	private boolean compactEdges = false;
	
	private int maxEdgeLength = 5;
	private int nodeSpacing = 5;
	
	/**
	 * Hold the node and edge layouts of the best pass; created at the start of prepare and
	 * released on both the normal and the failing exit.
	 */
	private Embedding savedNodeAttrs;
	private EdgeMap savedEdgeAttrs;
	
	/**
	 * Given in seconds: the loop compares elapsed milliseconds against timeLimit * 1000.
	 */
	private long timeLimit;
	/**
	 * Weight of bends against crossings in the per-pass score; crossings get 1 - bendWeight.
	 */
	private double bendWeight;
	
	private Layer partitionLabels;
	
	private EdgeLabels edgeFlags;
	private DefaultNodeLayout[][] partitionBounds = null;
	private boolean partitionEnabled = false;
	private int partitionDepth = 5;
	/**
	 * Upper bound on loop passes; since the loop is a do-while, one pass always runs even when
	 * this or the time limit is 0.
	 */
	private int maxPasses = 5;
	
	/**
	 * Supplies the element order refreshElements reinserts in on each incremental pass.
	 */
	private ScratchBuffer nodeScratch;

	private Node rootNode = null;
	
	public TimedLayoutRunner() {
		init();
		
		nodeScratch = new ScratchBuffer();
	}
	
	/**
	 * @param rootNode
	 *            The rootNode to set.
	 */
	public void setRootNode(Node rootNode) {
		this.rootNode = rootNode;
	}

	/**
	 * @param preserve The preserveLayout to set.
	 */
	public void setPreserveLayout(boolean preserve) {
		this.preserveLayout = preserve;
	}
	
	public Layerer getRouting() {
		return routing;
	}
	
	public void setRouting(Layerer r) {
		this.routing = r;
	}
	
	public ConnectorOptimizer getCostFunction() {
		return costFunction;
	}
	
	public void setCostFunction(ConnectorOptimizer func) {
		this.costFunction = func;
	}
	
	public void setMergeNodes(boolean merge) {
		this.mergeNodes = merge;
	}
	
	/**
	 * Creates the ConnectorOptimizer when none is set; setCostScale and setCostLimit do not, so
	 * they need this or setCostFunction called first.
	 */
	public void setCostWeights(int crossings, int nbends, int ewt) {
		if (costFunction == null) {
			costFunction = new ConnectorOptimizer();
		}
		costFunction.setCrossingWeight(crossings);
		costFunction.setBendWeight(nbends);
		costFunction.setEdgeWeight(ewt);
	}
	
	public void setCostScale(double lengthFactor) {
		costFunction.setUnitLength(lengthFactor);
	}
	
	public void setCostLimit(int threshold) {
		costFunction.setThreshold(threshold);
	}
	
	public void setMaxPasses(int pass) {
		this.maxPasses = pass;
	}

	public int getMaxPasses() {
		return maxPasses;
	}

	public int getPartitionDepth() {
		return this.partitionDepth;
	}
	
	public void setPartitionDepth(int depth) {
		// Clamped to at least 5: setPartitionDepth(3) stores 5, while 8 stays 8.
		this.partitionDepth = Math.max(5, depth);
	}
	
	public void setPartitionEnabled(boolean v) {
		this.partitionEnabled = v;
	}
	/**
	 * @return Returns the partitionEnabled.
	 */
	public boolean isPartitionEnabled() {
		return partitionEnabled;
	}
	
	public Layer getPartitionLabels() {
		return partitionLabels;
	}

	/**
	 * @return Returns the verifyPartition.
	 */
	public boolean isVerifyPartition() {
		return verifyPartition;
	}
	/**
	 * @param verifyEnabled The verifyPartition to set.
	 */
	public void setVerifyPartition(boolean verifyEnabled) {
		this.verifyPartition = verifyEnabled;
	}
	/**
	 * @param constraints the constraints to set
	 */
	public void setConstraints(Embedding constraints) {
		this.constraints = constraints;
	}
	
	public int getMaxEdgeLength() {
		return maxEdgeLength;
	}
	
	public void setMaxEdgeLength(int l) {
		this.maxEdgeLength = l;
	}
	
	public double getBendWeight() {
		return bendWeight;
	}
	
	public void setBendWeight(double w) {
		this.bendWeight = w;
	}
	
	public long getTimeLimit() {
		return timeLimit;
	}
	
	public void setTimeLimit(long l) {
		this.timeLimit = l;
	}
	
	public int getNodeSpacing() {
		return nodeSpacing;
	}
	
	public void setNodeSpacing(int spc) {
		this.nodeSpacing = spc;
	}
	
	public void setEdgeStyle(byte style) {
		this.edgeStyle = style;
	}
	
	public byte getEdgeStyle() {
		return edgeStyle;
	}
	
	/**
	 * @param partition the partition to set
	 */
	public void setPartition(NodeColors partition) {
		this.partition = partition;
	}
	
	/**
	 * @return Returns the keepEdgeBends.
	 */
	public boolean isKeepEdgeBends() {
		return keepEdgeBends;
	}
	/**
	 * @param keepBends The keepEdgeBends to set.
	 */
	public void setKeepEdgeBends(boolean keepBends) {
		this.keepEdgeBends = keepBends;
	}
	
	/**
	 * @return Returns the cycleCount.
	 */
	public int getCycleCount() {
		return cycleCount;
	}
	/**
	 * @param cycles The cycleCount to set.
	 */
	public void setCycleCount(int cycles) {
		this.cycleCount = cycles;
	}
	/**
	 * @return Returns whether the edges are annotated.
	 */
	public boolean isAnnotateEdges() {
		return annotateEdges;
	}
	/**
	 * @param annotate The annotateEdges to set.
	 */
	public void setAnnotateEdges(boolean annotate) {
		this.annotateEdges = annotate;
	}
	
	/**
	 * @return Returns the fastMode.
	 */
	public boolean isFastMode() {
		return fastMode;
	}
	
	/**
	 * @param worse The fastMode to set.
	 */
	public void setFastMode(boolean worse) {
		this.fastMode = worse;
	}
	
	public ResultGraph getCurrentGraph() {
		return currentGraph;
	}
	
	/**
	 * @return Returns the passCount.
	 */
	public int getPassCount() {
		return passCount;
	}
	
	/**
	 * @param count The passCount to set.
	 */
	public void setPassCount(int count) {
		this.passCount = count;
	}
	
	/**
	 * @return Returns the sideMode.
	 */
	public short getSideMode() {
		return sideMode;
	}
	
	/**
	 * @param mode The sideMode to set.
	 */
	public void setSideMode(short mode) {
		this.sideMode = mode;
	}
	
	public void setFixedNodes(EdgeMap fixed) {
		this.fixedNodes = fixed;
	}
	
	public void setEdgeSpacing(int spc) {
		this.edgeSpacing = spc;
	}
	
	public int getEdgeSpacing() {
		return edgeSpacing;
	}

	public LayoutResult getLayoutResult() {
		return layoutResult.getResult();
	}
	
	public LayoutStatistics getStatistics() {
		return statistics;
	}

	public boolean isCompactEdges() {
		return compactEdges;
	}
	
	public void setCompactEdges(boolean compact) {
		this.compactEdges = compact;
	}

	@Override
	public boolean isApplicable(Graph graph) {
		return true;
	}

	public void setPhaseCount(int phases) {
		this.phaseCount = phases;
	}

	/**
	 * @return Returns the phaseCount, which is always reset to 3.
	 */
	public int getPhaseCount() {
		// prepare reads the field directly, so a value from setPhaseCount reaches the LayoutRun
		// only until this getter overwrites it with 3.
		phaseCount = 3;
		return phaseCount;
	}

	/**
	 * @return Returns the incremental state.
	 */
	public boolean isIncremental() {
		return incremental;
	}

	public void setIncremental(boolean enable) {
		this.incremental = enable;
	}

	public void setEdgeOrdering(Direction order) {
		this.edgeOrder = order;
	}

	public void setAllowSwaps(boolean swap) {
		this.allowSwaps = swap;
	}
	
	@Override
	public void prepare(Graph graph) {
		// Regions are filled only when both partition and constraints are set, since each node's
		// region is looked up in constraints.
		if (partition != null && constraints != null) {
			updateNodeMap(graph);
		}

		// edgeFlags is computed once, on the first prepare, and reused by later calls.
		if (edgeFlags == null) {
			computeEdgeFlags(graph);
		}
		
		// Shared by the LayoutRun (setEdgeMap) and the GatewayLabeler (setSameSet), and released
		// on both exit paths.
		EdgeMap connectionCounts = graph.createEdgeMap();
		
		this.layoutResult = new LayoutRun();
		layoutResult.setAllowSwaps(allowSwaps);
		layoutResult.setCompactEdges(compactEdges);
		layoutResult.setEdgeStyle(edgeStyle);
		layoutResult.setPartition(partition);
		layoutResult.setEdgeFlags(edgeFlags);
		layoutResult.setFastMode(fastMode);
		layoutResult.setCycleCount(cycleCount);
		layoutResult.setKeepEdgeBends(keepEdgeBends);
		layoutResult.setEdgeMap(connectionCounts);
		layoutResult.setRouting(routing);
		layoutResult.setRootNode(rootNode);
		layoutResult.setPhaseCount(phaseCount);
		layoutResult.setIncremental(incremental);
		layoutResult.setMaxEdgeLength(maxEdgeLength);
		layoutResult.setNodeSpacing(nodeSpacing);
		
		edgeOrdering = new GatewayLabeler();
		edgeOrdering.setOrientation(edgeOrder);
		edgeOrdering.setSizeMap(partition);
		edgeOrdering.setRouter(new DefaultOptionTarget());
		edgeOrdering.setEdgeKinds(edgeFlags);
		edgeOrdering.setSameSet(connectionCounts);
		
		costSettings = new CostSettings();
		costSettings.setPassCount(getPassCount());
		costSettings.setSideMode(sideMode);
		costSettings.setEdgeSpacing(edgeSpacing);
		
		LayoutPipeline ppasm = new LayoutPipeline();

		ppasm.setLayoutRun(layoutResult);
		ppasm.setOrdering(edgeOrdering);
		ppasm.setCostFunction(costFunction);
		ppasm.setMergeNodes(mergeNodes);
		ppasm.setPreserveLayout(preserveLayout);
		ppasm.setCostSettings(costSettings);
		ppasm.setRepeatable(true);
		ppasm.setSkipCheck(false);
		ppasm.setPassCount(passCount);
		
		// The label stage is added only when annotating, and labels are enabled only if the graph
		// provides LABEL_KEY data.
		if (annotateEdges) {
			ppasm.addStage(new LabelStage());
			ppasm.setLabelsEnabled((graph.getDataProvider(GraphKeys.LABEL_KEY) != null));
		}
		
		this.statistics = new LayoutStatistics(graph);
		
		savedNodeAttrs = graph.createNodeMap();
		savedEdgeAttrs = graph.createEdgeMap();
		
		// best starts at Double.MAX_VALUE, so the first finite score is always saved; after the
		// loop it also tells whether anything was saved.
		double best = Double.MAX_VALUE;
		
		boolean error = false;
		Exception failure = null;
		StatisticsTool t = new StatisticsTool(); 
		long start = System.currentTimeMillis();
		do {
			statistics.iterations++;

			// In incremental mode every pass reinserts all elements in a new order before routing.
			if (incremental) {
				this.refreshElements(graph);
			}
			
			if (partition != null && constraints != null && partitionEnabled) {
				SwimlaneLayout.optimizeOrder(graph, partition, !incremental, partitionDepth);
			}
			
			try {
				ppasm.run(graph);
			} catch (Exception ex) {
				ex.printStackTrace();
				
				// On failure the loop stops; prepare puts back the best saved layout, if any,
				// releases the maps it created and throws.
				error = true;
				failure = ex;
				break;
			}
			
			currentGraph = this.layoutResult.layoutGraph();

			t.collectStatistics(graph);
			
			// keep the layout with the lowest weighted sum of bends and crossings
			double current = bendWeight*(double)t.getBends() 
				+ (1.0-bendWeight)*(double)t.getCrossingCount();
			
			// The comparison is strict, so on a tie the earlier layout is kept; partition bounds
			// are taken before partition.resetAll clears the partition.
			if (current < best) {
				saveResults(graph);
				if (partition != null) {
					this.partitionBounds = layoutResult.getPartitionBounds();
					partition.resetAll();
				}
				best = current;

				statistics.readCrossings(t);
				
				statistics.bestWidth = 
					layoutResult.getResult().getWidth();
				statistics.bestHeight = 
					layoutResult.getResult().getHeight();
			}
			
			if (currentGraph != null) {
				NodeCursor nc0 = currentGraph.cursor();
				while(nc0.valid()) {
					nc0.next();
				}
			}
			
			// Totals cover every pass, not just the best one.
			statistics.bendsTotal += t.getBends();
			statistics.crossingsTotal += t.getCrossingCount();
			
			statistics.addIterationTimes(ppasm.getMetrics());
			statistics.addPhaseTimes(layoutResult.getResult());
		} while (System.currentTimeMillis() - start < timeLimit * 1000L
				&& statistics.iterations < maxPasses);
		
		// If the first pass fails, nothing was saved and the graph is left as the pipeline left
		// it; otherwise the best layout is restored before rethrowing.
		if (error) {
			if (best < Double.MAX_VALUE) {
				restoreResults(graph);
			}
			graph.releaseEdgeMap(connectionCounts);
			graph.releaseEdgeMap(this.savedEdgeAttrs);
			graph.releaseNodeMap(this.savedNodeAttrs);
			throw new RuntimeException(failure);
		}
		
		// The saved best layouts overwrite whatever the last pass left on the graph.
		restoreResults(graph);
		
		// Measured in milliseconds from before the first pass, including the restore.
		statistics.totalTime = (System.currentTimeMillis() - start);

		// The renderer and the applied bounds come from the best pass, not the last one.
		if (partition != null) {
			this.partitionLabels = 
				SwimlaneLayout.createRenderer(graph, partition, partitionBounds);
			partition.apply(partitionBounds);
			if (this.verifyPartition) {
				checkPartitionBounds(graph, partition, partitionBounds);
			}
		}
		
		graph.releaseEdgeMap(connectionCounts);
		graph.releaseEdgeMap(this.savedEdgeAttrs);
		graph.releaseNodeMap(this.savedNodeAttrs);
	}

	/**
	 * All edges are removed before any node, and edges are reinserted only after every node is
	 * back, so each edge's endpoints are present when it returns.
	 */
	private void refreshElements(Graph graph) {
		// All elements are taken out and put back in the order the scratch buffer gives them, so
		// that each pass starts from another order.
		Node[] nodes = graph.nodeArray();
		Edge[] edges = graph.edgeArray();
		
		nodeScratch.store(nodes);
		nodeScratch.store(edges);

		for (int i = 0; i < edges.length; ++i) {
			graph.removeEdge(edges[i]);
		}
		
		for (int i = 0; i < nodes.length; ++i) {
			graph.removeNode(nodes[i]);
			graph.reInsertNode(nodes[i]);
		}
		
		for (int i = 0; i < edges.length; ++i) {
			graph.reInsertEdge(edges[i]);
		}
	}
	
	/**
	 * For a WrappingGraphMapper the region is looked up by the node's key, but the graph's own
	 * node is what gets added to it.
	 */
	private void updateNodeMap(Graph graph) {
		NodeCursor c = graph.nodes();
		while (c.valid()) {
			Node n = c.node();
			Node nk = (graph instanceof WrappingGraphMapper) ? 
					(Node)((WrappingGraphMapper)graph).getNodeKey(n) : n;
			
			((LayerRegion)constraints.get(nk)).addNode(n);
			c.next();
		}
	}
	
	/**
	 * Edges of a WrappingGraphMapper are checked against fixedNodes by their key, while the label
	 * is set on the graph's own edge.
	 */
	private void computeEdgeFlags(Graph graph) {
		edgeFlags = new EdgeLabels(graph);
		
		EdgeCursor ec = graph.edges();
		
		while (ec.valid()) {
			Edge e = ec.edge();
			
			Edge ek = (graph instanceof WrappingGraphMapper) ? 
					(Edge)((WrappingGraphMapper)graph).getEdgeKey(e) : e;
			
			if (fixedNodes.contains(ek)) {
				edgeFlags.setLabel(e, 1);
			} else {
				edgeFlags.setLabel(e, 0);
			}
			ec.next();
		}
	}

	/**
	 * Stores, for each node and edge, whatever getNodeLayout and getEdgeLayout return;
	 * restoreResults writes these values back.
	 */
	private void saveResults(Graph graph) {
		NodeCursor nc = graph.nodes();
		while (nc.valid()) {
			Node n = nc.node();
			savedNodeAttrs.set(n, graph.getNodeLayout(n));
			nc.next();
		}
		
		EdgeCursor ec = graph.edges();
		while (ec.valid()) {
			Edge e = ec.edge();
			savedEdgeAttrs.set(e, graph.getEdgeLayout(e));
			ec.next();
		}
	}
	
	private void restoreResults(Graph graph) {
		NodeCursor nc = graph.nodes();
		while (nc.valid()) {
			Node n = nc.node();
			graph.setNodeLayout(n, (DefaultNodeLayout)savedNodeAttrs.get(n));
			nc.next();
		}
		
		EdgeCursor ec = graph.edges();
		while (ec.valid()) {
			Edge e = ec.edge();
			graph.setEdgeLayout(e, (PolylineLayout)savedEdgeAttrs.get(e));
			ec.next();
		}
	}
	
	/**
	 * Corners 0 and 2 of each region index the bounds table, and the min/max of their positions
	 * form the rectangle. For example, (10,20) and (50,5) give x 10, y 5, width 40, height 15.
	 * Each node outside it is printed, and true is returned if any was.
	 */
	private boolean checkPartitionBounds(Graph graph, NodeColors partition, DefaultNodeLayout[][] bounds) {
		boolean rcode = false;
		Iterator i = partition.regions();
		while (i.hasNext()) {
			LayerRegion r = (LayerRegion)i.next();
			Point[] corners = r.getCorners();
			
			DefaultNodeLayout ir1 = bounds[corners[0].x][corners[0].y];
			DefaultNodeLayout ir2 = bounds[corners[2].x][corners[2].y];
			
			double minx = Math.min(ir1.x, ir2.x);
			double maxx = Math.max(ir1.x, ir2.x);

			double miny = Math.min(ir1.y, ir2.y);
			double maxy = Math.max(ir1.y, ir2.y);
			
			NodeBounds db = new NodeBounds(minx, miny, maxx-minx, maxy-miny);
			
			NodeCursor nc = r.getNodes().cursor();
			while (nc.valid()) {
				Node n = nc.node();
				
				Node nk = (graph instanceof WrappingGraphMapper) ? 
						(Node)((WrappingGraphMapper)graph).getNodeKey(n) : n;
				
				if (!db.contains(graph.getNodeLayout(n))) {
					System.out.println("Node " + nk.toString() + " not in partition!");
					System.out.println("\t(" + graph.getNodeLayout(n) + " not in " + db + ")");
					rcode = true;
				}
				nc.next();
			}
		}

		return rcode;
	}
}
