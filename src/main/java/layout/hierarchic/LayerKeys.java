package layout.hierarchic;

/**
 * Data provider keys of the layering.
 */
public final class LayerKeys {

	/**
	 * A holder of constants only; the private constructor stops instances.
	 */
	private LayerKeys() {
	}

	/** Node int: the layer that a node is meant to join. */
	public static final Object LAYER_ID_KEY = "LayerKeys.LAYER_ID_KEY";
}
