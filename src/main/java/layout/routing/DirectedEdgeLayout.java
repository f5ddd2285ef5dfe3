/*
 * Routes edges orthogonally by building per-edge source and target group descriptors and handing
 * them to a MixedOrthogonalLayouter through a LayoutRunner. prepare picks the orientation from how
 * many edges have source and target port entries. Unless the orientation is reversed, it first
 * clears all bends and swaps the source and target port maps. It then assigns default descriptors,
 * merges edges that share a port value at the same node, and rewrites descriptors in
 * normalizeSources and normalizeTargets. The two descriptor maps are registered as data providers
 * only for the run and released afterwards, and the port maps are swapped back at the end.
 */
package layout.routing;

import graph.util.ArrayFactory;
import graphlib.algo.EndpointPair;
import graph.util.PathAugmenter;
import graph.base.ArcCosts;
import layout.edge.PolylineLayout;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graphlib.centrality.CentralityCalculator;
import layout.edge.AbstractLayouter;
import layout.edge.ColorPreviewModel;
import layout.edge.Graph;
import layout.edge.GraphPropertyKeys;
import graphlib.layout.LayoutRunner;
import layout.orthogonal.mixed.GroupDescriptor;
import layout.orthogonal.mixed.MixedOrthogonalLayouter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DirectedEdgeLayout extends AbstractLayouter {
	/**
	 * Used twice: doLayout passes it to the preview model as the sample count, and prepare passes
	 * it to the orthogonal layouter as spacing.
	 */
	private int bendLimit = 20;
	
	private boolean directed;
	
	/**
	 * Key of an optional data provider on the graph; an edge counts as directed when that provider
	 * contains it.
	 */
	public static final Object DIRECTED_EDGE_KEY = "#DIRECTED_EDGE_DPKEY";
	
	public DirectedEdgeLayout() {
		setAutoGrid(false);
		setReversible(false);
	}
	
	public int getBendLimit() {
		return bendLimit;
	}
	
	public void setBendLimit(int limit) {
		this.bendLimit = limit;
	}
	
	public boolean isDirected() {
		return directed;
	}
	
	public void setDirected(boolean d) {
		this.directed = d;
	}

	/**
	 * The model is cast to ColorPreviewModel without a check, so this layouter needs such a model
	 * set before doLayout is called.
	 */
	@Override
	public void doLayout(Graph graph) {
		((ColorPreviewModel)getModel()).setSampleCount(getBendLimit());
		
		super.doLayout(graph);
	}
	
	@Override
	protected void prepare(Graph graph) {
		EdgeMap sgroups = graph.createEdgeMap();
		EdgeMap tgroups = graph.createEdgeMap();
		
		// True when there is no source port map and false when there is a source map but no target
		// map. Otherwise it is true when at least as many edges have a target port as have a
		// source port.
		boolean reversed = isReversedOrientation(graph);
		
		if (!reversed) {
			swapEndpoints(graph);
		}
		
		// Defaults must come first: both normalize passes call methods on every edge's
		// descriptors, and only assignEdgeDefaults gives each edge one.
		assignEdgeDefaults(graph, sgroups, tgroups);
		normalizeSources(graph, sgroups, tgroups);
		normalizeTargets(graph, sgroups, tgroups);
		
		// The layouter reads the group descriptors through these keys, so they have to be
		// registered before r.run.
		graph.setDataProvider(
				GroupDescriptor.SOURCE_GROUP_KEY, sgroups);
		graph.setDataProvider(
				GroupDescriptor.TARGET_GROUP_KEY, tgroups);
		
		MixedOrthogonalLayouter l = new MixedOrthogonalLayouter();
		
		l.setNodeAlignment((short) 0);
		l.setBendPolicy((short) 2);
		l.setAllowReroute(true);
		l.setMixedMode(isDirected());
		l.setSpacing(getBendLimit());
		
		// The orientation byte given to the runner is chosen only by the reversed flag computed
		// above.
		byte orient = reversed ? (byte) 2 : (byte) 0;
		LayoutRunner r = new LayoutRunner(orient);
		r.setLayouter(l);
		r.run(graph);
		
		// Each provider is unregistered before its map is released, so no stale map stays
		// reachable from the graph.
		graph.removeDataProvider(GroupDescriptor.SOURCE_GROUP_KEY);
		graph.releaseEdgeMap(sgroups);
		graph.removeDataProvider(GroupDescriptor.TARGET_GROUP_KEY);
		graph.releaseEdgeMap(tgroups);
		
		// undo the swap done above (the maps only: the bends are the result now)
		if (!reversed) {
			swapPortMaps(graph);
		}
	}
	
	@Override
	protected boolean isApplicable(Graph graph) {
		return true;
	}
	
	/**
	 * Despite the name, this clears every edge's bends and exchanges the source and target port
	 * maps.
	 */
	void swapEndpoints(Graph graph) {
		// Each edge's bend container is taken off, emptied and set back, so every edge keeps its
		// PolylineLayout object but with no points.
		EdgeCursor ec = graph.edges();
		
		while (ec.valid()) {
			Edge e = ec.edge();
			
			PolylineLayout bends = graph.getEdgeBends(e);
			graph.removeEdgeBends(e);
			bends.clear();
			graph.setEdgeBends(e, bends);
			
			ec.next();
		}
		
		swapPortMaps(graph);
	}
	
	/**
	 * Exchanges the providers under the source and target port keys; calling it twice puts them
	 * back, which prepare relies on.
	 */
	private void swapPortMaps(Graph graph) {
		ArcCosts sourceMap = 
			graph.getDataProvider(GraphPropertyKeys.SOURCE_PORT_KEY);
		
		graph.setDataProvider(
				GraphPropertyKeys.SOURCE_PORT_KEY,
				graph.getDataProvider(GraphPropertyKeys.TARGET_PORT_KEY));
		graph.setDataProvider(
				GraphPropertyKeys.TARGET_PORT_KEY,
				sourceMap);
	}
	
	/**
	 * Edges with neither descriptor of primary kind are registered with a PathAugmenter, and node
	 * depths are computed into comps. For every edge whose source is shallower than its target,
	 * each primary-kind descriptor on either end gets a replacement with the same sides and kind
	 * 1. A third pass substitutes the replacements and pa.apply() runs last.
	 */
	void normalizeSources(Graph graph, EdgeMap sources, EdgeMap targets) {
		PathAugmenter pa = new PathAugmenter(graph);
		
		EdgeCursor ec = graph.edges();
		while (ec.valid()) {
			GroupDescriptor d1 = (GroupDescriptor)sources.get(ec.edge());
			GroupDescriptor d2 = (GroupDescriptor)targets.get(ec.edge());
			
			if (!d1.isPrimaryKind() && !d2.isPrimaryKind()) {
				pa.addEdge(ec.edge());
			}
			ec.next();
		}
		
		// comps is indexed by node index and sized by nodeCount, so node indices must stay below
		// nodeCount.
		int comps[] = new int[graph.nodeCount()];
		
		CentralityCalculator.computeDepths(graph, comps);
		
		Map repl = new HashMap();
		
		ec = graph.edges();
		while (ec.valid()) {
			Edge e = ec.edge();
			int sourceDepth = comps[e.source().index()];
			int targetDepth = comps[e.target().index()];
			
			if (sourceDepth < targetDepth) {
				GroupDescriptor dg = (GroupDescriptor)sources.get(ec.edge());
				// The repl.get check creates one replacement per descriptor, so edges that shared
				// a descriptor (as both ends of an edge do after assignEdgeDefaults) still share
				// its replacement.
				if (repl.get(dg) == null && dg.isPrimaryKind()) {
					GroupDescriptor dg1 = new GroupDescriptor(
							dg.getSourceSide(), dg.getTargetSide(),
							(short) 1,
							false, (short) 1);
					repl.put(dg, dg1);
				}
				
				dg = (GroupDescriptor)targets.get(ec.edge());
				if (repl.get(dg) == null && dg.isPrimaryKind()) {
					GroupDescriptor dg1 = new GroupDescriptor(
							dg.getSourceSide(), dg.getTargetSide(),
							(short) 1,
							false, (short) 1);
					repl.put(dg, dg1);
				}
			}
			ec.next();
		}

		ec = graph.edges();
		while (ec.valid()) {
			Edge e = ec.edge();
			
			GroupDescriptor dg = (GroupDescriptor)sources.get(e);
			
			if (dg != null && repl.containsKey(dg)) {
				sources.set(e, (GroupDescriptor)repl.get(dg));
			}
			
			dg = (GroupDescriptor)targets.get(e);
			if (dg != null && repl.containsKey(dg)) {
				targets.set(e, (GroupDescriptor)repl.get(dg));
			}
			
			ec.next();
		}
		
		pa.apply();
	}
	
	/**
	 * Like normalizeSources, but edges with neither descriptor flagged go to the PathAugmenter,
	 * and the rewrite applies to edges that are not the first edge met into their target node.
	 * Replacements keep the sides and kind of the flagged descriptor they replace.
	 */
	void normalizeTargets(Graph graph, EdgeMap sources, EdgeMap targets) {
		PathAugmenter pa = new PathAugmenter(graph);
		
		EdgeCursor ec = graph.edges();
		while (ec.valid()) {
			GroupDescriptor d1 = (GroupDescriptor)sources.get(ec.edge());
			GroupDescriptor d2 = (GroupDescriptor)targets.get(ec.edge());
			
			if (!d1.isFlag() && !d2.isFlag()) {
				pa.addEdge(ec.edge());
			}
			
			ec.next();
		}
		
		// dfsn marks edges and en marks nodes; both are backed by fresh boolean arrays sized by
		// the graph's id bounds, so they start all false.
		EdgeMap dfsn = ArrayFactory.createEdgeMap(
				new boolean[graph.edgeIdBound()]);
		Embedding en = 
			ArrayFactory.createNodeEmbedding(
					new boolean[graph.nodeIdBound()]);
		
		// mark the first incoming edge of every target node
		ec = graph.edges();
		while (ec.valid()) {
			Edge e = ec.edge();
			if (!en.contains(e.target())) {
				dfsn.set(e, true);
				en.set(e.target(), true);
			}
			
			ec.next();
		}
		
		Map repl = new HashMap();
		
		ec = graph.edges();
		while (ec.valid()) {
			// Only edges not marked as the first edge into their target are rewritten; the first
			// one keeps its flagged descriptor.
			if (!dfsn.contains(ec.edge())) {
				GroupDescriptor dg = (GroupDescriptor)sources.get(ec.edge());
				if (repl.get(dg) == null && dg.isFlag()) {
					GroupDescriptor dg1 = new GroupDescriptor(
							dg.getSourceSide(), dg.getTargetSide(),
							dg.getKind(),
							false, (short) 1);
					repl.put(dg, dg1);
				}
				
				dg = (GroupDescriptor)targets.get(ec.edge());
				if (repl.get(dg) == null && dg.isFlag()) {
					GroupDescriptor dg1 = new GroupDescriptor(
							dg.getSourceSide(), dg.getTargetSide(),
							dg.getKind(),
							false, (short) 1);
					repl.put(dg, dg1);
				}
			}
			
			ec.next();
		}

		ec = graph.edges();
		while (ec.valid()) {
			Edge e = ec.edge();
			
			GroupDescriptor dg = (GroupDescriptor)sources.get(e);
			
			if (dg != null && repl.containsKey(dg)) {
				sources.set(e, (GroupDescriptor)repl.get(dg));
			}
			
			dg = (GroupDescriptor)targets.get(e);
			if (dg != null && repl.containsKey(dg)) {
				targets.set(e, (GroupDescriptor)repl.get(dg));
			}
			
			ec.next();
		}
		
		pa.apply();
	}
	
	/**
	 * Each edge gets one descriptor object shared by its source and target maps, with one set of
	 * values for edges in the directed-edge provider and another for the rest. The two
	 * assignBendDirections calls then overwrite entries for edges that share a port.
	 */
	private void assignEdgeDefaults(Graph graph, EdgeMap sources, EdgeMap targets) {
		ArcCosts directedEdges = graph.getDataProvider(DIRECTED_EDGE_KEY);
		ArcCosts sourceMap = graph.getDataProvider(GraphPropertyKeys.SOURCE_PORT_KEY);
		ArcCosts targetMap = graph.getDataProvider(GraphPropertyKeys.TARGET_PORT_KEY);
		
		EdgeCursor ec = graph.edges();
		while (ec.valid()) {
			Edge e = ec.edge();
			if (directedEdges != null && directedEdges.contains(e)) {
				GroupDescriptor gedft = new GroupDescriptor(
						(short) 1, (short) 2,
						(short) 2, 
						false, (short) 1);
				sources.set(e, gedft);
				targets.set(e, gedft);
			} else {
				GroupDescriptor gedft = new GroupDescriptor(
						(short) 0, (short) 2,
						(short) 1, 
						false, (short) 1);
				sources.set(e, gedft);
				targets.set(e, gedft);
			}
			ec.next();
		}
		
		// The source port map feeds the source descriptors with src true, and the target port map
		// feeds the target descriptors with src false.
		assignBendDirections(graph, sourceMap, true, directedEdges, sources);
		assignBendDirections(graph, targetMap, false, directedEdges, targets);
	}
	
	/**
	 * Example: with five edges, three carrying a source port and three a target port, 3 >= 3 gives
	 * true.
	 */
	private boolean isReversedOrientation(Graph graph) {
		ArcCosts sourceMap = graph.getDataProvider(GraphPropertyKeys.SOURCE_PORT_KEY);
		ArcCosts targetMap = graph.getDataProvider(GraphPropertyKeys.TARGET_PORT_KEY);
		
		if (sourceMap == null) {
			return true;
		}
		
		if (targetMap == null) {
			return false;
		}
		
		int tgtbend = 0;
		int srcbend = 0;
		
		EdgeCursor ec = graph.edges();
		while (ec.valid()) {
			Edge e = ec.edge();
			
			if (sourceMap.get(e) != null) {
				++srcbend;
			}
			
			if (targetMap.get(e) != null) {
				++tgtbend;
			}
			
			ec.next();
		}
		
		return tgtbend >= srcbend;
	}
	
	/**
	 * Groups edges by the pair of port value and the chosen end node. Every group of two or more
	 * edges gets one shared descriptor, marked direct when any member is a directed edge, while
	 * single edges keep their defaults. A null map leaves the target map untouched.
	 */
	private void assignBendDirections(graph.base.Graph baseGraph, ArcCosts map, 
			boolean src, ArcCosts directedEdges, 
			EdgeMap target) {
		
		if (map == null) {
			return;
		}
		
		Map groups = new HashMap();
		
		EdgeCursor ec = baseGraph.edges();
		while (ec.valid()) {
			Edge edge = ec.edge();
			if (map != null && map.get(edge) != null) {
				EndpointPair vn = new EndpointPair(map.get(edge),
						src ? edge.source() : edge.target());
				EdgeSet ds = (EdgeSet)groups.get(vn);
				if (ds == null) {
					groups.put(vn, new EdgeSet(edge));
				} else {
					ds.add(edge);
				}
			}
			ec.next();
		}
		
		for (EdgeSet set : (Collection<EdgeSet>)groups.values()) {
			if (set.size() > 1) {
				boolean direct = false;
				
				EdgeCursor ec0 = set.cursor();
				while (ec0.valid()) {
					if (directedEdges != null 
						&& directedEdges.contains(ec0.edge())) {

						direct = true;
						break;
					}
					ec0.next();
				}

				GroupDescriptor gdbut = new GroupDescriptor(
						direct ? 
								(short) 1 : (short) 0,
						(short) 1,
						direct ?
								(short) 2 : (short) 1, !src, 
						(short) 1);
				
				ec0 = set.cursor();
				while (ec0.valid()) {
					target.set(ec0.edge(), gdbut);
					ec0.next();
				}
			}
		}
	}
}
