package planar.staugment;

import graph.base.Edge;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.ArcCosts;
import graph.base.EdgeCursor;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.util.Logger2;
import app.util.Stopwatch;
import app.layout.orthogonal.ComponentCursor;
import app.layout.orthogonal.EdgeReverser;
import app.layout.orthogonal.FaceTracer;
import app.layout.orthogonal.GraphMap;

/**
 * Runs the whole embedding: augment to a planar st graph, reinsert the rest with crossings, remove
 * the augmentation edges, undirect the fixed edges, bridge spans, reverse the initial edges and
 * optionally reroute. Every map and the orientation must be set before embed().
 */
public class PlanarEmbedder implements PartitionListener
{

    /**
     * The graph to 'embed' planar.
     */
    private GraphMap graph;

    /**
     * The orientation of the edges of the graph.
     */
    private Orientation orientation = null;

    /**
     * Augment marks of the edges.
     */
    private EdgeMap augmentMarks = null;

    /**
     * Maps to the capacity of an edge.
     */
    private EdgeMap edgeCapacity = null;

    /**
     * Priority marks of the edges.
     */
    private EdgeMap priorityMarks = null;

    /**
     * Cycle marks of the edges.
     */
    private EdgeMap cycleMarks = null;

    /**
     * Node types passed to the edge bridger.
     */
    private Embedding nodeTypes = null;

    /**
     * Mark all left faces.
     */
    private EdgeMap leftFaceMarks = null;

    /**
     * Determines if algorithms should be randomized.
     */
    private boolean randomized = false;

    /**
     *Flag to enable / disable re-routing of edges.
     */
    private boolean reroutingEnabled = false;

    /**
     * Limits the number of re-routing iterations to do.
     * <code>-1</code> means no limit on the number of times
     * edges are processed during re-routing.
     *
     *
     */
    private int rerouteLimit = -1;

    /**
     * Limits the iterations the augmentation can do.
     */
    private int maxIterations = 50;

    /**
     * The stop watch to use for recording times.
     */
    private Stopwatch timer = new Stopwatch();

    /**
     * The time needed for the initial planarization.
     */
    private int initialTime = 0;

    /**
     * The time used for the reinsertion.
     */
    private int reinsertionTime = 0;

    /**
     * The time used for re-routing.
     */
    private int reroutingTime = 0;

    /**
     * The number of edges that had to be inserted.
     */
    private int nonInitialCount = 0;

    /**
     * The number of initial edges. This is the number
     * of edges that could inserted during the initial
     * planarization step.
     */
    private int initialEdgeCount = 0;

    /**
     * Enables the invariant checks.
     */
    private boolean checksEnabled = false;

    /**
     * Sets the graph to embed.
     *
     * @param graph the graph to embed.
     */
    public void setGraph(GraphMap graph)
    {
        this.graph = graph;
    }

    /**
     * Enables or disables the re-routing of edges. The default
     * is <code>false</code>, which means there is no re-routing.
     *
     * @param enable <code>true</code> indicates that the algorithm should
     * re-route edges. <code>false</code> indicates
     * that the algorithm should not re-route.
     */
    public void setReroutingEnabled(boolean enable)
    {
        this.reroutingEnabled = enable;
    }

    /**
     * A re-route limit denotes the number of times the algorithm
     * tries to re-route an edge in the case the intended new
     * path contains edge crossings.
     *
     * @param limit the number of re-routing iterations. A
     * value of <code>-1</code> turns off any limit.
     */
    public void setRerouteLimit(int limit)
    {
        this.rerouteLimit = limit;
    }

    /**
     * Returns the re-routing limit. A value of <code>-1</code>
     * indicates no limit.
     *
     * @return the number of re-routing iterations.
     */
    public int getRerouteLimit()
    {
        return this.rerouteLimit;
    }

    /**
     * <p>
     * Sets if parts of the algorithms should be randomized.
     * </p>
     *
     * <p>
     * The default value is <code>false</code>.
     * </p>
     *
     *
     * @param randomize <code>true</code> indicates that the
     * algorithms are randomized;<code>false</code> otherwise.
     */
    public void setRandomized(boolean randomize)
    {
        this.randomized = randomize;
    }

    /**
     * Returns if the planar embedding should be computed with
     * randomized parts.
     *
     * @return <code>true</code> indicates that there are randomized
     * parts;
     *     <code>false</code> indicates non-randomized parts.
     */
    public boolean isRandomized()
    {
        return this.randomized;
    }

