package B.G.F.B;

import app.layering.AdvancedGTLayerer;

/**
 * {@link AdvancedGTLayerer} as the layerer of {@link B.G.F.T}.
 */
public class C extends AdvancedGTLayerer implements B.G.F.I {

	/** The positions of the region borders found by the last layering. */
	public double[] b() {
		return getLayerPositions();
	}

	// OrthogonalLayouter's drawer settings
	/** Roots and layering follow the type-1 (flow) edges of the kinds. */
	public void A(planar.staugment.EdgeLabels kinds) {
		// An explicit set for an edge wins; otherwise the edge passes the filter only when its
		// kind is 1.
		setEdgeFilter(new graph.base.EdgeMap() {
			private final java.util.Map<Object, Object> set = new java.util.HashMap<>();
			public Object get(Object e) {
				Object v = set.get(e);
				// The kind is read at each get, so a later kind change shows unless set overrode
				// that edge.
				return v != null ? v : Boolean.valueOf(kinds.getLabel((graph.base.Edge) e) == 1);
			}
			public void set(Object e, Object value) { set.put(e, value); }
		});
	}

	public void G(boolean keepOrder) { setEnabled(keepOrder); }

	public void G(graph.base.Node first) { setFirstNode(first); }

	public void A(app.layering.NodeColors layering) { setLayering(layering); }
}
