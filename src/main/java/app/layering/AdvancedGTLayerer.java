/*
 * Produces a linear node ordering for hierarchic layout and makes every edge point forward in it.
 * When a NodeColors layering is set, assignLayers first adds a chain of border nodes and ties each
 * layer's nodes between that layer's upper and lower border. When refine is set, it rewires a
 * candidate subtree using node copies. It then sets per-edge direction values, collects and sorts
 * the nodes, nudges low-degree nodes next to a neighbour, writes ranks into the embedding and
 * reverses every edge that points backward. The border nodes remain in the graph until
 * getLayerPositions reads their y-centers and removes them, so that call must come after
 * coordinates exist.
 */
package app.layering;

import graph.base.ArcCosts;
import graph.base.BaseGraph;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import graph.util.MarkerBase;
import layout.edge.Graph;
import layout.hierarchic.Layerer;
import planar.staugment.EdgeConstraints;
import planar.staugment.LayererBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Computes a node ordering, reverses edges against it and uses dummy nodes for inserted layers
 */
public class AdvancedGTLayerer extends LayererBase implements Layerer {
	private static final byte UNSET = -1;
	
	/**
	 * Optional layer regions; when null, no border nodes are inserted and layerSet and layerNodes
	 * stay unset.
	 */
	private NodeColors layering;
	/**
	 * Node that selectCandidates forces to be picked first; assignLayers also leaves it out of the
	 * neighbour nudging.
	 */
	private Node firstNode;
	/**
	 * Whether firstNode has already been picked in this run; init resets it.
	 */
	private boolean firstDone;
	private EdgeConstraints constraints;
	/**
	 * When true, assignLayers gives every edge the direction value 1.
	 */
	private boolean isTight;
	/**
	 * Marks the border nodes created by insertDummyNodes.
	 */
	private Embedding layerSet;
	/**
	 * Border chain indexed by layer boundary; LayerRegion y and bottom values are used directly as
	 * indices, so they must lie between 0 and the layer count.
	 */
	private Node[] layerNodes;
	
	// set when ceratin parts of the acyclic partitioning should be computed
	private boolean refine = false;
	/**
	 * Marks the nodes of the subtree that computeOrdering duplicates; findRootNode picks its root
	 * from these.
	 */
	private Embedding candidates;
	/**
	 * Maps each candidate node to the copy created for it in computeOrdering.
	 */
	private Embedding copies;
	/**
	 * Marks the subtree's edges; only these are followed by visitDfs, and only these are reversed
	 * near the end of assignLayers when refine is set.
	 */
	private EdgeMap edgeFilter;
	/**
	 * Finish number of each node from visitDfs; isAncestor reads it together with preOrder.
	 */
	private Embedding postOrder;
	/**
	 * Number of nodes that had already finished when a node was entered; see visitDfs.
	 */
	private Embedding preOrder;
	/**
	 * DFS counter, incremented only when a node finishes.
	 */
	private int counter;
	
	/**
	 * Layer id of the first node handled by the last processCandidates call; -1 until one is
	 * recorded.
	 */
	private int refLayer = -1;
	/**
	 * Layer ids read from the graph under LAYER_ID_KEY when refine is set.
	 */
	private ArcCosts layerMap;
	
	/**
	 * For each node index, the number of out-edges with direction value 1; initialize fills it.
	 */
	private int[] counts;
	
	// ----------------------- initialization and setting ------------------------------
	
	@Override
	public void init(BaseGraph Graph) {
		super.init(Graph);
		// counts is indexed by node index, so its size is fixed to the node count at the time of
		// the call; assignLayers calls init again after nodes have been added.
		this.counts = new int[Graph.nodeCount()];
		// Lets selectCandidates force firstNode once more in the new run.
		this.firstDone = false;
	}
	
	public void setFirstNode(Node home) {
		this.firstNode = home;
	}
	
	public void setLayering(NodeColors layering) {
		this.layering = layering;
	}
	
	public void setConstraints(EdgeConstraints con) {
		this.constraints = con;
	}
	
	public void setEdgeFilter(EdgeMap map) {
		this.edgeFilter = map;
	}
	
	public void setCandidates(Embedding list) {
		this.candidates = list;
	}
	
	public void setEnabled(boolean set) {
	}

	public void setTight(boolean tight) {
		this.isTight = tight;
	}
	
