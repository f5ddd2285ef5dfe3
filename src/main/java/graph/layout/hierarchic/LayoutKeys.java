package graph.layout.hierarchic;

/**
 * Data provider keys that a layered layouter reads from the graph: the keys that B.G.F.T registers.
 */
public final class LayoutKeys {

	/**
	 * The class holds only constants, and no instance is made. The keys are the very objects of
	 * B.G.F.T, so lookups reach the data that B.G.F.T registers.
	 */
	private LayoutKeys() {
	}

	/** Edge boolean: the edge fixes the place of its target next to its source. */
	public static final Object FIXED_EDGES = B.G.F.T.ڄ;

	/** Node int: fixed layer index of a node, -1 for none. */
	public static final Object LAYER_INDEX = B.G.F.T.ظ;

	/** Node boolean: the node starts a long edge path whose other end is its partner. */
	public static final Object LONG_EDGE = B.G.F.T.س;

	/** Node boolean: the node stands in a long edge. */
	public static final Object LONG_EDGE_FLAG = B.G.F.T.ه;

	/** Node boolean: the node belongs to no layer. */
	public static final Object EXCLUDED = B.G.F.T.ڐ;

	/** Node to node: the other end of a long edge path. */
	public static final Object PARTNER = B.G.F.T.ځ;
}
