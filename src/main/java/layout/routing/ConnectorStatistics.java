/*
 * Collects per-iteration counts of removed edges and of edges and nodes before and after each
 * iteration in parallel vectors, and renders them as a text report. toString prints only the
 * iterations present in all five vectors and rebuilds the protected totals on each call. It ends
 * with the percentage drop in nodes and in edges over those iterations.
 */
package layout.routing;

import graphlib.layout.routing.pipeline.AbstractStatistics;

import java.util.Vector;

public class ConnectorStatistics extends AbstractStatistics {
	public int connectorCount = 0;
	public int iterationCount = 0;
	
	public Vector<Integer> removedEdges = new Vector<Integer>();

	public Vector<Integer> edgesBefore = new Vector<Integer>();
	public Vector<Integer> edgesAfter  = new Vector<Integer>();
	
	public Vector<Integer> nodesBefore = new Vector<Integer>();
	public Vector<Integer> nodesAfter  = new Vector<Integer>();
	
	protected int totalEdgesBefore = 0;
	protected int totalEdgesAfter  = 0;
	
	protected int totalNodesBefore = 0;
	protected int totalNodesAfter  = 0;
	
	@Override
	public String toString() {
		String result = "";
		
		int rounds = Math.min(Math.min(nodesAfter.size(), edgesAfter.size()), 
				Math.min(nodesBefore.size(), edgesBefore.size()));
		
		result += "\n\tConnector:";
		
		// The totals are zeroed first so that repeated toString calls do not add up the same
		// iterations twice.
		totalEdgesBefore = 0;
		totalEdgesAfter  = 0;
		totalNodesBefore = 0;
		totalNodesAfter  = 0;
		
		// The bound is the shortest of the five vectors: with three entries in each before/after
		// vector but two in removedEdges, only iterations 0 and 1 are printed and summed.
		for (int i = 0; i < Math.min(rounds, removedEdges.size()); ++i) { 
			result += "\n\t\tIteration " + i + ":"
				+ "\tremoved original edges: " + removedEdges.get(i);
			
			result += "\n\t\t\t"
				+ "Edges: " + edgesBefore.get(i) + " -> " + edgesAfter.get(i) + ", "
				+ "Nodes: " + nodesBefore.get(i) + " -> " + nodesAfter.get(i);

			totalEdgesBefore += edgesBefore.get(i);
			totalEdgesAfter  += edgesAfter.get(i);
			
			totalNodesBefore += nodesBefore.get(i);
			totalNodesAfter  += nodesAfter.get(i);
		}
		
		// The percentage is 100 - after/before*100, so 200 -> 150 prints 25.0 %; with no
		// iterations both totals are 0 and the double division prints NaN %.
		result += "\n\n\t\taveraged:" 
			+ "\tNodes (" + totalNodesBefore + " -> " + totalNodesAfter + ") " 
			+ (100.0 - (double)totalNodesAfter / (double)totalNodesBefore*100.0) + " %,"
			+ "\n\t\t\t\t" 
			+ "Edges (" + totalEdgesBefore + " -> " + totalEdgesAfter + ") " 
			+ (100.0 - (double)totalEdgesAfter / (double)totalEdgesBefore*100.0) + " %";
		
		return result;
	}
}
