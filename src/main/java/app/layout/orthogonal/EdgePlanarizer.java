/*
 * Reroutes a given set of edges through the work graph of a RoutingWorkspace, built from dual
 * edges and face nodes, and stores each result as a chain of hidden connector edges. routeEdges
 * groups the edges by source node and calls routeNodeEdges once per source, all sharing one
 * workspace that is created before the loop and disposed after it. For each source, a temporary
 * star node is joined to the face nodes around it and one work node is added per distinct target.
 * A shortest path tree from the star then picks the route, and the primal edge behind each inner
 * tree edge is split by the PathRebuilder. The tree is walked leaves first to join consecutive
 * path nodes, and each routed edge gets its chain as its edge path.
 */
package app.layout.orthogonal;

import graph.centrality.ShortestPathSolver;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import layout.geom.Point;
import graph.layout.orthogonal.LayoutConfig;
import graph.layout.orthogonal.RouterBase;
import graph.layout.orthogonal.solver.OrthogonalSolver;
import graph.util.Logger2;
import graph.util.VertexQueue;

import java.util.Arrays;
import java.util.HashMap;

/**
 * This helper class reroutes a set of edges.
 */

public class EdgePlanarizer {

	/**
	 * Map whose graph is read and also changed: splits and hidden connector edges are added to it.
	 */
	private GraphMap graph;
	private PathRebuilder planarizer;
	/**
	 * Scratch arrays for the shortest path solver, kept across calls and only ever replaced by
	 * larger ones; edgeBuffer is filled by shortestPaths and read back by constructPath.
	 */
	private double[] nodeWeights;
	private double[] edgeWeights;
	private Edge[] edgeBuffer;

	public EdgePlanarizer( GraphMap g ) {
		graph = g;
		planarizer = new PathRebuilder(graph);
		// Sized at twice the current counts; routeNodeEdges doubles them again whenever the work
		// graph outgrows them.
		nodeWeights = new double[2*graph.getGraph().nodeCount()];
		edgeWeights = new double[2*graph.getGraph().edgeCount()];
		edgeBuffer = new Edge[2*graph.getGraph().edgeCount()];
	}
	
		
	/**
	 * Groups the edges by source in a temporary embedding, with nodes keeping first-seen order, so
	 * each source is routed once with all its edges; e.g. edges a→b, c→d, a→e give the groups
	 * a:{a→b, a→e} and c:{c→d}.
	 */
	public void routeEdges( EdgeSet edges ) {
		Embedding embedding = graph.getGraph().createEmbedding();
		NodeList nodes = new NodeList();
		EdgeCursor ce = edges.edges();
		while( ce.ok() ) {
			Edge e = ce.edge();
			EdgeSet es = (EdgeSet)embedding.get(e.source());
			if ( es==null) {
				nodes.add(e.source());
				embedding.set(e.source(), es = new EdgeSet());
			}
			es.add(e);
			ce.next();
		}
		// One workspace serves every source and is disposed only after all groups are routed.
		RoutingWorkspace ws = new RoutingWorkspace(graph);
		ws.init();
		NodeCursor cv = nodes.nodes();
		while( cv.ok() ) {
			Node v = cv.node();
			routeNodeEdges( v, (EdgeSet)embedding.get(v), ws );
			cv.next();
		}
		graph.getGraph().disposeEmbedding(embedding);
		ws.dispose();
	}

	/*
	 * Routes the given edges, which all start at v.
	 */
	
