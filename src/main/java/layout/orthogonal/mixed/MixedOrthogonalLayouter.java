/*
 * Runs one orthogonal edge layout over a graph. Unless a route key is set, crossings are first
 * turned into nodes. Every node then gets a cost of 5, a GroupPreparer prepares the group data
 * read under the two group keys, and a four-stage pipeline is built and run. Afterward the split
 * edges are joined again, the preparer post-processes the graph, and the temporary maps are
 * disposed of. The setters only store options, which doLayout reads while building the stages.
 */
package layout.orthogonal.mixed;

import layout.edge.Graph;
import layout.edge.GraphKeys;
import layout.edge.Layouter;
import layout.edge.core.ReroutingStage;
import layout.edge.routing.base.LayoutStage;
import layout.edge.routing.pipeline.LayoutPipeline;
import graphkit.layout.ortho.shape.ShapeGraph;
import planar.staugment.EdgeLabels;
import app.braid.layout.GatewayLabeler;
import layout.edge.routing.mixed.hierarchy.HierarchyRouter;
import layout.edge.routing.options.BendRouter;
import layout.edge.routing.options.CleanupStage;
import layout.edge.routing.options.DefaultOptionTarget;
import layout.edge.routing.options.Graph2D;
import layout.edge.routing.options.OptionTarget;
import graph.base.ArcCosts;
import graph.base.BaseGraph;
import graph.base.Edge;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.util.Logger2;
import graph.util.Stopwatch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a routing pipeline whose stages run in order: router, end stage, Graph2D, cleanup. Mixed
 * mode selects rerouting plus bend routing; otherwise the hierarchy router is paired with
 * GatewayLabeler.
 */
public class MixedOrthogonalLayouter implements Layouter, DirectionConstants {
    private ArcCosts sourceGroupMap;
    private ArcCosts targetGroupMap;
    private int spacing;
    /**
     * Chooses the branch taken in doLayout and is also handed to the GroupPreparer.
     */
    private boolean mixedMode = false;
    private boolean reserved = false;
    private boolean allowReroute;
    /**
     * Passed to the hierarchy router as its bend count, so it applies only when mixed mode is off.
     */
    private int iterationLimit;
    protected short nodeSide;
    protected short portAlignment;
    protected short labelAlignment;
    protected short nodeAlignment;
    private short bendPolicy;
    protected OptionTarget edgeCostModel;
    private boolean crossingReduction;
    private boolean rerouteEdges;
    private boolean rebalance;

    /**
     * Mixed mode starts off, so doLayout uses the hierarchy router and GatewayLabeler unless
     * setMixedMode(true) is called first.
     */
    public MixedOrthogonalLayouter() {
        this.allowReroute = true;

        this.iterationLimit = 50;


        this.portAlignment = 0;
        this.labelAlignment = 1;
        this.nodeAlignment = 0;

        this.bendPolicy = 2;
        this.edgeCostModel = new DefaultOptionTarget();
        this.crossingReduction = false;
        this.rerouteEdges = true;
        this.rebalance = false;
        this.spacing = 25;
        this.nodeSide = 1;
    }

    public int getSpacing() {
        return this.spacing;
    }

    public void setSpacing(final int spacing) {
        this.spacing = spacing;
    }

    public boolean isMixedMode() {
        return this.mixedMode;
    }

    public void setMixedMode(final boolean mixedMode) {
        this.mixedMode = mixedMode;
    }

    public void setNodeSide(final short nodeSide) {
        this.nodeSide = nodeSide;
    }

    public short getNodeSide() {
        return this.nodeSide;
    }

    public short getPortAlignment() {
        return this.portAlignment;
    }

    public void setPortAlignment(final short portAlignment) {
        this.portAlignment = portAlignment;
    }

    public short getLabelAlignment() {
        return this.labelAlignment;
    }

    public void setLabelAlignment(final short labelAlignment) {
        this.labelAlignment = labelAlignment;
    }

    public short getNodeAlignment() {
        return this.nodeAlignment;
    }

