package layout.hierarchic;

import graph.base.EdgeSet;
import graph.base.Embedding;
import layout.edge.Graph;

/**
 * Assigns the nodes of a graph to layers so that every edge points to a higher layer; edges that
 * have to be turned around for that are reversed in the graph.
 */
public interface Layerer {

	/**
	 * @param layers receives the layer index of each node
	 * @param reversedEdges receives the edges that were reversed
	 * @return the number of layers
	 */
	int assignLayers(Graph graph, Embedding layers, EdgeSet reversedEdges);
}