	/**
	 * Creates layer count plus one border nodes, chained from top to bottom. For each layer it
	 * adds an edge from the layer's top border to each member node and from each member node to
	 * the bottom border. For example, a layer with y 1 and bottom 2 links border 1 to each of its
	 * nodes and each node to border 2. Returns the top of the chain.
	 */
	private Node insertDummyNodes(Graph graph, EdgeConstraints c) {
		// creates a chain of dummy nodes, one per layer border
		this.layerSet = graph.createNodeMap();
		this.layerNodes = new Node[layering.getLayerCount() + 1];
		
		for (int i = 0; i < layerNodes.length; ++i) {
			this.layerNodes[i] = graph.createNode();
			this.layerSet.setBool(this.layerNodes[i], true);
			
			if (i > 0) {
				graph.createEdge(this.layerNodes[i - 1], this.layerNodes[i]);
			}
		}
		
		Iterator iter = this.layering.layers();
		while (iter.hasNext()) {
			LayerRegion layer = (LayerRegion) iter.next();
			Node pred = this.layerNodes[layer.getY()];
			Node succ = this.layerNodes[layer.getBottom()];
			
			NodeCursor nc = layer.getNodes().nodes();
			while (nc.ok()) {
				Node curr = nc.node();
				graph.createEdge(pred, curr);
				graph.createEdge(curr, succ);
				nc.next();
			}
		}
		
		return this.layerNodes[0]; // first of chain
	}
	
	/**
	 * Returns the first neighbour that is not a border node, or null when there is none. Without a
	 * layering the first neighbour is returned, and layerSet is never read.
	 */
	private Node findOutsideNeighbor(Node v) {
		// finds a node, which is not part of the inserted layer
		NodeCursor nc = v.neighbors();
		while (nc.ok()) {
			Node w = nc.node();
			if (this.layering == null || !this.layerSet.getBool(w)) {
				return w;
			}
			nc.next();
		}
		
		return null;
	}
	
	/**
	 * Returns the first candidate, in graph order, that has no incoming filtered edge, or null if
	 * there is no such node.
	 */
	private Node findRootNode() {
		NodeCursor nc = graph.nodes();
		while (nc.ok()) {
			Node curr = nc.node();
			
			// find considere root
			if (this.candidates.getBool(curr)) {
				boolean hasIngoing = false;
				
				EdgeCursor ec = curr.inEdges();
				while (ec.ok()) {
					if (this.edgeFilter.getBool(ec.edge())) {
						hasIngoing = true;
					}
					ec.next();
				}
				
				if (!hasIngoing) {
					return curr;
				}
			}
			
			nc.next();
		}
		
		return null;
	}
	
	// ------------------------ initializing new part of the algorithm ---------------------------
	
	private void computeOrdering() {
		// Numbers the subtree reachable over filtered edges, then builds a mirrored copy whose
		// edges run from child copy to parent copy. It ties the copies to outside targets,
		// reroutes the remaining edges by ancestry, and finally removes the root and its copy.
		Node root = findRootNode();
		this.preOrder = graph.createNodeMap();
		this.postOrder = graph.createNodeMap();
		
		// number nodes in pre and post order
		this.counter = 0;
		visitDfs(root);
		
		NodeList list = new NodeList();
		list.add(root);
		// The root's copy is created before the loop, so every node popped from the list already
		// has a copy.
		this.copies.set(root, graph.createNode());
		
		while (!list.isEmpty()) {
			Node curr = list.popNode();
			Node copy = (Node) this.copies.get(curr);
			
			EdgeCursor ec = curr.outEdges();
			while (ec.ok()) {
				Edge edge = ec.edge();
				Node target = edge.target();
				
				if (edgeFilter.getBool(edge)) {
					// A candidate child is queued and gets its own copy, linked from the child
					// copy to the parent's copy; any other target is linked directly to the
					// parent's copy. Each new edge is marked as filtered so later passes treat it
					// as part of the subtree.
					if (this.candidates.getBool(target)) {
						list.add(target);
						
						Node tempCopy = graph.createNode();
						copies.set(target, tempCopy);
						
						Edge tEdge = graph.createEdge(tempCopy, copy);
						edgeFilter.set(tEdge, Boolean.valueOf(true));
					}
					else {
						Edge newEdge = graph.createEdge(target, copy);
						edgeFilter.set(newEdge, Boolean.valueOf(true));
					}
				}
				ec.next();
			}
		}
		
		// add all edges that leave the given layer
		if (this.layering != null) {
			EdgeCursor outEdges = root.outEdges();
			while (outEdges.ok()) {
				Edge edge = outEdges.edge();
				
				if (edgeFilter.getBool(edge)) {
					Node target = edge.target();
					LayerRegion layer = layering.getLayer(target);
					
					// Places the target of each filtered root out-edge below its layer's top
					// border, and its copy above that layer's bottom border.
					graph.createEdge(layerNodes[layer.getY()], target);
					graph.createEdge((Node) copies.get(target), layerNodes[layer.getBottom()]);
				}
				
				outEdges.next();
			}
		}
		
		// ensure acyclic structure: check all edges
		EdgeCursor cursor = graph.edges();
		while (cursor.ok()) {
			Edge edge = cursor.edge();
			if (!edgeFilter.getBool(edge)) {
				Node source = edge.source();
				Node target = edge.target();
				Node sourceCopy = (Node) copies.get(source);
				Node targetCopy = (Node) copies.get(target);
				
				// An unfiltered edge between two candidates is left alone when its source is an
				// ancestor of its target. If the target is the ancestor, the edge is rerouted copy
				// to copy; otherwise it runs from the source's copy to the original target.
				if (candidates.getBool(source) && candidates.getBool(target)) {
					if(!isAncestor(source, target)) {
						if (isAncestor(target, source)) {
							graph.createEdge(sourceCopy, targetCopy);
							graph.removeEdge(edge);
						}
						else {
							graph.createEdge(sourceCopy, target);
							graph.removeEdge(edge);
						}
					}
				}
				
				else if (candidates.getBool(source) && !isAncestor(source, target)) {
					// The source is in the subtree but is not above the target, so the edge now
					// leaves from the source's copy.
					graph.createEdge(sourceCopy, target);
					graph.removeEdge(edge);
				}
				else if (candidates.getBool(target) && isAncestor(source, target)) {
					// The target is a candidate below an outside source, so the edge now enters
					// the target's copy.
					graph.createEdge(source, targetCopy);
					graph.removeEdge(edge);
				}
			}
			cursor.next();
		}
		
		// remove root and its copy
		graph.removeNode(root);
		graph.removeNode((Node) copies.get(root));
	}
	
