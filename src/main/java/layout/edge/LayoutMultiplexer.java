package layout.edge;

import graph.base.ArcCosts;
import graph.base.Node;
import graph.base.NodeCursor;

/**
 * Delegates the layout to a layouter taken from the <code>{@link ArcCosts}</code>
 * registered under {@link LayoutMultiplexer#LAYOUTER_KEY}. The data provider is
 * queried for each node and the first non-<code>null</code>
 * <code>{@link Layouter}</code> is used for the whole graph.
 * If none can be found, the layouter returned by
 * {@link #getCoreLayouter() getCoreLayouter()} (if any) will be used.
 */
public class LayoutMultiplexer extends AbstractLayoutStage {

    public static final Object LAYOUTER_KEY = "y.layout.LayoutMultiplexer.LAYOUTER_DPKEY";

    public boolean canLayout(Graph graph) {
        return graph != null;
    }

    public void doLayout(Graph graph) {
        // Only one layouter is used for the whole graph, the first found in node order; if none is
        // found, nothing is laid out.
        final Layouter layouter = findLayouter(graph);
        if (layouter != null) {
            layouter.doLayout(graph);
        }
    }

    protected Layouter findLayouter(Graph graph) {
        Layouter layouter = null;

        ArcCosts layouters = graph.getDataProvider(LAYOUTER_KEY);
        if (layouters != null) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Node node = nc.node();
                layouter = (Layouter) layouters.getObject(node);
                if (layouter != null) {
                    return layouter;
                }
            }
        }

        // Used when no data is registered or no node supplies a layouter; it may be null.
        return getCoreLayouter();
    }
}