    public void setNodeAlignment(final short nodeAlignment) {
        this.nodeAlignment = nodeAlignment;
    }

    public short getBendPolicy() {
        return this.bendPolicy;
    }

    public void setBendPolicy(final short bendPolicy) {
        this.bendPolicy = bendPolicy;
    }

    public boolean isAllowReroute() {
        return this.allowReroute;
    }

    public void setAllowReroute(final boolean allowReroute) {
        this.allowReroute = allowReroute;
    }

    public int getIterationLimit() {
        return this.iterationLimit;
    }

    public void setIterationLimit(final int iterationLimit) {
        this.iterationLimit = iterationLimit;
    }

    public OptionTarget getEdgeCostModel() {
        return this.edgeCostModel;
    }

    public void setEdgeCostModel(final OptionTarget edgeCostModel) {
        this.edgeCostModel = edgeCostModel;
    }

    public void setCrossingReduction(final boolean crossingReduction) {
        this.crossingReduction = crossingReduction;
    }

    public void setRerouteEdges(final boolean rerouteEdges) {
        this.rerouteEdges = rerouteEdges;
    }

    public void setRebalance(final boolean rebalance) {
        this.rebalance = rebalance;
    }

    /**
     * Accepts every graph; no precondition is checked.
     */
    public boolean isApplicable(final Graph graph) {
        return true;
    }