    /**
     * Returns the number of maximum iterations.
     *
     * @return the number of maximum iterations for
     * the augmentation.
     */
    public int getMaxIterations()
    {
        return this.maxIterations;
    }

    /**
     * Specifies the maximal iterations for the
     * augmentation.
     *
     * @param value the maximal number of iterations.
     */
    public void setMaxIterations(int value)
    {
        this.maxIterations = value;
    }

    /**
     * Set the orientation object of the edges.
     *
     * @param orientation the edge orientation object.
     */
    public void setOrientation(Orientation orientation)
    {
        this.orientation = orientation;
    }

    /**
     * Sets the <code>EdgeMap</code> where to store the
     * capacity of an edge.
     *
     * @param map <code>EdgeMap</code> to map edges to
     * their capacity.
     */
    public void setEdgeCapacity(EdgeMap map)
    {
        this.edgeCapacity = map;
    }

    /**
     * Handed only to the EdgeBridger.
     */
    public void setNodeTypes(Embedding map)
    {
        this.nodeTypes = map;
    }

    /**
     * Sets the augment marks of the edges.
     *
     * @param map the edge map to be used.
     */
    public void setAugmentMarks(EdgeMap map)
    {
        this.augmentMarks = map;
    }

    /**
     * Becomes outerMarks of the CrossingEdgeMarker built in embed().
     */
    public void setCycleMarks(EdgeMap map)
    {
        this.cycleMarks = map;
    }

    /**
     * Sets the priority marks of the edges.
     *
     * @param map the map where edges are to be
     * marked.
     */
    public void setPriorityMarks(EdgeMap map)
    {
        this.priorityMarks = map;
    }

    /**
     * Sets the edge map for the left face marks.
     *
     * @param map the edge map to be used.
     */
    public void setLeftFaceMarks(EdgeMap map)
    {
        this.leftFaceMarks = map;
    }

    /**
     * Returns the time needed to compute the initial planar
     * subgraph. This has to be called after the call
     * to <code>embed()</code>.
     *
     * @return the total time needed to compute the initial
     * planar subgraph.
     */
    public int getInitialTime()
    {
        return this.initialTime;
    }

    /**
     * Returns the time needed for the reinsertion phase.
     *
     * @return the total time needed for the re-insertion.
     */
    public int getReinsertionTime()
    {
        return this.reinsertionTime;
    }

    /**
     * Returns the total time needed for the re-routing of edges.
     *
     * @return the total time needed for re-routing of edges.
     */
    public int getReroutingTime()
    {
        return this.reroutingTime;
    }

    /**
     * Returns the total number of edges that had to be
     * inserted
     *
     * @return the number of edges not contained in the
     * planar subgraph.
     */
    public int getNonInitialCount()
    {
        return this.nonInitialCount;
    }

    /**
     * Returns the edge count of the initial planarization
     * stage.
     *
     * @return the number of edges that could be inserted
     * at stage 0.
     */
    public int getInitialEdgeCount()
    {
        return this.initialEdgeCount;
    }

