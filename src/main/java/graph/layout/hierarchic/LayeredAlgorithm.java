package graph.layout.hierarchic;

import graph.base.ArcCosts;
import graph.base.Embedding;
import graph.base.NodeList;
import layout.edge.Graph;

/**
 * The two steps of a layered layout after the layering: the node order within each layer, then
 * the coordinates of the nodes.
 */
public interface LayeredAlgorithm {

	/** Node map: the edge that a label node stands for, null for other nodes. */
	void setEdgeLabels(Embedding edgeLabels);

	void setNodeSpacing(double spacing);

	void setEdgeSpacing(double spacing);

	void setLabelGap(double gap);

	void setLayerGap(double gap);

	/**
	 * Orders the nodes of each layer.
	 *
	 * @param nodeLayers layer index of each node
	 * @return the nodes of each layer, in their order
	 */
	NodeList[] layer(Graph graph, Embedding nodeLayers, int layerCount);

	/** Sets the node centres for the given layer orders. */
	void assignCoordinates(Graph graph, NodeList[] layers, ArcCosts edgeIndices);
}