    /**
     * Each call builds a new pipeline and fresh maps, so options changed between calls apply to
     * the next run. Every map made here is disposed of before returning, except the node cost
     * embedding, which is not disposed of in this method.
     */
    public void doLayout(final Graph graph) {
        final Stopwatch p = new Stopwatch();
        // The pipeline takes the rotations from a plane drawing: the crossings become nodes.
        boolean routed = graph.getArcCosts(GraphKeys.ROUTE_KEY) != null;
        // A graph that already carries route costs is not split, and an empty map is then passed
        // to joinPieces.
        Map<Edge, List<Edge>> pieces = routed ? new HashMap<>() : LayoutPipeline.splitAtCrossings(graph);
        final Embedding costs = graph.createEmbedding();
        graph.setAttribute(Graph2D.ARC_COST_KEY, costs);
        NodeCursor nodes = graph.nodes();

        // Every node, crossing nodes included, starts with cost 5 in the embedding stored under
        // ARC_COST_KEY.
        while (nodes.valid()) {
            Node node = nodes.current();
            costs.set(node, 5);
            nodes.next();
        }

        GroupPreparer preparer = new GroupPreparer();
        preparer.setMixedMode(this.mixedMode);
        // The group maps are looked up again on each run and may be null when the graph has
        // nothing under those keys.
        this.sourceGroupMap = graph.getArcCosts(GroupDescriptor.SOURCE_GROUP_KEY);
        this.targetGroupMap = graph.getArcCosts(GroupDescriptor.TARGET_GROUP_KEY);
        // This embedding is shared by both prepare calls, the hierarchy router, GatewayLabeler and
        // the final postProcess, and is disposed of only after that postProcess has used it.
        Embedding embedding = graph.createEmbedding();
        preparer.prepare(graph, embedding, this.sourceGroupMap, this.targetGroupMap, costs);
        LayoutPipeline pipeline = new LayoutPipeline();
        pipeline.setSpacing(this.spacing);
        EdgeMap mapA = graph.createEdgeMap();
        // Only the maps of the chosen branch are created and the others stay null, which is why
        // the disposal below splits on mixedMode in the same way.
        EdgeMap bendMap = null;
        EdgeLabels groups = null;
        EdgeMap mapB = null;
        EdgeMap mapC = null;
        LayoutStage router;
        LayoutStage endStage;
        // The maps created in each branch are the ones disposed of in the matching branch after
        // the run. mapA is created in both modes and disposed of in both modes.
        if (this.mixedMode) {
            bendMap = graph.createEdgeMap();
            ReroutingStage rerouting = new ReroutingStage();
            rerouting.setEnabled(true);
            rerouting.setEdgeMap(bendMap);
            router = rerouting;
            BendRouter bendRouter = new BendRouter();
            bendRouter.setEdgeMap(bendMap);
            bendRouter.setLimit(100);
            bendRouter.setStep(20);
            endStage = bendRouter;
        } else {
            groups = new EdgeLabels(graph);
            mapB = graph.createEdgeMap();
            mapC = graph.createEdgeMap();
            // The second prepare overload fills the group labels and the two extra edge maps that
            // the router and GatewayLabeler read.
            preparer.prepare(graph, groups, mapB, embedding, mapC);
            HierarchyRouter hierarchyRouter = new HierarchyRouter();
            hierarchyRouter.setGroups(groups);
            hierarchyRouter.setBendMap(mapB);
            hierarchyRouter.setEnabled(true);
            hierarchyRouter.setEmbedding(embedding);
            hierarchyRouter.setHorizontalMap(mapA);
            hierarchyRouter.setVerticalMap(mapC);
            hierarchyRouter.setAllowReroute(this.allowReroute);
            hierarchyRouter.setPivotMap(preparer.getPivotMap());
            hierarchyRouter.setBendCount(this.iterationLimit);
            router = hierarchyRouter;
            GatewayLabeler assigner = new GatewayLabeler();
            // The rebalance option is passed through as the reversed flag.
            assigner.setReversed(this.rebalance);
            assigner.setEdgeKinds(groups);
            assigner.setUpperSet(mapB);
            assigner.setEdgeFilter(mapA);
            assigner.setFilter(embedding);
            assigner.setExcludedSet(mapC);
            assigner.setLowerSet(preparer.getPivotMap());
            assigner.setRouter(this.edgeCostModel);
            endStage = assigner;
        }

        // Graph2D runs third, after routing, and receives the spacing, node side, port alignment,
        // bend policy and crossing flag.
        Graph2D graphStage = new Graph2D();
        graphStage.setCrossingFlag(this.crossingReduction);
        graphStage.setSpacing(this.getSpacing());
        graphStage.setNodeSide(this.nodeSide);
        graphStage.setPortAlignment(this.portAlignment);
        graphStage.setBendPolicy(this.bendPolicy);
        graphStage.setRerouteFlag(true);
        pipeline.addStage(router);
        pipeline.addStage(endStage);
        pipeline.addStage(graphStage);
        pipeline.addStage(new CleanupStage());
        // Uses the same test as the split decision at the start: route costs present means
        // crossings were not turned into nodes.
        pipeline.setRouteAware(graph.getArcCosts(GraphKeys.ROUTE_KEY) != null);
        pipeline.build();
        pipeline.run(graph);
        // Runs after the pipeline, so the pieces recorded by splitAtCrossings are joined once
        // routing is done.
        LayoutPipeline.joinPieces(graph, pieces);
        // This optional post-pass needs embedding, so it runs before embedding is disposed of.
        if (this.rerouteEdges) {
            preparer.postProcess(graph, embedding);
        }

        // mapA is disposed of in both branches; bendMap exists only in mixed mode, and groups,
        // mapB and mapC only outside it.
        if (this.mixedMode) {
            graph.disposeMap(bendMap);
            graph.disposeMap(mapA);
        } else {
            groups.dispose();
            graph.disposeMap(mapA);
            graph.disposeMap(mapB);
            graph.disposeMap(mapC);
        }

        graph.disposeMap(embedding);
        // The one-argument postProcess runs on every call, after all temporary maps are gone.
        preparer.postProcess(graph);
    }

    /**
     * Logs the lengths of the graph's node map and edge map arrays.
     */
    protected void logMapCounts(final BaseGraph source) {
        Logger2.log((Object) ("Node Map Count: " + source.getNodeMaps().length));
        Logger2.log((Object) ("Edge Map Count: " + source.getEdgeMaps().length));
    }

    /**
     * Does nothing, just as reset does nothing and getPassCount always returns 0.
     */
    public void bindGraph(ShapeGraph shapeGraph) {
    }

    public void reset() {
    }

    public int getPassCount() {
        return 0;
    }
}
