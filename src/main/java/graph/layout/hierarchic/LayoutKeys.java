package graph.layout.hierarchic;

/**
 * Data provider keys that a layered layouter reads from the graph.
 */
public final class LayoutKeys {

	private LayoutKeys() {
	}

	/** Edge boolean: the edge fixes the place of its target next to its source. */
	public static final Object FIXED_EDGES = "LayoutKeys.FIXED_EDGES";

	/** Node int: fixed layer index of a node, -1 for none. */
	public static final Object LAYER_INDEX = "LayoutKeys.LAYER_INDEX";

	/** Node boolean: the node starts a long edge path whose other end is its partner. */
	public static final Object LONG_EDGE = "LayoutKeys.LONG_EDGE";

	/** Node boolean: the node stands in a long edge. */
	public static final Object LONG_EDGE_FLAG = "LayoutKeys.LONG_EDGE_FLAG";

	/** Node boolean: the node belongs to no layer. */
	public static final Object EXCLUDED = "LayoutKeys.EXCLUDED";

	/** Node to node: the other end of a long edge path. */
	public static final Object PARTNER = "LayoutKeys.PARTNER";
}
