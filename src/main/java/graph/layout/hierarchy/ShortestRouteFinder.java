/*
 * Reroutes a flow path through a planar network by building a routing graph over its faces,
 * finding a shortest path in it and rebuilding the network along the crossed edges. The
 * constructor fixes the network, the residual graph holding each node's first incoming and
 * outgoing flow edges, and the global source and sink; the capacity and flow maps are set
 * separately before route runs. route links a new start and end node to face-boundary vertices at
 * the path's end levels, maps the shortest path back to network edges, passes them to a
 * PathRebuilder, then repairs the source's first outgoing and the sink's first incoming edge and
 * picks a new outer face.
 */
package graph.layout.hierarchy;

import graph.centrality.ShortestPathSolver;
import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Graph;
import graph.base.Node;
import app.layout.orthogonal.Face;
import app.layout.orthogonal.GraphMap;
import graph.layout.planar.PathRebuilder;
import graph.util.Logger2;

import java.util.Vector;

public
class ShortestRouteFinder {
	private GraphMap		network;
	private ResidualGraph	 connectGraph;
	private Node sink;
	private Node source;
	/**
	 * Both maps stay null unless their setters run before route, which passes them to the builder
	 * as forbidden and preferred edges.
	 */
	private EdgeMap capacityMap = null, flowMap = null;

	//-------------------------------------------------------------------------

	public ShortestRouteFinder( GraphMap N, ResidualGraph rgraph, Node source, Node sink )
	{
		network				= N;
		connectGraph			= rgraph;
		this.source			= source;
		this.sink			= sink;
	}

	//-------------------------------------------------------------------------

	public void setCapacityMap( EdgeMap capMap )
	{
		capacityMap = capMap;
	}

	//-------------------------------------------------------------------------

	public void setFlowMap( EdgeMap flMap )
	{
		flowMap = flMap;
	}

	//-------------------------------------------------------------------------
	//	provide route
	//-------------------------------------------------------------------------