    /**
     * Starts the embedding of the graph specified for the
     * embedder.
     */
    public void embed()
    {

        // output the settings
        printSettings();

        // Checked after printSettings, which never reads the graph. The orientation is not checked
        // and is dereferenced right below.
        if (graph == null) {
            throw new RuntimeException("Forgot to set PlanarInformation!");
        }

        // initialize data
        orientation.init(graph);

        // map for marking the added edges
        EdgeMap isInitialEdge = graph.getGraph().createEdgeMap();

        ArcCosts edgeCosts = orientation.getCosts();

        // need the face tracer
        FaceTracer faceTracer = new FaceTracer(graph);
        // The tracer runs until the augmentation edges are gone, so the early return for an empty
        // graph has to stop it as well.
        faceTracer.start();

        // collect all edges that have no direction yet
        EdgeSet collectedEdges = new EdgeSet();
        EdgeCursor ec = graph.getGraph().edges();
        // Edges still without a direction at this point are remembered here. They are the only
        // edges handed to rerouting at the end.
        while (ec.hasNext()) {
            Edge e = ec.current();
            // direction 0: the edge has no direction
            if (orientation.getDirection(e) == 0) {
                collectedEdges.add(e);
            }
            ec.next();
        }


        // An empty graph skips every phase. Times and counts keep their earlier values, and the
        // first face becomes the outer face.
        if (graph.getGraph().nodeCount() == 0) {
            faceTracer.stop();
            graph.setOuterFace(graph.faces().current());
            return;
        }


        // generate the partitions
        SwatchList partitions =
            new SwatchList(graph.getGraph(), edgeCosts, edgeCapacity);
        partitions.embed();

        // ************** COMPUTE PLANAR SUBGRAPH **************
        timer.reset();
        Logger2.log(this, 0, "COMPUTE INITIAL PLANAR SUBGRAPH");


        // create a planar map
        PlanarAugmenter augmenter = new IterativePlanarAugmenter();

        // initialize data
        ((IterativePlanarAugmenter) augmenter).setRandomized(randomized);
        ((IterativePlanarAugmenter) augmenter).setMaxIterations(maxIterations);
        augmenter.setEdgeLabels(orientation);
        augmenter.setEventSink(edgeCapacity);


        // compute planar subgraph
        augmenter.augment(graph);
        // Covers only the augmentation; the stopwatch value is narrowed to int.
        initialTime = (int) timer.elapsed();

        // check if we have a planar st graph by now
        checkInvariants(true, true);



        Logger2.log(this, 0, "Planarization finished !");

        // sets to hold the initial and non initial edges
        EdgeSet initialEdges = new EdgeSet();
        EdgeSet nonInitialEdges = new EdgeSet();

        // initialize the initial edges
        EdgeCursor esc = augmenter.getEdgeSet().cursor();
        while (esc.hasNext()) {

            // the current edge
            Edge e = esc.current();

            // Zero cost marks an initial edge. Every other edge of the augmenter's set is
            // reinserted with crossings below.
            if (edgeCosts.get(e) == 0) {
                initialEdges.add(e);
            }
            else {
                nonInitialEdges.add(e);
            }

            esc.next();
        }


        // group edges into swatches
        partitions.partition(graph, initialEdges, nonInitialEdges);
        partitions.commit();


        // assembler for non planar edges
        EdgeBridger edgeBridger =
            new EdgeBridger(nodeTypes, orientation,
                            edgeCapacity, augmentMarks);
        // Spans are collected while the augmentation edges still exist; they are bridged only
        // after those edges have been removed.
        edgeBridger.collectSpans(graph);


        // mark all the added edges and their mirror edges
        EdgeSet addedEdges = augmenter.getAddedEdges();
        esc = addedEdges.cursor();
        while (esc.hasNext()) {
            // mark the edge
            isInitialEdge.set(esc.current(), true);
            // Both directions are flagged, so the first in / first out repair skips an
            // augmentation edge whichever way it is met at a node.
            isInitialEdge.set(graph.getMirrorEdge(esc.current()), true);
            esc.next();
        }


        // create a marker for crossing edges
        CrossingEdgeMarker marker =
            new CrossingEdgeMarker(
                this.graph, edgeCapacity, cycleMarks,
                isInitialEdge, augmentMarks, leftFaceMarks);

        // set graph flowstate listener
        graph.addListener(marker);

        // Source and sink of the augmented st graph are handled separately when first edges are
        // repaired.
        Node source = augmenter.getSource();
        Node sink = augmenter.getSink();

        timer.reset();

        // **************  REINSERT EDGES  *******************
        Logger2.log(this, 0, "NON-PLANAR EDGE REINSERTION");


        // the edge reinserter
        EdgeReinserter reinserter = new EdgeReinserter(graph, orientation,
            sink, source);

        reinserter.setEdgeCapacity(edgeCapacity);
        reinserter.setPriorityMarks(priorityMarks);

        // Counted before the loop below drains the set.
        nonInitialCount = nonInitialEdges.size();

        // insert all non initial edges
        Logger2.log(this, 0,
                    "  Reinserting non-initial " + nonInitialEdges.size()
                    + "  directed graph edges");
        // Each pass pops one edge and hands over the remaining set and the added edges. The loop
        // ends only once the set is empty.
        while (!nonInitialEdges.isEmpty()) {

            // insert the edge
            reinserter.insert(
                (Edge) nonInitialEdges.pop(), nonInitialEdges, addedEdges);

            // After every insertion the graph must still be a planar st graph with all edges
            // directed.
            checkInvariants(true, true);

        }

        Logger2.log(this, 0,
                    "  number of crossings: " + graph.crossingCount());

        // remove augmentation edges and repair the first in / first out edges
        removeAugmentationEdges(addedEdges, isInitialEdge, sink, source);

        // now we have a planar graph without augmentation edges,
        // must not be an st-graph any more
        checkInvariants(true, false);

        // stop the face tracer
        faceTracer.stop();


        // undirect the fixed edges
        undirectEdges(augmenter.getFixedEdgeCursor());


        // bridge the crossings between non planar edges and
        // augmentation edges
        edgeBridger.bridgeSpans(graph);


        Logger2.log(this, 0,
                    "REINSERTION: " + initialEdges.size()
                    + "  undirected graph edges");

        // create a reverter for the edges
        EdgeReverser edgeReverter = new EdgeReverser(graph);

        // insert all initial edges
        edgeReverter.reverseAll(initialEdges);

        // From here on edges may be undirected, so only planarity and the outer face are checked.
        checkInvariants(false, false);

        //  *********************** REROUTING *************************

        initialEdgeCount = initialEdges.size();
        // Covers reinsertion, removal of augmentation edges, undirecting, bridging and reversal of
        // the initial edges.
        reinsertionTime = (int) timer.elapsed();
        timer.reset();


        // check if edge rerouting should be enabled
        if (this.reroutingEnabled) {
            // Only edges that had direction 0 before augmentation are rerouted. A limit of -1 is
            // passed through as no limit.
            Logger2.log(this, 0, "REROUTE EDGES");
            Logger2.log(this, 0,
                        "  number of crossings (before rerouting): "
                        + graph.crossingCount());

            // reroute the edges that had no direction initially
            edgeReverter.reverseEdgesAt(
                this.rerouteLimit, collectedEdges);

            Logger2.log(this, 0,
                        "  number of crossings (after rerouting): "
                        + graph.crossingCount());
        }

        // stop the reroute timer
        reroutingTime = (int) timer.elapsed();

        // done
        graph.update();

        // remove the used edgemap
        graph.getGraph().destroyEdgeMap(isInitialEdge);

        graph.removeListener(marker);

        printResult();
    }

