package B.G.F;

import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.ItemList;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import java.util.Arrays;
import java.util.Comparator;
import layout.edge.Graph;
import layout.hierarchic.LayerNormalizer;

/**
 * The work that {@link T} does between its phases: after the layering it shifts the layers to
 * start at 0 and drops empty layers; after the coordinate assignment (run with no layer gap) it
 * places the layers apart by the layer distance; in straight-line mode the restored long edges
 * lose the bends of their dummy nodes. The other stages hand their values on unchanged.
 */
class __ {

	private final Graph graph;

	/** Layer of each node. */
	private final Embedding layers;

	/** Original edge of each dummy node. */
	private final Embedding sourceMap;

	/** One id for each layer. */
	private final ItemList layerIds;

	private boolean straightLine;

	private double edgeSpacing;

	private double compactness;

	private double layerDistance;

	/** Layer orders whose tops B computed, placed by A. */
	private NodeList[] placedLayers;

	/** The long edges split into dummy nodes, for straight-line mode. */
	private EdgeSet longEdges;

	__(Graph graph, Embedding layers, Embedding sourceMap, EdgeMap reversed, ItemList layerIds) {
		this.graph = graph;
		this.layers = layers;
		this.sourceMap = sourceMap;
		this.layerIds = layerIds;
	}

	void B(boolean straightLine) {
		this.straightLine = straightLine;
	}

	void D(double edgeSpacing) {
		this.edgeSpacing = edgeSpacing;
	}

	void A(double compactness) {
		this.compactness = compactness;
	}

	/** The distance between two layers. */
	void B(double layerDistance) {
		this.layerDistance = layerDistance;
	}

	/** Starts a run with no layer ids. */
	void P() {
		// Ids left from a previous run would otherwise be matched by name in A(int).
		layerIds.clear();
		placedLayers = null;
		longEdges = null;
	}

	/** Shifts the layers so that the lowest is 0 and returns their number. */
	int A(int layerCount, EdgeSet reversedEdges) {
		// The normalizer reads and writes the same layer map, so node layers change in place.
		return new LayerNormalizer().normalize(graph, layers, layers);
	}

	/** Drops the layers that hold no node (and their ids) and returns the number left. */
	int A(int layerCount) {
		// Every node's layer must lie in 0 to layerCount - 1, or the count runs out of bounds.
		int[] sizes = new int[layerCount];
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			sizes[layers.getInt(nc.node())]++;
		}
		int[] newIndex = new int[layerCount];
		int idCount = layerIds.size();
		int count = 0;
		for (int i = 0; i < layerCount; i++) {
			// Sizes {2, 0, 1} give newIndex {0, 1, 1}: layer 2 becomes 1, and no node reads the
			// empty layer's entry.
			newIndex[i] = count;
			if (sizes[i] > 0) {
				count++;
			} else if (i < idCount) {
				// The id name uses the old index i, so removing one id does not change which name
				// a later empty layer matches.
				layerIds.remove("LayerID" + i);
			}
		}
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			layers.setInt(nc.node(), newIndex[layers.getInt(nc.node())]);
		}
		return count;
	}

	int C(int layerCount) {
		return layerCount;
	}

	int D(int layerCount) {
		return layerCount;
	}

	NodeList[] C(NodeList[] layerOrders) {
		return layerOrders;
	}

	NodeList[] D(NodeList[] layerOrders) {
		return layerOrders;
	}

	/** The top of each layer: each layer as high as its highest node, layers apart by the layer distance. */
	double[] B(NodeList[] layerOrders) {
		// A reads these layers, so B must run before A, and A gets the tops B returns.
		placedLayers = layerOrders;
		double[] tops = new double[layerOrders.length];
		double top = 0;
		for (int i = 0; i < layerOrders.length; i++) {
			tops[i] = top;
			// Heights 20 and 30 with distance 60 give tops 0 and 80, and the next layer would
			// start at 170.
			top += layerHeight(layerOrders[i]) + layerDistance;
		}
		return tops;
	}

	/**
	 * Centres the nodes of each layer vertically in their layer. By the compactness (0 to 1), each
	 * gap beside a dummy node loses that share of its room beyond the edge spacing; the gaps
	 * between two real nodes stay.
	 */
	void A(double[] tops) {
		for (int i = 0; i < placedLayers.length; i++) {
			double height = layerHeight(placedLayers[i]);
			Node[] row = placedLayers[i].toNodeArray();
			// Gaps are measured between neighbours in x, whatever order the layer list holds.
			Arrays.sort(row, Comparator.comparingDouble(graph::getCenterX));
			double shift = 0;
			double previousX = 0;
			for (int k = 0; k < row.length; k++) {
				Node v = row[k];
				double x = graph.getCenterX(v);
				// A gap shrinks only when one of its two nodes is a dummy, i.e. maps to an
				// original edge.
				if (k > 0 && (sourceMap.get(v) != null || sourceMap.get(row[k - 1]) != null)) {
					// Centres 0 and 50, widths 10 and 1 and spacing 10 give a room of 50 - 5.5 -
					// 10 = 34.5; at compactness 0.5 the shift grows by 17.25.
					double room = x - previousX - (graph.getWidth(v) + graph.getWidth(row[k - 1])) / 2 - edgeSpacing;
					// The shift adds up and moves every later node in the row. A negative room
					// adds nothing.
					shift += Math.max(0, room) * compactness;
				}
				// This keeps the unshifted x, so each room is measured on the positions before
				// compaction.
				previousX = x;
				graph.setCenter(v, x - shift, tops[i] + height / 2);
			}
		}
	}

	private double layerHeight(NodeList layer) {
		double height = 0;
		for (NodeCursor nc = layer.nodes(); nc.ok(); nc.next()) {
			height = Math.max(height, graph.getHeight(nc.node()));
		}
		return height;
	}

	/** Remembers the long edges before the dummy nodes go, in straight-line mode. */
	void K() {
		// Outside straight-line mode longEdges stays null and O does nothing; K must run while the
		// dummy nodes still exist.
		if (straightLine) {
			longEdges = new EdgeSet();
			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				Object edge = sourceMap.get(nc.node());
				// A long edge has one dummy per layer it crosses, but is recorded once.
				if (edge != null && !longEdges.contains(edge)) {
					longEdges.add(edge);
				}
			}
		}
	}

	/** In straight-line mode the restored long edges get no bends. */
	void O() {
		if (longEdges != null) {
			for (EdgeCursor ec = longEdges.edges(); ec.ok(); ec.next()) {
				// This drops every bend of the edge, including the ones the restore just set.
				graph.setPoints(ec.edge(), new ItemList());
			}
		}
	}

	/** Ends the run. */
	void B() {
		placedLayers = null;
		longEdges = null;
	}
}
