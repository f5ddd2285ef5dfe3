package B.G.F;

import graph.base.EdgeSet;
import graph.base.Embedding;
import layout.edge.Graph;
import layout.hierarchic.Layerer;

/**
 * Layer assignment of {@link T}: A is {@link Layerer#assignLayers}.
 */
public interface I extends Layerer {

	default int A(Graph graph, Embedding layers, EdgeSet reversedEdges) {
		// Only forwards, returning the int result of assignLayers unchanged.
		return assignLayers(graph, layers, reversedEdges);
	}
}