	protected void routeNodeEdges( Node v, EdgeSet edges, RoutingWorkspace ws ) {

		// positionEmbedding maps each new target work node to its primal target, pathEmbedding
		// maps it to the routed edges ending there, and inversePathEmbedding maps a primal target
		// back to its work node.
		Graph work = ws.getGraph();
		Embedding positionEmbedding = work.createEmbedding();
		Embedding pathEmbedding = work.createEmbedding();
		Embedding inversePathEmbedding = graph.getGraph().createEmbedding();

		NodeList newNodes = new NodeList();
		// connectors collects, per routed edge, the hidden edges that become its new path.
		HashMap connectors = new HashMap();
		// create "star" at v
		Node starNode = work.createNode();
		EdgeCursor ce = v.outEdges();
		while( ce.ok() ) {
			Edge e = ce.edge();
			Face f = graph.faceOf(e);
			Edge ne = ws.toDualEdge(e);
			Node node = ws.getFaceNode(f);			
			// The dual edge of each out-edge must leave the node of that edge's face; otherwise
			// the workspace is inconsistent and routing stops with an exception.
			if( node!=ne.source() ) {
				throw new RuntimeException("Exception !!");
			}
			Edge se = work.createEdge(starNode,node);
			work.insertEdge(node,ne,starNode,null,1,1);
			ws.link(se, ne);
			ce.next();
		}
		
		// create "arcs"
		HashMap targetNodes = new HashMap();
		ce = edges.edges();
		while( ce.ok() ) {
			Edge e = ce.edge();
			Node u = e.target();
			// Edges that share a target share one work node, so two edges v→u both land in u's
			// edge set and their paths end together.
			Node n = (Node)targetNodes.get(u);
			connectors.put(e, new EdgeSet());
			if( n!=null ) {
				((EdgeSet)pathEmbedding.get(n)).add(e);
			} else {
				n = work.createNode(); 
				targetNodes.put(u,n);
				EdgeSet tes = new EdgeSet();
				tes.add(e);
				pathEmbedding.set(n,tes);				
				newNodes.add(n);
				positionEmbedding.set(n,e.target());
				inversePathEmbedding.set(e.target(),n);
				// The target's work node is joined from the face node of each of the target's
				// out-edges, so a path can reach it from any face around the target.
				EdgeCursor nce = e.target().outEdges();
				while( nce.ok() ) {
					Edge ec = nce.edge();
					Edge rec = ws.toDualEdge(ec);
					work.insertEdge(ws.getFaceNode(graph.faceOf(ec)), rec, n, null, 0, 1);
					nce.next();
				}
			}
			ce.next();
		}

		// create weight arrays		
		while( nodeWeights.length<work.nodeCount() ) {
			nodeWeights = new double[2*nodeWeights.length];
		}

		while( edgeWeights.length<work.edgeCount() ) {
			edgeWeights = new double[2*edgeWeights.length];
		}

		while( edgeBuffer.length<work.edgeCount() ) {
			edgeBuffer = new Edge[2*edgeBuffer.length];
		}

		Arrays.fill(nodeWeights, 1);

		// compute shortest path tree
		ShortestPathSolver.shortestPaths(work,starNode,true,nodeWeights,edgeWeights,edgeBuffer);
		// paths counts, per work edge, how many routed edges' tree paths use it; a target reached
		// by two edges counts twice on every edge of its path.
		int[] paths = new int[work.edgeCapacity()];

		NodeList[] pathNet = new NodeList[work.edgeCapacity()];
		EdgeSet[] outerPaths = new EdgeSet[work.edgeCapacity()];
		Edge[] routedEdges = new Edge[work.nodeCapacity()];
		
		// build minimal shortest path tree
		EdgeSet connectorTree = new EdgeSet();
		NodeList usedStarNodes = new NodeList();
		ce = edges.edges();		
		while( ce.ok() ) {
			Node u = (Node)inversePathEmbedding.get(ce.edge().target());
			EdgeCursor nce = ShortestPathSolver.constructPath(starNode,u,edgeBuffer).edges();
			while( nce.ok() ) {
				Edge ee = nce.edge();
				if( paths[ee.index()]==0 ) {
					connectorTree.add(ee);
                }
				paths[ee.index()]++;
				nce.next();
			}
			ce.next();
		}

		// compute edges
		ce = connectorTree.edges();
		while( ce.ok() ) {
			Edge e = ce.edge();
			int number = e.index();
			NodeList ps = new NodeList();
			if( e.source()==starNode ) {
				for(int i=0; i<paths[number]; i++) {
					ps.add(v);
				}
				usedStarNodes.add(e.target());
			} else if( positionEmbedding.get(e.target())!=null ) {
				Node mappedNode = (Node)positionEmbedding.get(e.target());
				for(int i=0; i<paths[number]; i++) {
					ps.add(mappedNode);
				}
			} else {
				// plan edge
				Edge ne = ws.toPrimalEdge(e);
				// get connecting path
				EdgeCursor ni = planarizer.splitEdge(ne,paths[number]).edges();
				// get new nodes of path
				ni.next();
				while( ni.ok() ) {
					ps.add(ni.edge().source());
					ni.next();
				}
				usedStarNodes.add(e.target());
			}
			// routedEdges maps each reached work node to its tree edge, so the tree can be walked
			// toward the star.
			routedEdges[e.target().index()] = e;
			pathNet[number] = ps;
			ce.next();
		}

		
		// reroute all edges
	
		//initialize data
		EdgeSet[] ps2 = new EdgeSet[work.nodeCapacity()];
		int[] insets = new int[work.nodeCapacity()];
		
		// collect reversed  paths
		VertexQueue reversedEdges = new VertexQueue(usedStarNodes.size());
		NodeCursor cn = usedStarNodes.nodes();
		while( cn.ok() ) {
			Node target = cn.node();
			int index = target.index();

			// get corresponding star edge
			Edge routedE = ws.getLinkedEdge(routedEdges[index]);

			// get reversed edge path
			Edge path = routedE.nextOutEdge();
			if( path==null ) {
				path = target.firstOutEdge();
			}
			EdgeSet reversedEdgePath = new EdgeSet();
			// Walks target's out-edges (its children in the tree) cyclically from just after
			// routedE, the out-edge that stands for the tree edge into target, back to it.
			while( path!=routedE ) {
				if( paths[path.index()]>0 ) {
					reversedEdgePath.add(path);
				}
				path = path.nextOutEdge();
				if( path==null ) {
					path = target.firstOutEdge();
				}
			}
			reversedEdgePath.reverse();
			ps2[index] = reversedEdgePath;
			insets[index] = reversedEdgePath.size();
			cn.next();
		}

		// Target work nodes are leaves: each one finishes a child of its parent at once, queues
		// the parent when no children remain, and seeds outerPaths of its tree edge with the
		// routed edges ending there.
		cn = newNodes.nodes();
		while( cn.ok() ) {
			Node target = cn.node();
			Edge routedE = routedEdges[target.index()];
			insets[routedE.source().index()]--;
			if( insets[routedE.source().index()]==0 ) {
				reversedEdges.push(routedE.source());
			}
			outerPaths[routedE.index()] = (EdgeSet)pathEmbedding.get(target);
			cn.next();
		}
		
		try {

			// process pile
			while( !reversedEdges.isEmpty() ) {
				Node current = (Node)reversedEdges.pop();
				Edge nextE = routedEdges[current.index()];

				// push following edges
				insets[nextE.source().index()]--;
				if( insets[nextE.source().index()]==0 ) {
					reversedEdges.push(nextE.source());
				}

				EdgeSet res = new EdgeSet();
				// The incoming edge's path nodes and each child's path nodes advance together, one
				// pair per routed edge; e.g. an edge carrying 3 paths with children carrying 2 and
				// 1 joins its nodes 1 and 2 to the first child's nodes, and its node 3 to the
				// second child's only node.
				NodeCursor cn2 = pathNet[nextE.index()].nodes();
			
				EdgeCursor cpe = ps2[current.index()].edges();
				while( cpe.ok() ) {
					Edge pe = cpe.edge();
					NodeCursor cnp = pathNet[pe.index()].nodes();
					EdgeCursor cpe2 = outerPaths[pe.index()].edges();
					while( cpe2.ok() ) {
						Edge opee = cpe2.edge();
						res.add(opee);
						// Each connector is hidden at once and registered with the PathRebuilder.
						Edge ne = graph.getGraph().createEdge(cn2.node(), cnp.node());
						graph.getGraph().hideEdge(ne);
						((EdgeSet)connectors.get(opee)).push(ne);
						planarizer.registerEdge(null, null, ne);
						cnp.next();
						cn2.next();
						cpe2.next();
					}	
					cpe.next();
				}
				outerPaths[nextE.index()] = res;
			}

		} catch(RuntimeException ex) {
			prepareLayout(graph);
			throw ex;
		}
		
		// Every routed edge takes its connector chain as its new path.
		ce = edges.edges();
		while( ce.ok() ) {
			Edge e = ce.edge();
			EdgeSet es = (EdgeSet)connectors.get(e);
			graph.setEdgePath(e,es,0);
			ce.next();
		}
		
		// Temporary work nodes are removed so the shared workspace can serve the next source.
		work.removeNode(starNode);
		cn = newNodes.nodes();
		while( cn.ok() ) {
			work.removeNode(cn.node());
			cn.next();
		}

		work.disposeEmbedding(positionEmbedding);
		work.disposeEmbedding(pathEmbedding);
		graph.getGraph().disposeEmbedding(inversePathEmbedding);
	}


