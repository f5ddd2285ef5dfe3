package planar.staugment;

import graph.base.ArcCosts;

import java.util.HashMap;
import java.util.Map;

/**
 * Direction constraints of edges: 1 means the edge must keep its direction, 0 (the default) that
 * it may be turned.
 */
public class EdgeConstraints {

	private final Map<Object, Integer> constraints = new HashMap<>();

	public void setConstraint(Object edge, int constraint) {
		// Any int is stored; only 1 has the meaning given above.
		constraints.put(edge, constraint);
	}

	public int getConstraint(Object edge) {
		Integer c = constraints.get(edge);
		// An unset edge reads as 0, so by default it may be turned.
		return c == null ? 0 : c;
	}

	/** The constraints as an edge data provider. */
	public ArcCosts getProvider() {
		// The provider reads the live map, so constraints set later show through it. Edges are
		// matched by equals.
		return new ArcCosts() {
			public int getInt(Object edge) {
				return getConstraint(edge);
			}
		};
	}
}
