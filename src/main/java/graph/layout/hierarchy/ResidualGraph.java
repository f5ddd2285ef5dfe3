package graph.layout.hierarchy;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import app.layout.orthogonal.Face;
import app.layout.orthogonal.FlowStateListener;
import app.layout.orthogonal.GraphMap;
import graph.util.Measure;

public
class ResidualGraph
	implements FlowStateListener
	{
	protected Graph graph = null;	// Dual graph

	protected GraphMap network = null;	// The Primal graph.

	/**
	 * Direction codes stored per edge; an edge and its reverse always hold opposite values, with
	 * NONE paired with itself.
	 */
	public static final int 	NONE = 0;
	public static final int 	FORWARD = 1;
	public static final int 	BACKWARD = 2;

	/**
	 * Per-node record of the first flow edges; created lazily by labelOf.
	 */
	public static class FirstEdges {
		private Edge firstIncoming;		// First incoming flow edge.
		private Edge firstOutgoing;		// First outgoing flow edge.
		void setFirstIncoming(Edge in) { firstIncoming = in;}
		void setFirstOutgoing(Edge out) { firstOutgoing = out; }
		Edge getFirstIncoming(){ return firstIncoming; }
		Edge getFirstOutgoing(){ return firstOutgoing; }
		};

	protected Embedding nodeLabels;
	protected EdgeMap	edgeDirections;

	//-------------------------------------------------------------------------
	//	Construction, deletion, attaching a primal graph etc.
	//-------------------------------------------------------------------------
	public
	ResidualGraph( Graph g )
		{
		// The maps are created on g and must be freed through dispose on the same graph.
		graph = g;
		// First incoming and outgoing edges per node.
		nodeLabels = g.createNodeMap();
		// Direction of each edge.
		edgeDirections = g.createEdgeMap();
		};

	public
	ResidualGraph( GraphMap n )
		{
		this(n.graph());
		attach(n);
		};

	public
	void attach( GraphMap n )
		{
		network = n;
		// Registering as a listener keeps directions and first edges consistent as the network
		// splits, merges or adds edges.
		n.addListener(this);
		};

	public
	void dispose()
		{
		if( network != null )
			network.removeListener(this);
		graph.disposeNodeMap(nodeLabels);
		graph.disposeEdgeMap(edgeDirections);
		};

	public
	void setFirstIncoming( Node node, Edge first )
		{ labelOf(node).setFirstIncoming(first); }

	public
	void setFirstOutgoing( Node node, Edge first )
		{ labelOf(node).setFirstOutgoing(first); }

	public
	Edge getFirstIncoming( Node node )
		{ return labelOf(node).getFirstIncoming(); }

	public
	Edge getFirstOutgoing( Node node )
		{ return labelOf(node).getFirstOutgoing(); }

	public
	int getDirection( Edge edge )
		{
		System.out.println("UpwardInformation.getDirection: edge " + edge + "\tdirection" + edgeDirections.getInt(edge));
		return edgeDirections.getInt(edge);
		}

	public
	void setDirection( Edge edge, int value )
		{ edgeDirections.setInt(edge, value); }

	public int get( Edge edge ) { return getDirection(edge); }
	public void set( Edge edge, int value ) { setDirection(edge, value); }
	/** Sets the first outgoing edge of node to the reverse of in, an edge into node (null clears it). */
	public void setFirst( Node node, Edge in ) { setFirstOutgoing(node, in == null ? null : network.reverseOf(in)); }
	/** Sets the first incoming edge of node to the reverse of in, an edge into node (null clears it). */
	public void setSecond( Node node, Edge in ) { setFirstIncoming(node, in == null ? null : network.reverseOf(in)); }

	//-------------------------------------------------------------------------
	//	FlowStateListener interface
	//-------------------------------------------------------------------------

	@Override
	public
	void splitEdge( Edge edge, Edge[] splitUp )
		{
		Node n1 = edge.source();
		Node n2 = edge.target();

		// Set the direction of the edges.
		int jj = edgeDirections.getInt(edge);
		// Every piece keeps the original direction and its reverse gets the opposite one, e.g.
		// FORWARD gives pieces FORWARD and reverses BACKWARD.
		int rj = reverseDirection(jj);

		for( int i=0; i < splitUp.length; i++ )
			{
			edgeDirections.setInt(splitUp[i], jj);
			edgeDirections.setInt(network.reverseOf(splitUp[i]), rj);
			};

		Edge e1 = network.reverseOf(edge);
		Edge e2 = splitUp[0];
		// At the far end the first edge is replaced by the reverse of the last piece, since that
		// is the piece that touches n2.
		Edge e3 = network.reverseOf(splitUp[splitUp.length-1]);

		if( edge == getFirstIncoming( n1 ) )
			setFirstIncoming( n1, e2 );

		if( edge == getFirstOutgoing( n1 ) )
			setFirstOutgoing( n1, e2 );

		// A first-edge entry at n2 is updated only when the split edge has a reverse.
		if( e1 != null )
			{
			if( e1 == getFirstIncoming( n2 ) )
				setFirstIncoming( n2, e3 );

			if( e1 == getFirstOutgoing( n2 ) )
				setFirstOutgoing( n2, e3 );
			};
		};

	@Override
	public
	void mergeEdge( Edge[] mergeUp, Edge newEdge )
		{
		Edge		rev = network.reverseOf(newEdge);
		Edge		e1 = mergeUp [0];
		// The second merged edge is taken reversed so its source is the far endpoint, where rev
		// replaces it.
		Edge		e2 = network.reverseOf(mergeUp[1]);

		if( getFirstOutgoing( e1.source() ) == e1 )
			setFirstOutgoing( e1.source(), newEdge );

		if( getFirstIncoming( e1.source() ) == e1 )
			setFirstIncoming( e1.source(), newEdge );

		if( getFirstOutgoing( e2.source() ) == e2 )
			setFirstOutgoing( e2.source(), rev );

		if( getFirstIncoming( e2.source() ) == e2 )
			setFirstIncoming( e2.source(), rev );

		// The merged edge inherits the direction of the first piece.
		edgeDirections.setInt(newEdge, edgeDirections.getInt(e1));
		edgeDirections.setInt(rev, reverseDirection(edgeDirections.getInt(newEdge)));
		};

	@Override
	public
	void onEdgeAdded( Edge edge, Face[] leftFaces, Face[] rightFaces )
		{
		int newD = edgeDirections.getInt(edge);
		// Only the reverse is set here; the new edge's own direction must already be stored.
		edgeDirections.setInt(network.reverseOf(edge), reverseDirection(newD));
		};

	@Override
	public
	void onEdgeRemoved( Edge edge, Face[] leftFaces, Face[] rightFaces )
		{};

	//-------------------------------------------------------------------------
	//	Cost and Direction functions
	//-------------------------------------------------------------------------
	public
	ArcCosts directionCost()
		{
		return new Measure()
			{
			@Override
			public
			int getInt( Object markup )
				{
				return ( getDirection( (Edge)markup ) );
				}
			};
		};

	//-------------------------------------------------------------------------
	//	hasSingleSourceSink checks that exactly one node has only edges of
	//	direction 2 and exactly one node has only edges of direction 1.
	//-------------------------------------------------------------------------
	public
	boolean hasSingleSourceSink()
		{
		int	s = 0, t = 0;

		NodeCursor	nc = graph.nodes();

		while( nc.ok() )
			{
			Node u = nc.node();

			int indir = 0, outdir = 0;

			EdgeCursor	ec = u.outEdges();
			while( ec.ok() )
				{
				Edge e = ec.edge();

				int	D = getDirection( e );
				if( D == 1 )
					indir++;
				else if( D == 2 )
					outdir++;

				ec.next();
				};

			// A node with outgoing-coded edges and none incoming-coded counts as a source; a node
			// with neither counts as neither.
			if( indir == 0 && outdir > 0 )
				s++;
			else if( indir > 0 && outdir == 0 )
				t++;

			nc.next();
			};

		if( s != 1 || t != 1 )
			return false;

		return true;
		};

	// Sets the first incoming and first outgoing flow edge of every node
	// except the source and the sink.
	public
	void normalizeDirections()
		{
		Node source = null, sink = null;
		Graph	g = network.graph();

		NodeCursor		nc = g.nodes();

		//
		// Look for the nodes without edges of direction 1 and
		// without edges of direction 2, respectively.
		//
		while( nc.ok() )
			{
			Node u = nc.node();

			int indir = 0, outdir = 0;

			EdgeCursor ec = u.outEdges();
			while( ec.ok() )
				{
				if( edgeDirections.getInt(ec.edge()) == 1 )
					indir++;
				else if( edgeDirections.getInt(ec.edge()) == 2 )
					outdir++;
				ec.next();
				}

			// If several nodes qualify, the last one visited wins; a node without direction-1
			// edges or without direction-2 edges must exist, or the equals calls below fail on
			// null.
			if( indir == 0 )
				source = nc.node();
			if( outdir == 0 )
				sink = nc.node();

			nc.next();
			}

		// Set the first flow edges of the remaining nodes.
		//
		nc = g.nodes();
		while( nc.ok() )
			{
			if( sink.equals(nc.node()) || source.equals(nc.node()) )
				{
				nc.next();
				continue;
				};

			EdgeCursor ec = nc.node().outEdges();
			// The scan wraps around cyclically and stops at the first edge that carries flow; a
			// node with no flow edge at all would loop for ever.
			while( ec.ok() && edgeDirections.getInt(ec.edge()) == 0)
				ec.cyclicNext();

			int firstDir = edgeDirections.getInt(ec.edge());
			int reverseOut;		// The direction opposite to the first flow edge.
			if( firstDir == BACKWARD )
				reverseOut = FORWARD;
			else{
				reverseOut = BACKWARD;
				};

			// Walking on to the first edge of the opposite direction finds where the run of
			// firstDir edges ends, i.e. the boundary between in- and outflow.
			while( ec.ok() && edgeDirections.getInt(ec.edge()) != reverseOut )
				ec.cyclicNext();

			// The first incoming edge is kept as the node's dart of direction 2, as splitEdge reads it.
			if( edgeDirections.getInt(ec.edge()) == BACKWARD )
				setFirstIncoming( nc.node(), ec.edge() );
			else
				setFirstOutgoing( nc.node(), ec.edge() );

			// Continuing to the next firstDir edge finds the boundary on the other side, setting
			// the second of the two first edges.
			while( ec.ok() && edgeDirections.getInt(ec.edge()) != firstDir )
				ec.cyclicNext();

			if( edgeDirections.getInt(ec.edge()) == BACKWARD )
				setFirstIncoming( nc.node(), ec.edge() );
			else
				setFirstOutgoing( nc.node(), ec.edge() );

			nc.next();
			}
		};

	//-------------------------------------------------------------------------
	//	describe lists the first incoming and outgoing edge of every node.
	//-------------------------------------------------------------------------
	public
	String describe()
		{
		StringBuffer line = new StringBuffer("\n");

		NodeCursor	nc = network.graph().nodes();
		while( nc.ok() )
			{
			Node node = nc.node();
			line.append("Node: " + node +
				" First Incoming: " + getFirstIncoming(node) +
				" First Outgoing: " + getFirstOutgoing(node) + "\n");
			nc.next();
			};

		return line.toString();
		};

	// Direction of the reversed edge.
	private static
	int reverseDirection(int value)
		{
		switch( value )
			{
			case NONE:
				return NONE;
			case FORWARD:
				return BACKWARD;
			case BACKWARD:
				return FORWARD;
			};

		// Any code other than the three constants maps to -1.
		return -1;
		};

	//-------------------------------------------------------------------------

	protected
	FirstEdges labelOf( Node node )
		{
		FirstEdges label = (FirstEdges) nodeLabels.get(node);

		if( label == null )
			{
			label = createLabel();
			nodeLabels.set(node, label);
			};

		return label;
		};

	protected
	FirstEdges createLabel()
		{ return new FirstEdges(); }
	};
