package numeric;

/**
 * The orders of vector elements.
 */
public class Orders
{
	private static final Order NATURAL = new Order()
	{
		// Throws ClassCastException unless a is Comparable to b, and NullPointerException for a
		// null a.
		@SuppressWarnings({"unchecked", "rawtypes"})
		public int compare(Object a, Object b) { return ((Comparable) a).compareTo(b); }
	};

	/** The natural order of comparable elements. */
	public static Order defaultOrder() { return NATURAL; }
}
