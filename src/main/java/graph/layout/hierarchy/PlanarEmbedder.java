package graph.layout.hierarchy;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.util.Logger2;
import graph.util.Stopwatch;
import app.layout.orthogonal.ComponentCursor;
import app.layout.orthogonal.EdgeReverser;
import graph.layout.orthogonal.FaceTraversal;
import app.layout.orthogonal.GraphMap;

/**
 * Embeds a planar graph such that it gets a single source and a single sink.
 *
 * @see graph.layout.hierarchy.ResidualGraph
 * @see app.layout.orthogonal.GraphMap
 */
public class PlanarEmbedder implements EdgeRouteCallback {

    /**
     * The planar graph to be embedded.
     */
    private GraphMap graph;

    /**
     * Stores the edge directions and the first incoming and outgoing edges of the nodes.
     */
    private ResidualGraph orientation = null;

    /**
     * The outer edge labels.
     */
    private EdgeMap outerLabels = null;

    /**
     * The inner edge labels.
     */
    private EdgeMap innerLabels = null;

    /**
     * The outer face labels, used as flow map of the route finder.
     */
    private EdgeMap outerFaceLabels = null;

    /**
     * The slack edge labels.
     */
    private EdgeMap slackLabels = null;

    /**
     * The spanning edges handed to the edge restorer.
     */
    private Embedding spanningEdges = null;

    /**
     * The face labels.
     */
    private EdgeMap faceLabels = null;

    /**
     * If the hierarchical layout is randomized.
     */
    private boolean randomizationEnabled = false;

    /**
     * If edges should be rerouted.
     */
    private boolean edgeReroutingEnabled = false;

    /**
     * Number of reroute iterations, -1 if unbounded.
     */
    private int rerouteIterations = -1;

    /**
     * The maximum number of iterations for the hierarchical layout.
     */
    private int maxIterations = 50;

    /**
     * Measures the running time of the embedding phases.
     */
    private Stopwatch videoCassetteRecorder = new Stopwatch();

    /**
     * Time measured until the hierarchical layout was set up.
     */
    private int startCost = 0;

    /**
     * Time measured for routing, restoring and reversing edges.
     */
    private int intermediateCost = 0;

    /**
     * Time measured for the edge rerouting.
     */
    private int finalCost = 0;

    /**
     * Number of flow edges to be routed.
     */
    private int pendingCount = 0;

    /**
     * Number of flowing edges handed to the edge reverser.
     */
    private int remainingEdgeCount = 0;

    /**
     * If checks should be performed.
     */
    private boolean checksEnabled = false;

    /**
     * Sets the planarGraph to be embedded by this algorithm.
     * @param planarGraph The planarGraph.
     */
    public void setPlanarGraph(GraphMap planarGraph) {
        this.graph = planarGraph;
    }

    /**
     * Sets if edges are to be rerouted or not.
     * @param rerouteEdges True if edges have to be rerouted.
     */
    public void setEdgeReroutingEnabled(boolean rerouteEdges) {
        this.edgeReroutingEnabled = rerouteEdges;
    }

    /**
     * Sets the number of reroute iterations.
     * @param iterations Number of reroute iterations, -1 for no bound.
     */
    public void setRerouteIterations(int iterations) {
        this.rerouteIterations = iterations;
    }

    /**
     * Gets the number of reroute iterations.
     * @return iterations Number of reroute iterations, -1 for no bound.
     */
    public int getRerouteIterations() {
        return this.rerouteIterations;
    }

    /**
     * Disables/enables randomization of the hierarchical layout.
     * @param useRandomizationTable If true, randomization is enabled.
     */
    public void setRandomizationEnabled(boolean useRandomizationTable) {
        this.randomizationEnabled = useRandomizationTable;
    }

    /**
     * Checks if randomization is enabled or not.
     * @return useRandomizationTable If true, randomization is enabled.
     */
    public boolean isRandomizationEnabled() {
        return this.randomizationEnabled;
    }

