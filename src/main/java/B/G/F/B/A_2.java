/*
 * Adapts LayeredLayouter to the short names that the interfaces d and G call: each method passes
 * its argument or result straight to one inherited setter, getter or the layer call, and the class
 * keeps no state of its own, so every setting lives in the superclass and takes effect in its next
 * run.
 */
package B.G.F.B;

import app.layering.ElementFactory;
import app.layering.LayeredLayouter;
import app.layering.NodeColors;
import graph.base.Embedding;
import graph.base.NodeList;
import layout.edge.Graph;

/**
 * The crossing minimisation core of {@link B.G.F.T}: {@link LayeredLayouter} under the names T
 * calls; it also assigns the coordinates.
 */
public class A_2 extends LayeredLayouter implements B.G.F.d, B.G.F.G {

	public void B(NodeColors nodeBounds) {
		setNodeBounds(nodeBounds);
	}

	public void A(ElementFactory factory) {
		setSegmentFactory(factory);
	}

	/**
	 * Forwards all three arguments to the inherited layer call and returns its node lists per
	 * layer unchanged.
	 */
	public NodeList[] A(Graph graph, Embedding nodeLayers, int layerCount) {
		return layer(graph, nodeLayers, layerCount);
	}

	public void B(byte placementMode) {
		setPlacementMode(placementMode);
	}

	public double[] Ë() {
		return getGroupCenters();
	}

	public int Ì() {
		return getCrossingCount();
	}

	public int ¥() {
		return getPassCount();
	}

	public String Ç() {
		return getInputSummary();
	}

	public String Ê() {
		return getOutputSummary();
	}

	public void C(byte heuristicMode) {
		setHeuristicMode(heuristicMode);
	}

	public void D(byte anchorMode) {
		setAnchorMode(anchorMode);
	}

	public byte £() {
		return getAnchorMode();
	}

	public void E(int passLimit) {
		setPassLimit(passLimit);
	}

	public int Å() {
		return getPassLimit();
	}

	/**
	 * Overloads D(byte): an int argument, such as a plain literal, lands here and sets the
	 * iteration limit, so setting the anchor mode needs a byte argument.
	 */
	public void D(int maxIterations) {
		setMaxIterations(maxIterations);
	}

	public int À() {
		return getMaxIterations();
	}

	public void L(boolean rebalance) {
		setRebalance(rebalance);
	}

	public boolean ª() {
		return isRebalance();
	}

	public void N(boolean iterate) {
		setIterate(iterate);
	}

	public void O(boolean fixedLayering) {
		setFixedLayering(fixedLayering);
	}

	public boolean ¤() {
		return isFixedLayering();
	}

	public void M(boolean positionAware) {
		setPositionAware(positionAware);
	}

	public boolean Ã() {
		return isPositionAware();
	}

	public void K(boolean keepPositions) {
		setKeepPositions(keepPositions);
	}

	public boolean É() {
		return isKeepPositions();
	}
}
