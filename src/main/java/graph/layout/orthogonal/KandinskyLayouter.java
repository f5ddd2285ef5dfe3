/*
 * Runs an orthogonal layout from a set of style values and options. doLayout reads the current
 * settings, builds a port router from routingStyle and a compaction stage from edgeStyle, and
 * copies the remaining values into a LayoutConfig. It then hands all three to a new
 * LayoutPipeline, runs it on the graph and keeps the pipeline's result for getLayoutResult.
 * Changing a setting has no effect until the next doLayout.
 */
package graph.layout.orthogonal;

import app.layout.orthogonal.ConfigurablePortRouter;
import app.layout.orthogonal.DefaultPortRouter;
import app.layout.orthogonal.PortRouter;
import layout.edge.AbstractLayouter;
import layout.edge.Graph;
import layout.edge.routing.pipeline.LayoutPipeline;
import layout.edge.routing.base.LayoutStage;
import layout.routing.shape.OptionTarget;

public class KandinskyLayouter extends AbstractLayouter
        implements LayouterSettings {

    //
    // layout settings
    //
    protected short edgeStyle = 0;
    /**
     * nodeStyle, labelStyle, minSpacing and gridSize reach the pipeline only through the config
     * built in doLayout.
     */
    protected short nodeStyle = 0;
    protected short routingStyle = 0;
    protected short labelStyle = 0;
    private int minSpacing = 3;
    private int gridSize = 25;
    /**
     * Stays null until the first doLayout call and is replaced on each one.
     */
    private OptionTarget layoutResult = null;
    //
    // layout options
    //
    private boolean compact = false;

    public KandinskyLayouter() {
        init();
    }

    public int getGridSize() {
        return gridSize;
    }

    public void setGridSize(int gridSize) {
        this.gridSize = gridSize;
    }

    public void setEdgeStyle(short style) {
        this.edgeStyle = style;
    }

    public short getEdgeStyle() {
        return edgeStyle;
    }

    public short getNodeStyle() {
        return nodeStyle;
    }

    public void setNodeStyle(short style) {
        this.nodeStyle = style;
    }

    public short getRoutingStyle() {
        return routingStyle;
    }

    public void setRoutingStyle(short style) {
        this.routingStyle = style;
    }

    public void setLabelStyle(short style) {
        this.labelStyle = style;
    }

    public short getLabelStyle() {
        return labelStyle;
    }

    public void setMinSpacing(int minSpacing) {
        this.minSpacing = minSpacing;
    }

    public int getMinSpacing() {
        return minSpacing;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public OptionTarget getLayoutResult() {
        return layoutResult;
    }

    @Override
    public boolean canLayout(Graph graph) {
        // Accepts any graph without checking it.
        return true;
    }

    @Override
    public void doLayout(Graph g) {

        LayoutPipeline L = new LayoutPipeline();
        // The grid size is given both to the pipeline here and to the config below.
        L.setGridSize(gridSize);

        // A style value outside the handled cases makes these factories return null, and the null
        // is still passed to the pipeline.
        PortRouter router = createRouter();
        LayoutStage compactor = createCompactor();
        LayoutConfig config = createConfig();

        config.setCompact(compact);
        config.setGridSize(getGridSize());
        config.setNodeStyle(nodeStyle);
        config.setLabelStyle(labelStyle);
        config.setMinSpacing(minSpacing);

        L.setRouter(router);
        L.setCompactor(compactor);
        L.setConfig(config);

        L.layout(g);
        layoutResult = L.getResult();
    }

    protected PortRouter createRouter() {
        // Cases 0 to 3 cover the four combinations of sharing ports and using node sides: 0 shares
        // and uses sides, 1 shares only, 2 uses sides only, 3 does neither. A preferred side of -1
        // is set only where sides are used. Case 4 uses DefaultPortRouter, and any other value
        // returns null.
        switch (getRoutingStyle()) {
            case 0: {
                ConfigurablePortRouter router = new ConfigurablePortRouter();
                router.setRouteEdges(true);
                router.setSharePorts(true);
                router.setUseSides(true);
                router.setPreferredSide(-1);
                return router;
            }
            case 1: {
                ConfigurablePortRouter router = new ConfigurablePortRouter();
                router.setRouteEdges(true);
                router.setSharePorts(true);
                router.setUseSides(false);
                return router;
            }
            case 2: {
                ConfigurablePortRouter router = new ConfigurablePortRouter();
                router.setRouteEdges(true);
                router.setSharePorts(false);
                router.setUseSides(true);
                router.setPreferredSide(-1);
                return router;
            }
            case 3: {
                ConfigurablePortRouter router = new ConfigurablePortRouter();
                router.setRouteEdges(true);
                router.setSharePorts(false);
                router.setUseSides(false);
                return router;
            }
            case 4:
                return new DefaultPortRouter();
        }
        return null;
    }

    protected LayoutStage createCompactor() {
        // The edge style only chooses the compaction direction: 0 gives a forward compactor and 1
        // a backward one, both wrapped in a RouterBase. Other values return null.
        switch (getEdgeStyle()) {
            case 0: {
                RouterBase router = new RouterBase();
                router.setStrategy(new ForwardCompactor());
                return router;
            }
            case 1: {
                RouterBase router = new RouterBase();
                router.setStrategy(new BackwardCompactor());
                return router;
            }
        }
        return null;
    }

    /**
     * Subclasses can override this to supply their own config, and doLayout then applies the
     * settings to it.
     */
    protected LayoutConfig createConfig() {
        return new LayoutConfig();
    }
}