    /**
     * Gets the cutoff parameter for the hierarchical layout algorithm.
     * @return maxIterations The maximum number of iterations.
     */
    public int getMaxIterations() {
        return maxIterations;
    }

    /**
     * Sets the cutoff parameter for the hierarchical layout algorithm.
     * @param maxIterations The maximum number of iterations.
     */
    public void setMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
    }

    /**
     * Sets the ResidualGraph data structure that stores the edge orientations.
     * @param edgeGraph The ResidualGraph.
     * @see ResidualGraph
     */
    public void onEdgeRouted(ResidualGraph edgeGraph) {
        orientation = edgeGraph;
    }

    /**
     * Sets the inner labels of the graph.
     * @param l Labels for inner graph.
     */
    public void setInnerLabels(EdgeMap l) {
        innerLabels = l;
    }

    /**
     * Sets the spanning edges that are handed to the edge restorer.
     * @param k The spanning edges.
     */
    public void setSpanningEdges(Embedding k) {
        spanningEdges = k;
    }

    /**
     * Sets the outer labels of the graph.
     * @param l Labels for outer graph.
     */
    public void setOuterLabels(EdgeMap l) {
        outerLabels = l;
    }

    /**
     * Sets the slack labels of the graph.
     * @param l Labels of the slack edge set.
     */
    public void setSlackLabels(EdgeMap l) {
        slackLabels = l;
    }

    /**
     * Sets the outer face labels.
     * @param l The outer face labels.
     */
    public void setOuterFaceLabels(EdgeMap l) {
        outerFaceLabels = l;
    }

    /**
     * Sets the face labels.
     * @param l The face labels.
     */
    public void setFaceLabels(EdgeMap l) {
        faceLabels = l;
    }

    /**
     * The time measured until the hierarchical layout was set up.
     * @return The measured time.
     */
    public int getStartCost() {
        return startCost;
    }

    /**
     * The time measured for routing the flow edges, restoring and
     * reversing edges.
     * @return The measured time.
     */
    public int getIntermediateCost() {
        return intermediateCost;
    }

    /**
     * The time measured for the edge rerouting.
     * @return The measured time.
     */
    public int getFinalCost() {
        return finalCost;
    }

    /**
     * Gets the number of flow edges that were to be routed.
     * @return The number of flow edges.
     */
    public int getPendingCount() {
        return pendingCount;
    }

    /**
     * Gets the number of flowing edges handed to the edge reverser.
     * @return The number of those edges.
     */
    public int getRemainingEdgeCount() {
        return remainingEdgeCount;
    }

    /**
     * Embeds the current planar graph.
     */
    public void embed() {

        // The settings are logged before the null check, so they appear even when embed fails on a
        // missing graph.
        printSettings();

        if(graph == null) {
            throw new RuntimeException("Forgot to set PlanarInformation!");
        }

        // orientation is only assigned in onEdgeRouted, so that callback must run before embed.
        orientation.attach(graph);

        EdgeMap pendingEdges = graph.getGraph().createEdgeMap();
        // Costs are read before parallel edges are merged. The same ArcCosts object later splits
        // the result edges at cost zero.
        ArcCosts currentOrientation = orientation.directionCost();

        FaceTraversal traversal = new FaceTraversal(graph);
        traversal.init();

        // collect the edges without direction
        EdgeSet pendingSet = new EdgeSet();
        // Edges without a direction are captured now, before routing and initFirstInOut change
        // directions. This set is used only for the optional rerouting at the end.
        EdgeCursor eit = graph.getGraph().edges();
        while(eit.hasNext()) {
            Edge te = eit.current();
            if(orientation.getDirection(te)==0) {
                pendingSet.add(te);
            }
            eit.next();
        }

        // without edges there is nothing to embed
        if(graph.getGraph().edgeCount()==0) {
            traversal.finish();
            // use the current face as the outer face
            graph.setOuterFace(graph.faces().current());
            return;
        }

        // merge parallel edges
        ParallelEdgeMerger topologyMerger = new ParallelEdgeMerger(graph.getGraph(), currentOrientation, innerLabels);
        // Parallel edges are merged before the layout is set up. The same merger later partitions
        // and commits the groups.
        topologyMerger.mergeParallelEdges(graph);

        // startCost covers only the layout setup below, not the scan or the merge.
        videoCassetteRecorder.reset();

        // Randomization and the iteration limit are set through the HierarchicalLayout type. The
        // other calls go through AugmentContext.
        AugmentContext layoundo = new HierarchicalLayout();
        ((HierarchicalLayout)layoundo).setRandomized(randomizationEnabled);
        ((HierarchicalLayout)layoundo).setMaxIterations(maxIterations);
        layoundo.setOrientation(orientation);
        layoundo.setEdgeMarks(innerLabels);
        layoundo.prepare(graph);

        startCost = (int)videoCassetteRecorder.elapsed();

        // When checks are enabled, every edge must have a direction here and the graph must have a
        // single source and sink.
        checkPreconditions(true, true);

        // split the result edges by their cost
        EdgeSet flowingEdges = new EdgeSet();
        EdgeSet flowEdges = new EdgeSet();
        // Result edges with cost 0 are reversed later as flowing edges. All others are routed one
        // at a time as flow edges.
        EdgeCursor hit = layoundo.getReversedEdges().cursor();
        while (hit.hasNext()) {
            Edge e = hit.current();
            if (currentOrientation.getCost(e) == 0) {
                flowingEdges.add(e);
            } else {
                flowEdges.add(e);
            }

            hit.next();
        }

        topologyMerger.partitionEdges(graph, flowingEdges, flowEdges);
        topologyMerger.commitGroups();

        // The restorer collects its edges before routing. It puts them back only after the
        // traversal is finished and the first in and out edges are recomputed.
        EdgeRestorer edgeRetriever = new EdgeRestorer(this.spanningEdges, this.orientation, this.outerLabels);
        edgeRetriever.collectPendingEdges(graph);

        // mark the affected edges and their opposite edges as pending
        EdgeSet affectedEdges = layoundo.getEdges();
        EdgeCursor a_it = affectedEdges.cursor();
        while (a_it.hasNext()) {
            // Both directions of each affected edge are marked, so a later lookup finds the mark
            // from either direction.
            pendingEdges.set(a_it.current(), true);
            pendingEdges.set(graph.opposite(a_it.current()), true);

            a_it.next();
        }

        // register the listener that keeps the edge labels up to date
        EdgeLabelUpdater edgeLabelUpdater = new EdgeLabelUpdater(graph,
                innerLabels,
                slackLabels,
                pendingEdges,
                outerLabels,
                faceLabels);
        // pendingEdges is the updater's third map, whose value is copied to both directions of
        // replacing edges, so the marks stay symmetric. The listener is registered before routing
        // so edges replaced during routing keep their labels.
        graph.addFlowStateListener(edgeLabelUpdater);

        Node source = layoundo.getSource();
        Node sink = layoundo.getSink();

        videoCassetteRecorder.reset();

        // The finder takes the sink before the source.
        ShortestRouteFinder pathfinder = new ShortestRouteFinder(graph, orientation,
                sink, source);
        pathfinder.setCapacityMap(innerLabels);

        pathfinder.setFlowMap(outerFaceLabels);

        // Counted before the loop, which drains flowEdges.
        pendingCount = flowEdges.size();

        // Each pass removes one edge with poll. The loop ends only when flowEdges is empty,
        // including any edges route leaves in it.
        while (!flowEdges.isEmpty()) {

            Edge startEdge = (Edge) flowEdges.poll();
            pathfinder.route(startEdge, flowEdges, affectedEdges);

            checkPreconditions(true, true);

        }

        // Runs after routing and before the traversal finishes. It also clears every pending mark.
        adjustFaceEdges(affectedEdges, pendingEdges, sink, source);

        // From here on the single source and sink test is no longer made.
        checkPreconditions(true, false);

        traversal.finish();

        // initiate the first in and first out edges of the nodes
        initFirstInOut(layoundo.edgeIterator());

        edgeRetriever.restoreEdges(graph);

        // reverse the flowing edges
        EdgeReverser edgeReverser = new EdgeReverser(graph);
        edgeReverser.reverseAll(flowingEdges);

        checkPreconditions(false, false);

        remainingEdgeCount = flowingEdges.size();

        // intermediateCost spans from the reset before the route finder to here: routing, face
        // edge adjustment, restoring and reversing.
        intermediateCost = (int)videoCassetteRecorder.elapsed();
        videoCassetteRecorder.reset();

        if (edgeReroutingEnabled) {
            // pendingSet holds the edges that had no direction when embed started. A
            // rerouteIterations value of -1 means no bound.
            edgeReverser.reverseEdgesAt(rerouteIterations, pendingSet);
        }

        // Near zero when rerouting is disabled, since the stopwatch was just reset.
        finalCost = (int)videoCassetteRecorder.elapsed();

        graph.updateFaces();

        // releases the labels that aren't needed anymore
        graph.getGraph().disposeEdgeMap(pendingEdges);
        // The listener stays registered to the end, so it sees every edge replacement made by
        // embed.
        graph.removeFlowStateListener(edgeLabelUpdater);
    }

    /**
     * Recomputes the first outgoing and first incoming edge of every node,
     * skipping edges that are marked in capacities. If no such edge exists
     * for a direction, the respective value is set to null.
     * @param affectedEdges The edges that changed; nothing is done if empty.
     * @param capacities The pending edge marks; cleared afterwards.
     * @param sink The final node.
     * @param source The start node.
     */
    private void adjustFaceEdges(EdgeSet affectedEdges, EdgeMap capacities,
                                 Node sink, Node source) {

        // This local Graph shadows the field, so this.graph is used where the GraphMap is meant.
        Graph graph = this.graph.getGraph();

        // With no affected edges, the first in and out edges and the marks stay unchanged, but the
        // faces are still updated.
        if (!affectedEdges.isEmpty()) {
            NodeCursor nit = graph.nodes();
            while (nit.hasNext()) {
                Edge start;
                Node currentNode = nit.current();

                // find the edge to start from for the first outgoing edge;
                // sink and source keep their stored one
                if (currentNode != sink && currentNode != source) {

                    // For any node other than sink and source, the edge order must contain an edge
                    // with direction 2 and one with direction 1, because these loops have no other
                    // exit. The search moves forward to a direction-2 edge, then back to the
                    // nearest direction-1 edge before it.
                    EdgeCursor crossIt = currentNode.outEdges();
                    while (orientation.getDirection(crossIt.current()) != 2) {
                        crossIt.cyclicNext();
                    }
                    while (orientation.getDirection(crossIt.current()) != 1) {
                        crossIt.cyclicPrev();
                    }
                    start = crossIt.current();
                } else {
                    start = orientation.getFirstOutgoing(currentNode);
                }

                // The stored edge is cleared first, so it stays null when every direction-1 edge
                // in the run is marked pending.
                if (start != null) {
                    orientation.setFirstOutgoing(currentNode, null);
                    EdgeCursor eit = this.graph.edgesAround(start);
                    // Walks backward over the run of direction-1 edges and takes the first one not
                    // marked pending. It stops at any other direction or after a full circle.
                    do {
                        Edge incoming = (Edge) eit.current();
                        if (orientation.getDirection(incoming) != 1) {
                            break;
                        } else if (!capacities.getBool(incoming)) {
                            orientation.setFirstOutgoing(currentNode,
                                    incoming);
                            break;
                        }
                        eit.cyclicPrev();

                    } while (eit.current() != start);
                }

                // find the edge to start from for the first incoming edge
                Edge outgoing = null;
                if (currentNode != sink && currentNode != source) {
                    // Same search as above with directions 1 and 2 swapped.
                    EdgeCursor crossIt = currentNode.outEdges();
                    while (orientation.getDirection(crossIt.current()) != 1) {
                        crossIt.cyclicNext();
                    }
                    while (orientation.getDirection(crossIt.current()) != 2) {
                        crossIt.cyclicPrev();
                    }
                    outgoing = crossIt.current();
                } else {
                    outgoing = orientation.getFirstIncoming(currentNode);
                }

                if (outgoing != null) {
                    orientation.setFirstIncoming(currentNode, null);
                    EdgeCursor eit = this.graph.edgesAround(outgoing);
                    do {
                        Edge currentOut = (Edge) eit.current();
                        if (orientation.getDirection(currentOut) != 2) {
                            break;
                        } else if (!capacities.getBool(currentOut)) {
                            orientation.setFirstIncoming(currentNode,
                                    currentOut);
                            break;
                        }

                        eit.cyclicPrev();

                    } while (eit.current() != outgoing);
                }

                nit.next();
            }

            this.graph.setUnfixedEdges(affectedEdges);

            // clear the pending marks
            EdgeCursor eit = graph.edges();
            while (eit.hasNext()) {
                capacities.set(eit.current(), false);
                eit.next();
            }
        }

        this.graph.updateFaces();
    }

    /**
     * Resets the direction of the given edges and their parallel edges, then
     * recomputes the first incoming and first outgoing edge of every node.
     * @param eit The edges whose direction is reset.
     */
    private void initFirstInOut(EdgeCursor eit) {

        // reset the direction of the edges and of their parallel edges
        while (eit.hasNext()) {
            // The edge, each of its parallel edges and each parallel edge's opposite get direction
            // 0.
            orientation.setDirection(eit.current(), 0);

            EdgeCursor pit = graph.parallelEdgesOf(eit.current());

            while (pit.hasNext()) {
                orientation.setDirection(pit.current(), 0);
                orientation.setDirection(graph.opposite(pit.current()), 0);
                pit.next();
            }

            eit.next();
        }

        // recompute the first incoming and first outgoing edge of every node
        NodeCursor nit = graph.getGraph().nodes();
        while (nit.hasNext()) {
            Node currentNode = nit.current();
            Edge incoming = null, outgoing = null;

            // refresh the INCOMING
            Edge entry = orientation.getFirstIncoming(currentNode);
            if(entry!=null) {

                EdgeCursor cit = graph.edgesAround(entry);
                do {
                    Edge current = cit.current();
                    if (orientation.getDirection(current) == 2) {
                        incoming = current;
                    }

                    cit.cyclicPrev();

                } while (cit.current() != entry && incoming == null);
            }

            // Set to null when no edge was stored or no direction-2 edge lies within a full
            // circle.
            orientation.setFirstIncoming(currentNode, incoming);

            // Same search for direction 1, starting at the stored first outgoing edge.
            entry = orientation.getFirstOutgoing(currentNode);
            if(entry!=null) {
                // refresh the OUTGOING
                EdgeCursor cit = graph.edgesAround(entry);
                do {
                    Edge current = cit.current();
                    if (orientation.getDirection(current) == 1) {
                        outgoing = current;
                    }

                    cit.cyclicPrev();

                } while (cit.current() != entry && outgoing == null);
            }

            orientation.setFirstOutgoing(currentNode, outgoing);

            nit.next();
        }

    }

    /**
     * Finishes the embedding algorithm by validating and disposing the planar graph.
     */
    public void finish() {
        graph.validate();
        graph.dispose();
    }

    /**
     * Checks the current graph if checks are enabled: it must be planar and have
     * an outer face set.
     * @param shouldAssertDirectedEdges If true, checks that every edge has a direction.
     * @param shouldAssertSingleSourceSink If true, checks that the current graph
     * has a single source and a single sink.
     */
    protected void checkPreconditions(boolean shouldAssertDirectedEdges,
                                      boolean shouldAssertSingleSourceSink) {
        // All checks are skipped unless checksEnabled is true.
        if (!checksEnabled) {
            return;
        }

        if (!graph.isPlanar()) {
            throw new RuntimeException("Not Planar!");
        }
        // check that outer face is set.
        if (!graph.hasOuterFace()) {
            throw new RuntimeException("Outer Face not set !");
        }

        if (shouldAssertDirectedEdges) {
            assertEdgesDirected();
        }

        if (shouldAssertSingleSourceSink && !orientation.hasSingleSourceSink()) {
            throw new RuntimeException("Not an st graph !");
        }
    }

    /**
     * This method will check if all edges of the underlying graph are assigned
     * with a direction (not 0). If the graph contains edges that have
     * no direction assigned, a runtime exception will be raised.
     */
    protected void assertEdgesDirected() {
        EdgeCursor eit = graph.getGraph().edges();
        while (eit.hasNext()) {
            Edge e = eit.current();
            if (orientation.getDirection(e) == 0) {
                throw new RuntimeException("Edge has no direction (" + e + ") !");
            }
            eit.next();
        }
    }

    /**
     * Prints the result of the embedding step.
     */
    private void printResult() {
        Logger2.log(this, 0,
                "  result is planar? " + graph.isPlanar());
        Logger2.log(this, 0, "Outer face: " + graph.getOuterFace());
        Logger2.log(this, 0, "**********************************");
        Logger2.log(this, 0, "***** PLANAR EMBEDDING DONE! *****");
        Logger2.log(this, 0, "**********************************\n");
    }

    /**
     * Prints the current settings of this embedder.
     */
    private void printSettings() {
        Logger2.log(this, 0, "***************************************");
        Logger2.log(this, 0, "********   PLANAR EMBEDDING    ********");
        Logger2.log(this, 0, "***************************************");

        Logger2.log(this, 3, "\nSETTINGS:");
        Logger2.log(this, 3, "  edge rerouting enabled    : " +
                edgeReroutingEnabled);
        // -1 marks an unbounded number of iterations, as in setRerouteIterations.
        if (rerouteIterations == -1) {
            Logger2.log(this, 3, "  no reroute iterations bound");
        } else {
            Logger2.log(this, 3, "  reroute iterations        : " +
                    rerouteIterations);
        }
        Logger2.log(this, 3, "  allow randomization       : " +
                randomizationEnabled + "\n");
    }

    /**
     * Prints out the current edge directions.
     */
    private void printEdgeDirections() {
        Logger2.log(0, "*** SHOWING EDGE DIRECTIONS ***");
        EdgeCursor cursor = graph.getGraph().edges();
        while (cursor.hasNext()) {
            Logger2.log(0, " Edge: " + cursor.current() +
                    " direction: " + orientation.getDirection(cursor.current()));
            cursor.next();
        }
    }

    /**
     * Prints the faces, the circular edge order with the first incoming and
     * outgoing edges of every node, and the edge directions.
     */
    protected void printDebugInformation() {
        Logger2.log(0, "\n******************* DEBUG INFORMATION *******************");
        Logger2.log(0, "SHOWING FACES");
        Node currentNode;

        ComponentCursor fcursor = graph.faces();
        while (fcursor.hasNext()) {
            Logger2.log(0, "  Face: " + fcursor.current());
            fcursor.next();
        }

        Logger2.log(0, "  outer face: " + graph.getOuterFace());

        NodeCursor nit = graph.getGraph().nodes();
        Logger2.log(0, "\nSHOWING CIRCULAR EDGE ORDER / FIRST IN AND FIRST OUT");
        while (nit.hasNext()) {
            currentNode = nit.current();
            Logger2.log(0, "  currentNode: " + currentNode);
            EdgeCursor eit = currentNode.outEdges();

            while (eit.hasNext()) {
                Logger2.log(0, "    outedge: " + (Edge) eit.current());
                eit.next();
            }

            Logger2.log(0, "  first in : " +
                    orientation.getFirstIncoming(currentNode));
            Logger2.log(0, "  first out: " +
                    orientation.getFirstOutgoing(currentNode));

            nit.next();
        }

        Logger2.log(0, "EDGE DIRECTIONS");
        printEdgeDirections();

        Logger2.log(0, "**********************************************************");
    }

}
