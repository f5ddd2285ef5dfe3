/*
 * Runs a wrapped layout stage while nodes that share a position value under
 * RadialLayout.DEFAULT_KEY are tied together by temporary conflict edges. applyLayout creates
 * those edges, swaps the stage's core layouter for one that may hide them around the original core
 * run, runs the stage, then removes the edges and puts the original core layouter back. Without a
 * delegate it does nothing.
 */
package layout.circular;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Node;
import graph.base.NodeCursor;
import layout.edge.AbstractLayouter;
import layout.edge.AbstractLayoutStage;
import layout.edge.Graph;
import layout.edge.Layouter;

import java.util.Hashtable;

class ContainerWrapper extends AbstractLayouter {
    AbstractLayoutStage delegate;
	/**
	 * When true, the conflict edges are hidden during the core layout and shown again afterwards;
	 * when false the core layouter sees them.
	 */
	private boolean restoreHidden = false;

	boolean isRestoreHidden() {
		return restoreHidden;
	}

	void setRestoreHidden(boolean restoreHidden) {
		this.restoreHidden = restoreHidden;
	}

	public ContainerWrapper(AbstractLayoutStage delegate) {
        this.delegate = delegate;
    }

    /** A wrapper that paints into the given view (and has no delegate to run). */
    public ContainerWrapper(layout.edge.GraphView view) {
        setView(view);
    }

    public boolean isApplicable(Graph g) {
        return true;
    }

    public void applyLayout(Graph g) {
        if (delegate == null) {
            return;
        }
        // create conflict set
        EdgeMap circularConflicts = g.createEdgeMap();
        EdgeSet circularConflictEdges = new EdgeSet();
        ArcCosts positionKey = g.getDataProvider(RadialLayout.DEFAULT_KEY);
        if (positionKey != null) {
            Hashtable positions = new Hashtable();
            NodeCursor nodes = g.nodes();
            while (nodes.ok()) {
                Node n = nodes.node();
                Object position = positionKey.get(n);
                if (position != null) {
                    if (positions.containsKey(position)) {
                        Node conflictNode = (Node) positions.get(position);
                        if (n.edgeTo(conflictNode) == null) {
                            Edge e = g.createEdge(n, conflictNode);
                            circularConflicts.setBool(e, true);
                            circularConflictEdges.add(e);
                        }
                    } else {
                        positions.put(position, n);
                    }
                }
                nodes.next();
            }
        }

        // keep the original core layouter
        final Layouter layouter = delegate.getCoreLayouter();

        AbstractLayouter ml = new AbstractLayouter() {

            public boolean isApplicable(Graph g) {
                return true;
            }

            public void applyLayout(Graph g) {
				EdgeSet edges = new EdgeSet();
				// hide conflict edges
				if(restoreHidden){
					EdgeCursor ec = g.edges();
					while (ec.ok()) {
						Edge e = ec.edge();
						if (circularConflicts.getBool(e)) {
							edges.add(e);
							g.hideEdge(e);
						}
						ec.next();
					}
				}
				layouter.applyLayout(g);
				if(restoreHidden){
					EdgeCursor ec = edges.edges();
					while (ec.ok()) {
						g.unhideEdge(ec.edge());
						ec.next();
					}
				}
			}
        };

        // run the delegate with the wrapped core layouter
        delegate.setCoreLayouter(ml);
        delegate.applyLayout(g);

        // remove temporarily added edges
        for (EdgeCursor ec = circularConflictEdges.edges(); ec.ok(); ec.next()) {
            // The conflict edges are removed once the delegate finishes, so they do not outlive
            // the run.
            g.removeEdge(ec.edge());
        }
        g.disposeEdgeMap(circularConflicts);
        delegate.setCoreLayouter(layouter);
    }
}
