/*
 * Wraps a TradeoffEngine as a layouter. The constructor copies the engine's directional flag,
 * route model and spacing into the layouter, setTradeoff switches the engine's two phases, and
 * prepare hands the current model back to the engine before running it.
 */
package layout.routing;

import layout.edge.AbstractLayouter;
import layout.edge.ColorPreviewModel;
import layout.edge.Graph;
import graphlib.layout.routing.tradeoff.TradeoffEngine;

public class TradeoffLayout extends AbstractLayouter {
	private TradeoffEngine engine = new TradeoffEngine();
	
	private double tradeoff;
	
	public TradeoffLayout() {
		setNormalized(false);
		setAutoGrid(engine.isDirectional());
		setModel(engine.getRouteModel());
		setSpacing(engine.getSpacingValue());
		setTradeoff(1.0);
	}
	
	/**
	 * The first phase runs for psi >= 0.5 and the second for psi >= 0.2: psi 0.3 enables only the
	 * second, 1.0 both, and 0.1 neither.
	 */
	public void setTradeoff(double psi) {
		engine.setFirstPhase(!(psi < 0.5));
		engine.setSecondPhase(!(psi < 0.2));
		
		this.tradeoff = psi;
	}
	
	public double getTradeoff() {
		return tradeoff;
	}
	
	public void setIterations(int rounds) {
		engine.setRounds(rounds);
	}
	
	public int getIterations() {
		return engine.getRounds();
	}

	@Override
	protected boolean isApplicable(Graph graph) {
		return engine.accepts(graph);
	}

	@Override
	protected void prepare(Graph graph) {
		engine.setRouteModel(getModel());
		
		engine.runLayout(graph);
	}

	/**
	 * For a ColorPreviewModel, both sample and step counts are set to the engine's round count
	 * before the base layout runs.
	 */
	@Override
	public void doLayout(Graph graph) {
		if (getModel() instanceof ColorPreviewModel) {
			ColorPreviewModel m = (ColorPreviewModel)getModel();
			m.setSampleCount(getIterations());
			m.setStepCount(getIterations());
		}
		super.doLayout(graph);
	}
}
