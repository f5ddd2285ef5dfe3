/*
 * Runs a node-overlap remover on the current graph as a configurable module. createDefaultOptions
 * builds the option set, taking the distance and criterion defaults from a fresh remover. mainrun
 * reads those options and fills a temporary per-node distance map attached to the graph. It then
 * configures a new remover and applies it inside an edge edit session, either alone or as the core
 * of a bend layouter. Cleanup runs in a finally block.
 */
package layout.shuffle;

import layout.edit.session.EdgeEditSession;
import layout.editor.OptionHandler;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.NodeCursor;
import layout.edge.BendConverter;
import layout.edge.BendLayouter;
import layout.edge.core.CoreLayouterAdapter;
import layout.edge.core.NodeOverlapRemover;

public class ShuffleLayout extends OptionTarget {
    /**
     * Order matters: mainrun compares the chosen option against entries 1 and 2 by index.
     */
    final String[] criteriumOptions = {"SHORTEST_MOVE", "INTERSECTION_BOX", "NODE_CENTER"};
    private static final String MODULE_NAME_KEY = "SHUFFLELAYOUT";
    private static final String NODE_CENTER_OPTION = "NODE_CENTER";
    private static final String INTERSECTION_BOX_OPTION = "INTERSECTION_BOX";
    private static final String OVERLAP_CRITERIUM_KEY = "HORIZONTAL_OVERLAP_CRITERIUM";
    private static final String SHORTEST_MOVE_OPTION = "SHORTEST_MOVE";
    private static final String MIN_NODE_DISTANCE_KEY = "MINIMAL_NODE_DISTANCE";
    private static final String MOVE_BENDS_KEY = "MOVE_BENDS";

    public ShuffleLayout() {
        super(MODULE_NAME_KEY, "Jane Doe, John Roe", "Removes Node Overlaps");
    }

    @Override
    public OptionHandler createDefaultOptions() {
        NodeOverlapRemover shuffleLayout = new NodeOverlapRemover();

        OptionHandler options = new OptionHandler(getModuleName());
        double defvalue = shuffleLayout.getMinNodeDistance();
        // The remover's default distance is truncated to an int, and the user may pick 0 to 200.
        options.addInt(MIN_NODE_DISTANCE_KEY, (int) defvalue, 0, 200);
        options.addEnum(OVERLAP_CRITERIUM_KEY, criteriumOptions, shuffleLayout.getOverlapCriterium());
        options.addBool(MOVE_BENDS_KEY, true);
        return options;
    }

    @Override
    protected void mainrun() {
        OptionHandler ch = getOptionHandler();

        NodeOverlapRemover shuffleLayout = new NodeOverlapRemover();
        Graph G = getGraph();

        // The map is published under the remover's distance key only for this run and is detached
        // and disposed in the finally block below.
        Embedding origWeights = G.createNodeMap();
        G.addDataProvider(NodeOverlapRemover.NODE_DISTANCE_KEY, origWeights);

        // every node gets the configured minimal distance
        {
            double minDist = ch.getDouble(MIN_NODE_DISTANCE_KEY);
            NodeCursor nc = G.nodes();
            while (nc.ok()) {
                origWeights.setDouble(nc.node(), minDist);
                nc.next();
            }
        }

        shuffleLayout.setGlobalNodeDistance(0.0);
        shuffleLayout.setBarycenterModeEnabled(false);
        shuffleLayout.setSimpleModeEnabled(true);
        // INTERSECTION_BOX maps to 0 and NODE_CENTER to 1. SHORTEST_MOVE, or any other string,
        // falls through to 2.
        if (ch.getString(OVERLAP_CRITERIUM_KEY).equals(criteriumOptions[1])) {
            shuffleLayout.setHorizontalOverlapCriterium((byte) 0);
        } else if (ch.getString(OVERLAP_CRITERIUM_KEY).equals(criteriumOptions[2])) {
            shuffleLayout.setHorizontalOverlapCriterium((byte) 1);
        } else {
            shuffleLayout.setHorizontalOverlapCriterium((byte) 2);
        }

        EdgeEditSession session = new EdgeEditSession(getGraph());
        try {
            session.begin();

            // With bends enabled the remover runs inside a BendLayouter; otherwise it is adapted
            // directly.
            if (ch.getBool(MOVE_BENDS_KEY)) {
                BendLayouter layouter = new BendLayouter(new BendConverter(1.0), shuffleLayout);

                applyLayouter(new CoreLayouterAdapter(layouter), true);
            } else {
                applyLayouter(new CoreLayouterAdapter(shuffleLayout), true);
            }
        } finally {
            // Runs even if the layout throws, so the graph never keeps the temporary distance map.
            session.end();
            G.removeDataProvider(NodeOverlapRemover.NODE_DISTANCE_KEY);
            G.disposeNodeMap(origWeights);
        }
    }
}
