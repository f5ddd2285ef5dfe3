/*
 * Collects counts and timings of a layout run in public fields and prints them as a text report.
 * The constructor takes node and edge counts from the graph, readCrossings copies the latest
 * crossing and bend counts, and the add methods sum stage and phase timings across iterations.
 * toString builds the report and also appends one row to the shared StatisticsLog each time it is
 * called.
 */
package layout.routing;

import layout.edge.orthogonal.PhaseTimer;
import layout.edge.routing.pipeline.StageTimes;
import layout.backend.StatisticsTool;
import layout.edge.Graph;

/**
 * Beinhaltet Daten ueber die Layouterzeugung.
 */
public class LayoutStatistics 
{	
	/**
	 * The counters are public and StatisticsLog reads them directly; iterations, crossingsTotal,
	 * bendsTotal, upwardEdges, reroutingCrossings, bestWidth and bestHeight are not written by
	 * this class.
	 */
	public long totalTime = 0;
	public int embedderTime = 0,
		sugiyamaTime = 0,
		planarizationTime = 0,
		reroutingTime = 0,
		orthogonalizationTime = 0,		
		compactionTime = 0,
		connectorTime = 0,
		compactionIITime = 0,
		crossings = 0, crossingsTotal = 0,
		bends = 0, bendsTotal = 0,
		multiCrossings = 0,
		adjacentCrossings = 0,
		selfCrossings = 0,
		iterations = 0,
		reroutingCrossings = 0, 
		nodeCount = 0,
		edgeCount= 0,
		upwardEdges = 0,
		bestWidth = 0, bestHeight = 0;
	protected ConnectorStatistics detail = null;
		
	public LayoutStatistics(Graph g)
	{
		nodeCount = g.nodeCount();
		edgeCount = g.edgeCount();
	}
	
	/**
	 * Overwrites rather than adds, so only the values from the last StatisticsTool read are kept.
	 */
	public void readCrossings(StatisticsTool st)
	{
		crossings = st.getCrossingCount();
		bends = st.getBends();
		multiCrossings = st.getMultiCrossings();
		adjacentCrossings = st.getAdjacentEdgeCrossings();
		selfCrossings = st.getSelfCrossings();
	}
	
	public void addIterationTimes(StageTimes a)
	{
		totalTime += a.totalTime;
		embedderTime += a.embedderTime;
		orthogonalizationTime += a.orthogonalizationTime;		
		compactionTime += a.compactionTime;
	}
	
	/**
	 * Sums timings the same way addIterationTimes does, and keeps the given object, replacing any
	 * earlier one, for timingReport and StatisticsLog to print.
	 */
	public void addDetailedTimes (ConnectorStatistics a)
	{
		totalTime += a.totalTime;
		embedderTime += a.embedderTime;
		orthogonalizationTime += a.orthogonalizationTime;		
		compactionTime += a.compactionTime;
		connectorTime += a.connectorCount;
		compactionIITime += a.iterationCount;
		
		detail = a;
	}
	
	public void addPhaseTimes(PhaseTimer ph)
	{
		sugiyamaTime += ph.getSugiyamaTime();
		planarizationTime += ph.getPlanarizationTime();
		reroutingTime += ph.getReroutingTime();
	}
	
	/** Textdarstellung. */
	@Override
	public String toString ()
	{
		// Averages use integer division by iterations, so iterations must be above zero; for
		// example, a crossingsTotal of 25 over 4 iterations prints 6.
		StringBuffer out = new StringBuffer();

		out.append("graph: " + nodeCount + " nodes, "
				+ edgeCount +" edges (" + upwardEdges +" upward)");
		out.append("\n\t" +iterations + " iterations");
		out.append("\n\tcrossings: " + crossings + " (including " 
				+ adjacentCrossings + " crossing adjacent edges, ");
		out.append(multiCrossings	+ " multi crossings of edge pairs, " 
				+ selfCrossings	+ " edges crossing themselves), averaged: "
				+ (crossingsTotal / iterations));		
		out.append("\n\t\trerouting removes " + reroutingCrossings + " crossings");
		out.append("\n\tbends: " + bends + ", averaged: " + (bendsTotal / iterations)
				+"\n" + timingReport());
	
		// Every call, including implicit string conversion, adds a row to the static log.
		StatisticsLog.appendRow(this);
		
		return out.toString();
	}
	
	public String timingReport()
	{
		StringBuffer out = new StringBuffer();
		out.append("\tTotal time: " + totalTime + " (" + (totalTime/iterations) + " per iteration)\n");
		out.append("\t\tEmbedder time: " + embedderTime + "\n");
		out.append("\t\t\tSugiyama time: " + sugiyamaTime + "\n");
		out.append("\t\t\tPlanarization time: " + planarizationTime + "\n");
		out.append("\t\t\tRerouting time: " + reroutingTime + "\n");
		out.append("\t\tOrthogonalization time: " + orthogonalizationTime + "\n");
		out.append("\t\tCompaction time: " + compactionTime + "\n");
		if (connectorTime != 0) out.append("\t\tConnector calculation time: " + connectorTime + "\n");
		if (compactionIITime != 0)out.append("\t\tCompaction II time: " + compactionIITime + "\n");
		// The connector and Compaction II lines, and the detail block, appear only when their
		// counts are non-zero.
		if (detail != null && connectorTime != 0)
		{
			out.append(detail);
		}		
		
		return out.toString();
	}
}
