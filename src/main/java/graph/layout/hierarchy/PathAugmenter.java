package graph.layout.hierarchy;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeList;
import graph.layout.planar.FlowAlgorithm;

import java.util.ArrayList;

// Flow algorithm that counts, per node, the pending inflow over edges of
// weight 1 and only selects candidates that have no such pending inflow.

public
class PathAugmenter
	extends FlowAlgorithm
	{
	protected ArcCosts edgeWeight;
	protected int [] pendingInflow;		// Pending inflow over weight-1 edges, by node index.

	@Override
	public void init(Graph graph)
		{
		super.init(graph);
		// One slot per node, indexed by Node.index(); init must run again if the node count
		// changes.
		pendingInflow = new int[graph.nodeCount()];
		}

	public void setEdgeWeight(ArcCosts edgeWeight)
		{ this.edgeWeight = edgeWeight; }

	//-------------------------------------------------------------------------
	//	Recount the pending inflow
	//-------------------------------------------------------------------------
	// Counts for every node the incoming edges of weight 1.

	@Override
	protected void recountPending()
		{
		// The base recount runs first, then pendingInflow is rebuilt from zero, so counts from an
		// earlier round never carry over.
		super.recountPending();

		for (int i = 0; i < G.numberOfNodes(); i++)
			pendingInflow[i] = 0;

		EdgeCursor c = G.edges();
		while(c.ok())
			{
			Edge e = c.edge();
			// Only weight exactly 1 counts; a self-loop of weight 1 counts as inflow to its own
			// node.
			if (edgeWeight.getInt(e) == 1)
				pendingInflow[e.target().index()]++;
			c.next();
			}
		}

	//-------------------------------------------------------------------------
	//	Select candidates
	//-------------------------------------------------------------------------
	// Keeps the candidates of minimum degree among those without pending
	// inflow.

	@Override
	protected void selectCandidates( ArrayList candidates, ArrayList minimals )
	    {
		minimals.clear();
		int value = Integer.MAX_VALUE;

		for(int i = 0; i < candidates.size(); i++)
			{
			Node node = (Node) candidates.get(i);
			int NodeDegree = degree[node.index()];

			// A node with pending inflow is skipped before the degree test, so it can never lower
			// the minimum; if every candidate has inflow, minimals stays empty.
			if(pendingInflow[node.index()] > 0) continue;
			if(NodeDegree < value)
				{
				value = NodeDegree;
				// A strictly smaller degree drops the earlier ties, e.g. degrees 3,2,2 leave the
				// last two nodes.
				minimals.clear();
				}
			if(NodeDegree == value)
				minimals.add(node);
			}
		}

	@Override
	public void augment(ArrayList degreeOne, ArrayList hasIncoming, ArrayList neighbours, NodeList ordering)
		{
		// hasIncoming must be non-empty, or get(0) fails.
		Node u = useRandom ? pickRandom(hasIncoming) : (Node) hasIncoming.get(0);

		int n = degreeOne.indexOf(u);

		if (n >= 0)
			degreeOne.remove(n);

		ordering.add(u);
		neighbours.clear();
		// Marking u before the scan keeps a self-loop from decrementing u's own counters.
		marked[u.index()] = true;

		EdgeCursor c = u.adjacentEdges();

		while(c.ok())
			{
			Edge e = c.edge();
			Node v = e.opposite(u);
			int index = v.index();
			if (!marked[index])
				{
				// This undoes the count made in recountPending, only for an unmarked neighbour
				// that is the target of a weight-1 edge.
				if (edgeWeight.getInt(e) == 1 && e.target() == v)
					pendingInflow[index]--;
				degree[index]--;
				neighbours.add(v);
				};
			c.next();
			}
		}

	}
