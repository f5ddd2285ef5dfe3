package B.G.F;

/**
 * Describes a layered layout configuration in the statistics that {@link T} prints: A lane id
 * of the dummy nodes, B heuristic, C drawer, D layering, E container.
 */
public class B_2 {

	/**
	 * Every field is public and stays null until something assigns it.
	 */
	public String A;

	public String B;

	public String C;

	public String D;

	public String E;
}