    /**
     * Removes all the augmentation edges from the graph
     * and repairs the first in / first out edges of the nodes.
     */
    private void removeAugmentationEdges(EdgeSet removedEdges, EdgeMap isInitial,
        Node sink, Node source)
    {

        // Must run while the augmentation edges are still in the graph and still flagged: the
        // searches walk over them and skip them by flag. The flags are cleared only after the
        // edges are removed.
        Logger2.log(this, 0, "REMOVE AUGMENTATION EDGES");

        // This local shadows the field; this.graph below refers to the GraphMap.
        Graph graph = this.graph.getGraph();

        // update the first edges
        NodeCursor nc = graph.nodes();
        while (nc.hasNext()) {

            // the current node
            Node node = nc.current();


            // the first edge to be looked at
            Edge first = null;

            // source and sink are a special case
            if ((node == sink) || (node == source)) {
                // For source and sink the first in search starts at the stored first out edge. A
                // null start leaves first in untouched.
                first = orientation.getFirstOut(node);
            }
            else {

                // look for the first edge with direction 2
                EdgeCursor ec = node.edges();
                // Every other node needs at least one edge of direction 2 and one of direction 1,
                // or these scans find no matching edge. Going forward to an outgoing edge and then
                // back lands on the incoming edge right before the outgoing block.
                while (orientation.getDirection(ec.current())
                       != 2) {
                    ec.next();
                }

                // look backwards for the first edge with direction 1
                while (orientation.getDirection(ec.current())
                       != 1) {
                    ec.prev();
                }

                first = ec.current();

            }


            // check if the first in needs to be updated
            if (first != null) {

                // init first in to null
                orientation.setFirstIn(node, null);

                // Walks backwards through the incoming block and keeps the first edge not flagged
                // as augmentation. If all of them are flagged, first in stays null.
                EdgeCursor ec = node.cursorAt(first);
                while (orientation.getDirection(ec.current())
                       == 1) {

                    // get the current edge
                    Edge current = ec.current();

                    // check if this is a none augmentation edge
                    if (!isInitial.getFlag(current)) {
                        orientation.setFirstIn(node, current);
                        break;
                    }

                    ec.prev();

                    // prevent an endless loop
                    if (ec.current() == first) {
                        // Back at the start edge: the whole circle was incoming.
                        break;
                    }


                }


            }


            // repeat the process for the other direction
            if ((node == sink) || (node == source)) {
                // Reads the first in edge rewritten just above, so the two blocks must stay in
                // this order.
                first = orientation.getFirstIn(node);
            }
            else {

                // look for the first edge with direction 1
                EdgeCursor ec = node.edges();
                // Mirror of the search above: forward to an incoming edge, then back to the
                // nearest outgoing one.
                while (orientation.getDirection(ec.current())
                       != 1) {
                    ec.next();
                }

                // look backwards for the first edge with direction 2
                while (orientation.getDirection(ec.current())
                       != 2) {
                    ec.prev();
                }

                first = ec.current();

            }


            // check if the first out needs to be updated
            if (first != null) {

                // init first out to null
                orientation.setFirstOut(node, null);

                // Same walk for outgoing edges; first out stays null if only augmentation edges
                // are found.
                EdgeCursor ec = node.cursorAt(first);
                while (orientation.getDirection(ec.current())
                       == 2) {

                    // get the current edge
                    Edge current = ec.current();

                    // check if this is a none augmentation edge
                    if (!isInitial.getFlag(current)) {
                        orientation.setFirstOut(node, current);
                        break;
                    }

                    ec.prev();

                    // prevent endless loop
                    if (ec.current() == first) {
                        break;
                    }

                }

            }

            nc.next();
        }


        // remove all augmentation edges
        this.graph.setRemovedEdges(removedEdges);


        // unmark all remaining edges
        EdgeCursor ec = graph.edges();
        // Cleared only now, because the repair above still reads these flags.
        while (ec.hasNext()) {
            isInitial.set(ec.current(), false);
            ec.next();
        }
        this.graph.update();

    }

