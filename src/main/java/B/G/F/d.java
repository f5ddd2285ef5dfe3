package B.G.F;

import graph.base.Embedding;
import graph.base.NodeList;
import graph.layout.hierarchic.LayeredAlgorithm;
import layout.edge.Graph;

/**
 * Coordinate assignment of {@link T}, under the names T calls.
 */
public interface d extends LayeredAlgorithm {

	/**
	 * These defaults only forward to the LayeredAlgorithm setters under the names T calls.
	 */
	default void F(double spacing) {
		setNodeSpacing(spacing);
	}

	default void E(double spacing) {
		setEdgeSpacing(spacing);
	}

	default void H(double gap) {
		setLayerGap(gap);
	}

	default void G(double gap) {
		setLabelGap(gap);
	}

	/** The original edge of each dummy node. */
	default void B(Embedding edgeLabels) {
		setEdgeLabels(edgeLabels);
	}

	/**
	 * Only forwards. Per __, T runs this with no layer gap and spaces the layers afterwards.
	 */
	default void A(Graph graph, NodeList[] layers, Embedding nodeLayers) {
		assignCoordinates(graph, layers, nodeLayers);
	}
}