	/*
	 * Lays out the current state of the map after routing failed.
	 */
	private void prepareLayout( GraphMap v ) {

		// Logs the map, restores layout graph edges whose endpoints are both in the map, and runs
		// an OrthogonalSolver that keeps the embedding on the reset map with a copied state. It
		// then gives nodes narrower than 0.01 a size of 15 by 15.
		Logger2.debug((Object)("planar: "+v.describe()));
		
		layout.edge.Graph layoutGraph = (layout.edge.Graph)v.getGraph();
		EdgeCursor ce = layoutGraph.edges();
		while( ce.ok() ) {
			Edge e = ce.edge();
			if( !v.containsEdge(e) && v.containsNode(e.source()) && v.containsNode(e.target()) ) {
				v.addEdge(e);				
			}												   
			ce.next();
		}
	
		OrthogonalSolver solver = new OrthogonalSolver();
		solver.setKeepEmbedding(true);

		v.reset();
	
		solver.setGraphMap(v);
	
		solver.setRouter(new RouterBase());
		solver.setConfig(new LayoutConfig());
		v.setState( v.getState().copy() );		
	
		solver.doLayout(layoutGraph);

		NodeCursor cn = layoutGraph.nodes();
		while( cn.ok() ) {
			Node n = cn.node();
			if( layoutGraph.getWidth(n)<0.01 ) {
				// The location is read before resizing and set again afterwards, so the node keeps
				// it.
				Point loc = layoutGraph.getLocation(n);
				layoutGraph.setSize(n,15,15);
				layoutGraph.setLocation(n,loc);
			}												   
			cn.next();
		}
	
	}

}