    /**
     * Sets direction 0 on each fixed edge, on the edges getEdgesOf returns for it and on their
     * mirrors. It then recomputes first out and first in of every node from the edges that are
     * still directed.
     */
    private void undirectEdges(EdgeCursor inputCursor)
    {

        EdgeCursor ec = null;
        EdgeCursor ec2 = inputCursor;

        Logger2.log(this, 0, "Undirect the edges");

        // undirect the given edges and the edges belonging to them
        // together with their mirror edges
        while (ec2.hasNext()) {

            Edge current = ec2.current();

            // undirect the edge
            orientation.setDirection(current, 0);

            // undirect the edges of the given edge
            ec = this.graph.getEdgesOf(current);
            while (ec.hasNext()) {
                orientation.setDirection(ec.current(), 0);
                orientation.setDirection(this.graph.getMirrorEdge(ec.current()),
                                         0);
                ec.next();
            }


            ec2.next();

        }


        NodeCursor nc = graph.getGraph().nodes();
        while (nc.hasNext()) {
            Node n = nc.current();

            // search the new first out edge starting at the first in edge
            Edge first = orientation.getFirstIn(n);
            // This variable holds the new first out: the nearest direction-2 edge going backwards
            // from the old first in, or null if there is none.
            Edge firstIn = null;
            if (first != null) {
                EdgeCursor it = n.cursorAt(first);
                // The start edge is tested before the cursor moves, and the loop stops once it
                // wraps around to the start.
                do {
                    Edge e = it.current();
                    if (orientation.getDirection(e) == 2) {
                        firstIn = e;
                    }
                    it.prev();
                }
                while ((it.current() != first) && (firstIn == null));
            }
            orientation.setFirstOut(n, firstIn);


            // search the new first in edge starting at the first out edge
            Edge last = orientation.getFirstOut(n);
            // Starts from the first out set just above, so it must follow setFirstOut. This
            // variable holds the new first in: the nearest direction-1 edge.
            Edge firstOut = null;
            if (last != null) {
                EdgeCursor it = n.cursorAt(last);
                do {
                    Edge e = it.current();
                    if (orientation.getDirection(e) == 1) {
                        firstOut = e;
                    }
                    it.prev();
                }
                while ((it.current() != last) && (firstOut == null));
            }
            orientation.setFirstIn(n, firstOut);

            nc.next();
        }
    }

    /**
     * Cleans up the map objects.
     */
    public void finish()
    {

        // dispose all maps
        graph.dispose();

        // restore the graph
        graph.restoreGraph();

    }

