package planar.staugment;

import graph.base.ArcCosts;
import graph.base.BaseGraph;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;

import java.util.ArrayList;

/**
 * Greedy node ordering: nodes are taken one by one, each time from the candidates that
 * {@link #selectCandidates} picks among the nodes left. Edges to nodes taken later point
 * forward. A node becomes a candidate only after the sources of its in-edges were taken; an edge
 * with direction 1 must point forward, so a cycle is broken at a free edge where it can be.
 */
public abstract class LayererBase {

	protected BaseGraph graph;

	/** Edge direction: 1 = the edge must point forward, 0 = free. */
	protected ArcCosts directions;

	/** Per node index: the weights of the in-edges whose source is not taken yet. */
	protected int[] inCounts;

	/** Per node index: edges to nodes not taken yet. */
	protected int[] outCounts;

	public void init(BaseGraph graph) {
		this.graph = graph;
		// Arrays are indexed by node index, so indices must lie in 0..nodeCount-1.
		this.inCounts = new int[graph.nodeCount()];
		this.outCounts = new int[graph.nodeCount()];
	}

	public void setDirections(ArcCosts directions) {
		this.directions = directions;
	}

	/** Counts, for every node, its in-edges by weight and its edges. */
	protected void initialize() {
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			// Starts from every edge of the node; the count drops as neighbours are taken.
			outCounts[v.index()] = v.degree();
			inCounts[v.index()] = 0;
		}
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			// a self-loop's source is never taken before its target
			if (!e.isSelfLoop()) inCounts[e.target().index()] += weight(e);
		}
	}

	/** 1 for a free edge; more than all free edges together for one with direction 1. */
	private int weight(Edge e) {
		// Example: with 10 edges, a directed edge weighs 11, more than all 10 free edges together.
		// The fallback therefore prefers a node whose pending in-edges are all free.
		return directions != null && directions.getInt(e) == 1 ? graph.edgeCount() + 1 : 1;
	}

	/** Puts into result the nodes that may be taken next. */
	protected abstract void selectCandidates(ArrayList nodes, ArrayList result);

	/**
	 * Takes the first candidate: appends it to list, removes it from nodes and updates the
	 * counts of its neighbours. Its edges to nodes taken before it go to bends, since they
	 * point backward.
	 */
	public void processCandidates(ArrayList nodes, ArrayList result, ArrayList bends, NodeList list) {
		Node v = (Node) result.get(0);
		// v leaves nodes first, so its self-loops reach the branch below, and w != v keeps them
		// out of bends.
		nodes.remove(v);
		list.add(v);
		for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			Node w = e.opposite(v);
			if (!nodes.contains(w)) {
				if (e.source() == v && w != v) bends.add(e);
				continue;
			}
			outCounts[w.index()]--;
			if (e.source() == v) {
				// Only an edge leaving v lowers its target's pending weight.
				inCounts[w.index()] -= weight(e);
			}
		}
	}

	/**
	 * Appends all nodes of the graph to list in the greedy order. Where no node is free of
	 * untaken predecessors (a cycle), the one with the lowest count is taken.
	 */
	public void collectNodes(NodeList list) {
		// Counts restart on every call, using the directions set at that time.
		initialize();
		ArrayList nodes = new ArrayList();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			nodes.add(nc.node());
		}
		ArrayList result = new ArrayList();
		ArrayList bends = new ArrayList();
		while (!nodes.isEmpty()) {
			selectCandidates(nodes, result);
			if (result.isEmpty()) {
				Node best = null;
				for (Object o : nodes) {
					Node v = (Node) o;
					// Strict < keeps the earliest node on ties.
					if (best == null || inCounts[v.index()] < inCounts[best.index()]) best = v;
				}
				result.add(best);
			}
			NodeList taken = new NodeList();
			// Each round takes one node, the first of result.
			processCandidates(nodes, result, bends, taken);
			list.addAll(taken);
		}
	}
}
