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
}
