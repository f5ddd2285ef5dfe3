/*
 * Keeps a process-wide, tab-separated table of layout statistics in static state, with one row per
 * appendRow call and a header written before the first row. printLog writes the table to standard
 * output, and clearLog empties it.
 */
package layout.routing;

import java.text.DecimalFormat;

public class StatisticsLog
{
	private static StringBuffer log = new StringBuffer();
	private static boolean headerWritten = false;
	private static int rowCount = 0;
	
	public static void appendRow(LayoutStatistics stats)
	{
		// The header is written once per log; clearLog resets this flag.
		if (!headerWritten)
		{
			writeHeader();
		}
		rowCount++;
		
		log.append(stats.nodeCount + "\t" + stats.edgeCount + "\t" + 
				stats.crossings + "\t\t" + 
				stats.bends + "\t" + 
				stats.totalTime + "\t\t" + 
				stats.embedderTime + "\t\t" +
				stats.sugiyamaTime + "\t\t" +
				stats.planarizationTime + "\t\t" +
				stats.reroutingTime + "\t\t" +
				stats.orthogonalizationTime + "\t\t" + 
				stats.compactionTime + "\t\t" + 
				stats.connectorTime + "\t\t" +
				stats.compactionIITime + "\t\t" );
		
		if (stats.detail != null)
		{
			int oldE = stats.detail.totalEdgesBefore;
			int newE = stats.detail.totalEdgesAfter;
			int oldN = stats.detail.totalNodesBefore;
			int newN = stats.detail.totalNodesAfter;

			DecimalFormat df = new DecimalFormat("#0.00");
			// Reduction is the percentage removed: 200 edges before and 150 after give 100 - 75 =
			// 25.00.
			log.append(oldE + "\t\t" + newE +"\t\t" + 
					df.format(100 - (newE / ((double) oldE)*100 )) + "\t\t" +
					oldN + "\t\t" + newN + "\t\t" + 
					df.format(100 - newN / ((double) oldN)*100));
		}
		log.append("\n");
		
		// Once more than 1000 rows have been added, the whole log is dropped, including the row
		// just written, and the next row starts under a new header.
		if (rowCount > 1000) clearLog();
	}
	
	public static void clearLog()
	{
		log = new StringBuffer();
		rowCount = 0;
		headerWritten = false;
	}
	
	public static void printLog()
	{
		System.out.println(log.toString());
	}
	
	/** Header fuer ziffernweise Darstellung. */
	private static void writeHeader()
	{
		headerWritten = true;
		log.append("Nodes\tEdges\tCrossings\tBends\t"
				+ "Totaltime\tembedder\tsugiyama\tplanarization\t"
				+ "rerouting\torthogon.\tcompactionI\tconnector\tcompactionII\t"
				+ "edges old\tedges new\treductionedge\tnodes old\tnodes new\treductionnode\n");
	}
}