    /**
     * Checks if several invariants hold. Needed for debugging.
     *
     *
     * @param checkDirections should it be checked that all edges are directed ?
     * @param isSTGraph is it expected to have an st graph ?
     */
    protected void checkInvariants(boolean checkDirections, boolean isSTGraph)
    {

        if (!checksEnabled) {
            return;
        }

        // throw exception if result is not planar
        if (!graph.isPlanar()) {
            throw new RuntimeException("Not Planar!");
        }

        // throw exception if the outer face is not set
        if (!graph.hasOuterFace()) {
            throw new RuntimeException("Outer Face not set !");
        }

        // check if all edges are directed
        if (checkDirections) {
            checkEdgeDirections();
        }

        // check for an st graph if expected
        if (isSTGraph && !orientation.isStGraph()) {
            throw new RuntimeException("Not an st graph !");
        }
    }

    /**
     * Checks if all edges in this graph have a direction.
     */
    protected void checkEdgeDirections()
    {

        EdgeCursor esc = graph.getGraph().edges();
        while (esc.hasNext()) {
            // take the first edge
            Edge current = esc.current();
            // Direction 0 means undirected, the same code embed() uses to collect edges for
            // rerouting.
            if (orientation.getDirection(current) == 0) {
                throw new RuntimeException("Edge has no direction (" + current + ") !");
            }
            esc.next();
        }


    }

    /**
     * Prints the result.
     */
    private void printResult()
    {
        Logger2.log(this, 0, "  result is planar? "
                    + graph.isPlanar());
        Logger2.log(this, 0, "Outer face: " + graph.getOuterFace());
        Logger2.log(this, 0, "**********************************");
        Logger2.log(this, 0, "***** PLANAR EMBEDDING DONE! *****");
        Logger2.log(this, 0, "**********************************\n");
    }

    /**
     * Outputs the settings being used.
     */
    private void printSettings()
    {

        Logger2.log(this, 0,
                    "***************************************");
        Logger2.log(this, 0,
                    "********   PLANAR EMBEDDING    ********");

        Logger2.log(this, 0,
                    "***************************************");
        Logger2.log(this, 3, "\nSETTINGS:");


        Logger2.log(this, 3, "  edge rerouting enabled    : "
                    + reroutingEnabled);
        // -1 is the value for an unbounded reroute limit.
        if (rerouteLimit == -1) {
            Logger2.log(this, 3, "  no reroute iterations bound");
        }
        else {
            Logger2.log(this, 3, "  reroute iterations        : "
                        + rerouteLimit);
        }

        Logger2.log(this, 3, "  allow randomization       : "
                    + randomized + "\n");
    }

    /**
         * Prints Edges and their directions.
         */
        private void printEdgeDirections() {
            Logger2.log(0, "*** SHOWING EDGE DIRECTIONS ***");
            EdgeCursor ec = graph.getGraph().edges();
            while (ec.hasNext()) {
                Logger2.log(0, " Edge: " + ec.current() + " direction: " +
                            orientation.getDirection(ec.current()));
                ec.next();
            }
        }


    /**
     * Print all debug info. For easier debugging.
     */
    protected void printDebugInfo()
    {

        Logger2.log(0,
                    "\n******************* DEBUG INFORMATION *******************");

        Logger2.log(0, "SHOWING FACES");

        // show faces
        ComponentCursor cc = graph.faces();
        while (cc.hasNext()) {
            Logger2.log(0, "  Face: " + cc.current());
            cc.next();
        }
        Logger2.log(0, "  outer face: " + graph.getOuterFace());


        // show first out / first in of all nodes
        NodeCursor curNode = graph.getGraph().nodes();
        Logger2.log(0, "\nSHOWING CIRCULAR EDGE ORDER / FIRST IN AND FIRST OUT");
        while (curNode.hasNext()) {

            // the current node
            Node node = curNode.current();

            Logger2.log(0, "  currentNode: " + node);


            // show outgoing edges
            EdgeCursor curOut = node.edges();
            while (curOut.hasNext()) {
                Logger2.log(0, "    outedge: " + curOut.current());
                curOut.next();
            }

            // first in out
            Logger2.log(0, "  first in : " + orientation.getFirstIn(node));
            Logger2.log(0, "  first out: " + orientation.getFirstOut(node));

            curNode.next();
        }


        Logger2.log(0, "EDGE DIRECTIONS");
        printEdgeDirections();


        Logger2.log(0, "**********************************************************");

    }

}
