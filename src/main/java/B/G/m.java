package B.G;

import layout.edge.Graph;

/**
 * A layouter of layout graphs: K tells whether it can lay out a graph, J lays it out.
 */
public abstract class m {

	/**
	 * K only tests the graph; only J changes it.
	 */
	public abstract boolean K(Graph graph);

	public abstract void J(Graph graph);
}