	/**
	 * True when target is curr or lies below it in the DFS tree, that is, target was entered no
	 * earlier and finished no later. For example, a node numbered 2 and 5 is an ancestor of one
	 * numbered 3 and 4, but not of one numbered 6 and 7. postCurr and postTar first hold preorder
	 * numbers and then postorder numbers.
	 */
	private boolean isAncestor(Node curr, Node target) {
		int postCurr = this.preOrder.getInt(curr);
		int postTar = this.preOrder.getInt(target);
		
		if (postCurr <= postTar) {
			postCurr = this.postOrder.getInt(curr);
			postTar = this.postOrder.getInt(target);
			
			if (postTar <= postCurr) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Records preorder as the count of nodes already finished and postorder as a running finish
	 * count. Recursion follows filtered out-edges without marking visited nodes, so the filtered
	 * edges reachable from curr must contain no cycle for the recursion to end.
	 */
	private void visitDfs(Node curr) {
		this.preOrder.setInt(curr, this.counter);
		
		EdgeCursor ec = curr.outEdges();
		while (ec.ok()) {
			Edge edge = ec.edge();
			if (edgeFilter.getBool(edge)) {
				this.visitDfs(edge.target());
			}
			ec.next();
		}
		
		this.postOrder.setInt(curr, this.counter++);
	}
	

	// ------------------------- sorts nodes in graph with feedback -------------------------
	@Override
	public int assignLayers(Graph graph, Embedding embedding, EdgeSet edgeSet) {
		// Border nodes are added first so that they take part in the ordering and receive the
		// direction values set below.
		if (this.layering != null) {
			this.insertDummyNodes(graph, constraints);
		}
		
		if (this.refine) {
			this.computeOrdering();
		}
		
		// do here to get new counts after insertion of dummy nodes
		this.init(graph);
		
		if (this.refine) {
			this.layerMap = graph.getData(layout.hierarchic.LayerKeys.LAYER_ID_KEY);
		}
		
		// Sets the direction values. When tight, every edge gets 1; otherwise only edges touching
		// a border node get 1, either through a marker or by writing the value into the
		// constraints and using their provider. initialize counts the edges that carry 1.
		if (this.isTight) {
			this.setDirections(new MarkerBase() {
				public int getInt(Object el) {
					return 1;
				}
			});
		}
		else if (this.constraints == null) {
			this.setDirections(new MarkerBase() {
				public int getInt(Object el) { 
					Edge edge = (Edge) el;
					
					if (AdvancedGTLayerer.this.layering != null && (AdvancedGTLayerer.this.layerSet.getBool(edge.source()) 
							|| AdvancedGTLayerer.this.layerSet.getBool(edge.target()))) {
						return 1;
				}
				
				return 0;
			}});
		}
		else {
			EdgeCursor ec = graph.edges();
			while (ec.ok()) {
				Edge edge = ec.edge();
				
				if (this.layering != null && (this.layerSet.getBool(edge.source()) 
						|| this.layerSet.getBool(edge.target()))) {
					this.constraints.setConstraint(edge, 1);
				}
				ec.next();
			}
			
			this.setDirections(constraints.getProvider());
		}
		
		// fetch nodes
		NodeList nodes = new NodeList();
		// collectNodes fills nodes, and each node's position in that order becomes its initial
		// sort key.
		this.collectNodes(nodes);
		
		// generate undetermined ordering
		double curr = 0;
		// Sort keys are indexed by node index, so node indices must run from 0 to node count minus
		// one.
		double[] list = new double[graph.nodeCount()];
		NodeCursor nc = nodes.nodes();
		while (nc.ok()) {
			int idx = nc.node().index();
			list[idx] = curr++;
			nc.next();
		}

		// insert middle tricks
		nc = graph.nodes();
		while (nc.ok()) {
			Node node = nc.node();
			
			// A degree-1 node moves to 0.3 beside its only neighbour, on the side it was already
			// on, so it sorts right next to that neighbour. For example, a node at 9 whose
			// neighbour is at 5 becomes 5.3, which places it ahead of the node at 6.
			if (this.layering == null && node.degree() == 1 && node != this.firstNode) {
				// mix node in between neighbors
				Node neighbor = this.findOutsideNeighbor(node);
				
				if (list[node.index()] > list[neighbor.index()]) {
					list[node.index()] = list[neighbor.index()] + 0.3;
				}
				else {
					list[node.index()] = list[neighbor.index()] - 0.3;
				}
			}
			// other ordering if inserted layer has outside connection to a node in the middle
			else if (this.layering != null && node.degree() == 3 && !layerSet.getBool(node) && node != this.firstNode) {
				// ensure that node is in between neighbor
				Node neighbor = this.findOutsideNeighbor(node);
				LayerRegion layer = layering.getLayer(node);
				Node pred = this.layerNodes[layer.getY()];
				Node succ = this.layerNodes[layer.getBottom()];
				
				// With borders in place, each layer node has two border edges, so degree 3 means
				// exactly one outside edge. The node moves next to that outside neighbour but
				// never past its own borders: at 12, with its neighbour at 4 and its top border at
				// 2, it becomes max(2, 4.3) = 4.3.
				if (list[node.index()] > list[neighbor.index()]) {
					list[node.index()] = Math.max(list[pred.index()], list[neighbor.index()] + 0.3);
				}
				else {
					list[node.index()] = Math.min(list[succ.index()], list[neighbor.index()] - 0.3);
				}
			}
			
			nc.next();
		}

		// Sorts the nodes in ascending key order; see ValueComparator.
		nodes.sort(new ValueComparator(list));
		
		// remove edges of the dummy layer nodes
		if (this.layering != null) {
			nc = nodes.nodes();
			while (nc.ok()) {
				Node node = nc.node();
				if (this.layerSet.getBool(node)) {
					EdgeCursor ec = node.edges();
					while (ec.ok()) {
						graph.removeEdge(ec.edge());
						ec.next();
					}
				}

				nc.next();
			}
		}
		
		// reverse filtered edges
		if (this.refine) {
			EdgeCursor cursor = this.graph.edges();
			while (cursor.ok()) {
				Edge edge = cursor.edge();
				if (this.edgeFilter.getBool(edge)) {
					graph.reverseEdge(edge);
				}
				
				cursor.next();
			}
		}
		
		// collect ordering
		int counter = 0;
		// Ranks run from 0 to n-1 in sorted order; this local counter shadows the DFS field and
		// ends as the returned node count.
		nc = nodes.nodes();
		while (nc.ok()) {
			embedding.setInt(nc.node(), counter++);
			nc.next();
		}
		
		// check edge orientation and point offending edges backwards
		EdgeCursor ec = graph.edges();
		while (ec.ok()) {
			Edge edge = ec.edge();
			
			// An edge that runs from a higher rank to a lower one is flipped and added to edgeSet.
			// If the constraints mark that edge with 1, an exception follows the flip.
			if (embedding.getInt(edge.source()) > embedding.getInt(edge.target())) {
				graph.reverseEdge(edge);
				edgeSet.add(edge);
				
				if (this.constraints != null && this.constraints.getConstraint(edge) == 1) {
					throw new RuntimeException("reversed directed edge!");
				}
			}
			
			ec.next();
		}
		
		return counter;
	}
	
	
	/**
	 * Returns null when there is no layering. Otherwise it reads the y-center of each border node,
	 * removes the node, and returns the values sorted ascending, one per layer boundary. Call it
	 * only after assignLayers and after coordinates are set, and only once, because the nodes and
	 * layerSet are gone afterwards.
	 */
	public double[] getLayerPositions() {
		double[] curr = null;
		
		if (this.layering != null) {
			curr = new double[this.layering.getLayerCount() + 1];
		
			int idx = 0;
			NodeCursor nc = graph.nodes();
			while (nc.ok()) {
				Node n = nc.node();
				if (this.layerSet.getBool(n)) {
					curr[idx++] = ((Graph) graph).getCenterY(n);
					graph.removeNode(n);
				}
				
				nc.next();
			}
			
			Arrays.sort(curr);
			this.graph.disposeNodeMap(this.layerSet);
		}
		
		return curr;
	}

	
	//------------------------- sorts nodes in nodelist ------------------------------
	@Override
	protected void initialize() {
		super.initialize();
		
		// reset counters, then count directed outgoing edges per node
		for (int i = 0; i < this.graph.getNodeCount(); ++i) {
			this.counts[i] = 0;
		}	
		
		EdgeCursor cursor = this.graph.edges();
		while (cursor.ok()) {
			Edge edge = cursor.edge();
			// directions is the provider that assignLayers passed to setDirections, so this count
			// matches the values chosen there.
			if (directions.getInt(edge) == 1) {
				++this.counts[edge.source().index()];
			}
			cursor.next();
		}
	}
	
	
	/**
	 * Fills result with the nodes to place next. firstNode is forced once while its in-count is 0,
	 * and an exception is thrown if it is not among nodes. Otherwise, among nodes whose in-count
	 * is at most 0, it keeps those with the largest degree minus outCounts, then among those the
	 * ones with the fewest outCounts minus counts. For example, A with value 3 and bends 1 and B
	 * with value 3 and bends 0 give [B].
	 */
	@Override
	protected void selectCandidates(ArrayList nodes, ArrayList result) {
		result.clear();
		
		// take inserted home node if selected (only at the beginning)
		if (!this.firstDone && this.firstNode != null && this.inCounts[this.firstNode.index()] == 0) {
			if (nodes.contains(this.firstNode)) {
				this.firstDone = true;
				result.add(this.firstNode);
				return;
			}
			else {
				throw new RuntimeException("AdvancedGTLayerer: can not set given first node");
			}
		}
		
		int maxValue = -1;
		int minBends = Integer.MAX_VALUE;
		boolean needsDraw = false;
		
		for (int i = 0; i < nodes.size(); ++i) {
			Node n = (Node) nodes.get(i);
			int idx = n.index();
			
			if (this.inCounts[idx] <= 0) {
				int localLayer = -1;

				// With refine set and a known refLayer, the first node found in that layer clears
				// all earlier picks, and no node after it is scored.
				if (refine &&  refLayer != -1 && !needsDraw) {
					localLayer = this.layerMap.getInt(n);
					
					if (localLayer == refLayer) {
						needsDraw = true;
						result.clear();
						maxValue = -1;
						minBends = Integer.MAX_VALUE;
					}
				}
				
				if (!needsDraw || localLayer == refLayer) {
					int value = n.degree() - this.outCounts[idx];
					if (value > maxValue) {
						maxValue = value;
						result.clear();
						minBends = Integer.MAX_VALUE;
						
					}
					if (value == maxValue) {
						int bends = this.outCounts[idx] - this.counts[idx];
						if (bends < minBends) {
							minBends = bends;
							result.clear();
						}
						if (bends == minBends) {
							result.add(n);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * After the base handling, records the layer of the list's first node for the next
	 * selectCandidates call.
	 */
	@Override
	public void processCandidates(ArrayList nodes, ArrayList result, ArrayList bends, NodeList list) {
		super.processCandidates(nodes, result, bends, list);
		
		if (this.refine) {
			this.refLayer = this.layerMap.getInt(list.firstNode());
		}
	}
	
	/**
	 * Orders nodes ascending by values at each node's index; equal keys compare as 0.
	 */
	class ValueComparator implements Comparator {
		double[] values;
		
		public ValueComparator(double[] table) {
			this.values = table;
		}
		
		public int compare(Object a, Object b) {
			double x = values[((Node) a).index()];
			double y = values[((Node) b).index()];
			
			if (x < y) {
				return -1;
			}
			else if (x > y) {
				return 1;
			}
			else {
				return 0;
			}
		}
	}
}