	protected EdgeSet route( Edge path, EdgeSet startEnd, EdgeSet flowEdge )
	{
		Logger2.log(this, 0, "Create Routing graph: ");

		RouteGraphBuilder builder = new RouteGraphBuilder( network, connectGraph );
		builder.setForbiddenEdges(capacityMap);
		builder.setPreferredEdges(flowMap);
		builder.embed(path, startEnd);
		Graph rGraph = builder.getGraph();

		int from = builder.getNodeLevel( path.source() );
		// The end level is one below the target's level, so a target at level 5 gives to = 4 and
		// the label "E4".
		int to = builder.getNodeLevel( path.target() ) - 1;

		// Create start and endnode
		Node start = rGraph.createNode();
		builder.setNodeLabel( start, "S" + from );
		Node end = rGraph.createNode();
		builder.setNodeLabel( end, "E" + to );

		// Create reverse edge-map to find original edges
		EdgeMap reverse = rGraph.createEdgeMap();

		// Connect start and endnode

		Logger2.log(this, 0, "Connect start and endnode: ");
		EdgeCursor outEd = path.source().outEdges();

		Edge startRootEdge = null, endRootEdge = null;
		// iterate over the edges at the start node
		while (outEd.ok())
		{
			// A face counts only when from falls in the range from its minimum level up to that
			// level plus its chain size; with minimum level 2, a chain of 3 vertices and from 3,
			// start joins chain vertex 1 by a zero-weight edge.
			Face face = network.faceOf( outEd.edge() );
			Vector oneRing = builder.getEdgeChain( outEd.edge() );
			// from lies on this faces boundary
			if ( builder.getFaceMinLevel(face) <= from && builder.getFaceMinLevel(face) + oneRing.size() > from )
			{
				Node vertex = (Node)oneRing.elementAt( from - builder.getFaceMinLevel(face) );
				Edge t = rGraph.createEdge( start, vertex );
				builder.setEdgeWeight( t, 0.0 );
				// reverse keeps the network edge behind each link; the first and last path edges
				// are looked up in it to anchor the rebuild.
				reverse.set( t, outEd.edge() );

				// k ringe -> nehme auch den anderen Kurs
				if ( path.source() == source && builder.isOuterFace( oneRing ) )
				{
					// At the global source on an outer ring, the link to this ring is remembered,
					// and a second zero-weight link reaches the same level on the opposite side of
					// the outer face, so the path may leave either way.
					startRootEdge = t;
					vertex = (Node)builder.getOppositeOuterFace(oneRing).elementAt( from - builder.getFaceMinLevel(face) );
					t = rGraph.createEdge( start, vertex );
					builder.setEdgeWeight( t, 0.0 );
					reverse.set( t, outEd.edge() );
				}
			}
			outEd.next();
		}

		// iterate over the edges at the end node
		outEd = path.target().outEdges();
		while (outEd.ok())
		{
			Face face = network.faceOf( outEd.edge() );
			Vector oneRing = builder.getEdgeChain( outEd.edge() );
			// to lies on this faces boundary
			if ( builder.getFaceMinLevel(face) <= to && builder.getFaceMinLevel(face) + oneRing.size() > to )
			{
				Node vertex = (Node)oneRing.elementAt( to - builder.getFaceMinLevel(face) );
				Edge t = rGraph.createEdge( vertex, end );
				builder.setEdgeWeight( t, 0.0 );
				reverse.set( t, outEd.edge() );

				// k ringe -> nehme auch den anderen Kurs
				if ( path.target() == sink && builder.isOuterFace( oneRing ) )
				{
					// Mirrors the start case: at the global sink on an outer ring, the end may be
					// reached from either side, and the first link is remembered.
					endRootEdge = t;
					vertex = (Node)builder.getOppositeOuterFace(oneRing).elementAt( to - builder.getFaceMinLevel(face) );
					t = rGraph.createEdge( vertex, end );
					builder.setEdgeWeight( t, 0.0 );
					reverse.set( t, outEd.edge() );
				}
			}
			outEd.next();
		}

		// Calculate the shortest path
		Logger2.log(this, 0, "Calculate shortest path: ");

		// The code below treats the first edge of the result as a start link and the last as an
		// end link, since reverse holds entries only for those links.
		EdgeSet MST = ShortestPathSolver.shortestPath( rGraph, start, end, true, (ArcCosts)builder.getEdgeWeights() );

		// report all dual edges representing the flow edge
		EdgeCursor cursor = MST.cursor();

		// These are read before the rebuild changes the network; if the route crosses one, right
		// or left records the successor of its unreversed orientation so the first edge can be set
		// again afterward.
		Edge leadsTo = connectGraph.getFirstOutgoing(source);
		Edge comesFrom = connectGraph.getFirstIncoming(sink);

		Logger2.log(this, 0, "Source FO: "+leadsTo);
		Logger2.log(this, 0, "Sink   FI: "+comesFrom);
		Edge right = null, left = null;
		EdgeSet dualRoute = new EdgeSet();
		while (cursor.ok())
		{
			// Edges without a network copy are skipped, so dualRoute holds only network edges.
			Edge trans = builder.getEdgeCopy(cursor.edge());
			if (trans != null)
			{
				dualRoute.add( trans );

				// print crossed edge
				Logger2.log(this, 0, "Cross Edge: "+trans);

				if ( trans == leadsTo )
				{
					if ( network.isReversed( leadsTo ) )
						leadsTo = network.reverseOf(leadsTo);
					right = network.successor(leadsTo);
				}
				if ( trans == comesFrom )
				{
					if ( network.isReversed( comesFrom ) )
						comesFrom = network.reverseOf( comesFrom );
					left = network.successor(comesFrom);
				}
			}
			cursor.next();
		}

		PathRebuilder rebuilder = new PathRebuilder( network );
		Edge last1 = (Edge)reverse.get( MST.firstEdge() );
		// The edge before the start link's network edge around its face, taken in reverse, is the
		// rebuild's first anchor; the end link gives the second the same way.
		EdgeCursor temp = network.edgesAround(last1);
		temp.cyclicPrev();

		Edge first1 = network.reverseOf( temp.edge() );
		Edge last2 = (Edge)reverse.get( MST.lastEdge() );
		temp = network.edgesAround(last2);
		temp.cyclicPrev();

		Edge first2 = network.reverseOf( temp.edge() );
		// rebuild uses face-changes
		EdgeSet T = rebuilder.rebuild( dualRoute, first1, first2, path );

		// dispose the reverse edge map
		rGraph.disposeEdgeMap(reverse);

		if ( right != null )
		{
			// The first edge around right, oriented so the source is its source, becomes the new
			// first outgoing edge; for the sink the last edge around left is used.
			EdgeCursor lid = network.edgesAround(right);
			Edge you = lid.edge();
			if ( you.source() == source )
				connectGraph.setFirstOutgoing( source, you );
			else
				connectGraph.setFirstOutgoing( source, network.reverseOf(you) );
		}
		if ( left != null )
		{
			EdgeCursor lid = network.edgesAround(left);
			lid.toLast();
			Edge you = lid.edge();
			if ( you.source() == sink )
				connectGraph.setFirstIncoming( sink, you );
			else
				connectGraph.setFirstIncoming( sink, network.reverseOf(you) );
		}
		// source and sink are 'ring endnodes'
		if ( MST.firstEdge() == startRootEdge )
		{
			// If the path left through the remembered outer-ring link, the first rebuilt edge
			// overrides the value set from right.
			Edge you = T.firstEdge();
			if ( you.source() == source )
				connectGraph.setFirstOutgoing( source, you );
			else
				connectGraph.setFirstOutgoing( source, network.reverseOf(you) );
		}
		if ( MST.lastEdge() == endRootEdge )
		{
			Edge you = T.lastEdge();
			if ( you.source() == sink )
				connectGraph.setFirstIncoming( sink, you );
			else
				connectGraph.setFirstIncoming( sink, network.reverseOf(you) );
		}
		// The outer face is reset after refresh, from the face of the source's first outgoing edge
		// as just updated.
		network.refresh();

		Face newClose = network.faceOf(connectGraph.getFirstOutgoing(source));
		network.setOuterFace(newClose);

		// Only the crossed network edges are returned; the rebuilt set T serves just the two ring
		// checks above.
		return dualRoute;
	}
}
