/*
 * Ranks the nodes of a planar graph map and augments it with edges between consecutive nodes of
 * that order. augment drives the run: it ranks nodes through the inherited ordering and
 * ChangeSource, gathers terminal edges, and optionally relabels the original unlabelled edges and
 * inserts face edges. It then rebuilds each node's rotation, the faces and the outer face, and
 * checks where sources and sinks sit. setEdgeLabels must be called before augment, because labels
 * are read and written throughout. getAddedEdges, getSource and getSink throw until a run has
 * finished.
 */
package planar.staugment;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import graphlib.layout.planar.ChangeSource;
import graphlib.layout.planar.EdgeLayouter;
import graphlib.layout.planar.GraphMap;
import graph.util.MarkerBase;
import graph.util.Measure;

public class PlanarAugmenter extends EdgeLayouter
    implements AugmentableEmbedding
{
    /**
     * determine whether augmentor should mark source edges
     * (true, by default)
     */
    private boolean markSources;
    /**
     * determine whether augmentor is allowed to insert edges
     * (true, by default)
     */
    private boolean augmentFaces;

    /**
     * Nothing else assigns this, so it stays true and addFaceEdges always derives its source and
     * sink flags from the ranks.
     */
    private boolean useOrdering = true;

    private EdgeLabels edgeLabels = null;

    private EdgeSet addedEdges;
    private EdgeSet fixedEdges;


    /**
     * Reads each edge's label from edgeLabels on every call; it is rebuilt in each augment run and
     * passed to graph2D.
     */
    private ArcCosts edgeKind;
    /**
     * Consulted by the node weights; the filter built in the constructor maps every node to false.
     */
    protected ArcCosts nodeFilter = null;


    /**
     * Creates a new <code>PlanarAugmenter</code> instance
     */
    public PlanarAugmenter() {
        addedEdges = new EdgeSet();

        setAugmentFaces(true);
        setMarkSources(true);

        nodeFilter = new Measure() {
            @Override
            public boolean getBool(Object item) {
                return false;
            }
        };

        // A node weighs 1000 when nodeFilter marks it and 1 otherwise, so with the filter above
        // every node weighs 1.
        weights = new MarkerBase() {
            @Override
            public int getInt(Object node) {
                return (nodeFilter.getBool(node) ? 1000 : 1);
            }
        };

        // graph2D is given the same filter, so it and the weights consult one object.
        graph2D = new Graph2D();

        ((Graph2D)graph2D).setNodeFilter(nodeFilter);
    }

    public void setAugmentFaces(boolean augment) {
        this.augmentFaces = augment;
    }
    public boolean isAugmentFaces() {
        return augmentFaces;
    }

    public void setMarkSources(boolean mark) {
        this.markSources = mark;
    }
    public boolean isMarkSources() {
        return markSources;
    }

    /**
     * retrieves new edges
     */
    public EdgeSet getAddedEdges() {
        // built is set only at the end of augment, including on the early return for an empty
        // graph.
        if (built)
            return addedEdges;
        else
            throw new RuntimeException("Invalid Execution Order: " +
              "call 'assignUpward' first!");
    }
    /**
     * retrieves initial sink node
     */
    @Override
    public Node getSink() {
        if (built)
            return sink;
        else
            throw new RuntimeException("Invalid Execution Order: " +
              "call 'assignUpward' first!");
    }
    /**
     * retrieves initial source node
     */
    @Override
    public Node getSource() {
        if (built)
            return source;
        else
            throw new RuntimeException("Invalid Execution Order: " +
              "call 'assignUpward' first!");
    }
    /**
     * retrieves all user-defined edges that are part of the input graph
     */
    public EdgeCursor iterateFixedEdges() {
        // Null until collectFixedEdges has run, which augment does only when markSources is set
        // and the graph has nodes and edges.
        if (fixedEdges != null)
            return fixedEdges.edges();
        else
            return null;
    }

    public void setEdgeLabels(EdgeLabels labels) {
        edgeLabels = labels;
    }

    /**
     * The tracer is ignored.
     */
    public void setEventSink(EdgeMap tracer) {
    }

    @Override
    public void augment(GraphMap embedding) {
        // Each call starts a fresh addedEdges set, so edges inserted by an earlier run are no
        // longer reported.
        this.graphMap = embedding;
        this.graph = graphMap.getGraph();
        addedEdges = new EdgeSet();

        // With no nodes or no edges, nothing is ranked or inserted: resultEdges is left empty, and
        // source, sink and the outer face are not touched.
        if ((graph.nodeCount() == 0) || (graph.edgeCount() == 0)) {
            resultEdges = new EdgeSet();
            built = true;
            return;
        }

        // Calculate upward orientations
        //
        edgeKind = new Measure() {
            @Override
            public int getInt(Object key) {
                return edgeLabels.getLabel((Edge)key);
            }
        };
        // edgeKind, created just above, reads labels live, so relabelling later in this run by
        // collectFixedEdges, addFaceEdges and mirrorLabels shows through it.
        graph2D.setGraph(graph);
        ((Graph2D)graph2D).setEdgeKinds(edgeKind);
        graph2D.setOptions(getOptions());

        // One rank slot per node index, filled by computeOrdering and fm.process; later steps
        // compare the ranks of an edge's two ends to choose its direction.
        int[] orient = new int[graph.nodeArraySize()];

        ChangeSource fm = new ChangeSource(graph, weights);
        NodeList s2nl = computeOrdering(orient, fm);
        fm.process(s2nl, orient);

        resultEdges = fm.getEdges();

        // calculate outgoing edges of source
        //
        Embedding outcall = graph.createNodeMap();
        Embedding incall = graph.createNodeMap();
        // outcall and incall map each node to at most one edge; addFaceEdges fills them further,
        // and updateEdgeLists places those edges around each node.
        collectTerminalEdges(outcall, incall, s2nl);


        // augment orthogonal faces by adding extra edges
        //
        if (markSources)
            collectFixedEdges(orient);
        // Fixed edges are collected first, so that pass relabels only edges the graph had before
        // face edges are inserted.
        if (augmentFaces)
            addFaceEdges(outcall, incall, s2nl, orient);



        // update graph, embedding, and context
        //
        updateEdgeLists(new EdgeSet(fm.getForwardEdges().iterator()),
                new EdgeSet(fm.getBackwardEdges().iterator()), outcall, incall, orient);
        graph.disposeNodeMap(outcall);
        graph.disposeNodeMap(incall);

        // Rotations changed in updateEdgeLists, so faces are rebuilt before the outer face is
        // chosen as the face of firstAddedEdge.
        embedding.rebuildFaces();
        embedding.setOuterFace(embedding.faceOf(firstAddedEdge));

        // Throws if, after insertion, a node without incoming or without outgoing edges is not at
        // rank 1 or rank nodeCount respectively.
        if (augmentFaces)
          checkSourceSink(orient);

        built = true;
        onAugmentComplete();
    }

    @Override
    public void onAugmentComplete() {
    }

    /**
     * Gives each mirror edge the opposite direction of its edge: 0 stays 0, 1 becomes 2 and 2
     * becomes 1, while any other label leaves the mirror unchanged; it walks a snapshot EdgeSet of
     * the graph's edges.
     */
    @Override
    protected void mirrorLabels() {
        Edge current;
        Edge mirror;

        EdgeCursor edges = new EdgeSet(graph.edges()).edges();
        while (edges.ok()) {
            current = edges.edge();
            mirror = graphMap.getMirror(current);
            switch (edgeLabels.getLabel(current)) {
            case 0: // none
                edgeLabels.setLabel(mirror, 0);
                break;
            case 1: // forward
                edgeLabels.setLabel(mirror, 2);
                break;
            case 2: // backward
                edgeLabels.setLabel(mirror, 1);
                break;
            }
            edges.next();
        }
    }

    /**
     * Rebuilds the rotation of every node. First the forward and backward sets are spread over
     * their nodes, labels are mirrored, and the collectors get the ranks. Each node's new order is
     * its outcall edge, its forward edges sorted by sourceCollector, its incall edge, then its
     * backward edges sorted by sinkCollector. Every edge is taken in the copy that starts at the
     * node. The in and out handles chosen along the way are written back to edgeLabels.
     */
    @Override
    protected void updateEdgeLists(EdgeSet fwdEdges,
            EdgeSet bwdEdges, Embedding outcall, Embedding incall, int[] orient)
    {
        EdgeSet edgeCollector;
        EdgeSet fwdSet;
        EdgeSet bwdSet;
        EdgeCursor sublist;
        Edge outedge;
        Edge inedge;
        Edge outcallEdge;
        Edge incallEdge;
        Edge adjacent;

        Embedding nodeCallMap = graph.createNodeMap();
        Embedding nodeBackCallMap = graph.createNodeMap();

        mapEdgesToNodes(fwdEdges, nodeCallMap);
        mapEdgesToNodes(bwdEdges, nodeBackCallMap);

        // edge labels are mirrored before the next step
        //
        mirrorLabels();

        // Ranks must be in place before any sort below uses the collectors.
        sourceCollector.setRanks(orient);
        sinkCollector.setRanks(orient);

        NodeCursor nodes = graph.nodes();
        while (nodes.ok()) {
            Node current = nodes.node();

            // This local set shadows the field of the same name; the field is what sortEdges is
            // given at the end.
            edgeCollector = new EdgeSet();

            // these are the new endpoints :-)
            //
            outedge = null;
            inedge = null;
            boolean singleInEdge = false;

            fwdSet = (EdgeSet) nodeCallMap.get(current);
            if (fwdSet != null) {
                sourceCollector.setNode(current);
                fwdSet.sort(sourceCollector);
            }
            bwdSet = (EdgeSet) nodeBackCallMap.get(current);
            if (bwdSet != null) {
                sinkCollector.setNode(current);
                bwdSet.sort(sinkCollector);
            }

            // add out edge
            //
            outcallEdge = (Edge) outcall.get(current);
            if (outcallEdge != null) {
                // Taking the reverse when current is the target keeps every collected edge
                // starting at current.
                if (outcallEdge.source() == current)
                    edgeCollector.add(outcallEdge);
                else
                    edgeCollector.add(graphMap.getReverse(outcallEdge));

                // A forward-labelled outcall edge becomes the first candidate for the in handle.
                if (edgeKind.getInt(outcallEdge) == 1)
                    inedge = outcallEdge;
            }

            // add fixed forward edges
            //
            if (fwdSet != null)
            {
                sublist = fwdSet.edges();
                while (sublist.ok()) {
                    adjacent = sublist.edge();

                    if (adjacent.source() == current)
                        edgeCollector.add(adjacent);
                    else
                        edgeCollector.add(graphMap.getReverse(adjacent));

                    // firstAddedEdge is assigned only while still null, from the first edge
                    // collected at globalSource; augment later picks the outer face through it.
                    if ((current == globalSource) &&
                        (firstAddedEdge == null))
                    {
                        firstAddedEdge = (Edge) edgeCollector.last();
                    }

                    // Among forward-labelled edges, the first entering current becomes inedge and
                    // the first leaving it becomes outedge, unless earlier steps already set them.
                    if (edgeKind.getInt(adjacent) == 1)
                    {
                        if ((current == adjacent.target()) &&
                            (inedge == null))
                        {
                            inedge = adjacent;
                        }
                        if ((current == adjacent.source()) &&
                            (outedge == null))
                        {
                            outedge = adjacent;
                        }
                    }

                    sublist.next();
                }
            }

            // add in edge
            //
            incallEdge = (Edge) incall.get(current);
            if (incallEdge != null)
            {
                if (incallEdge.source() == current) {
                    edgeCollector.add(incallEdge);

                    if ((edgeKind.getInt(incallEdge) == 1) &&
                        (outedge == null))
                    {
                        outedge = incallEdge;
                    }
                }
                else {
                    edgeCollector.add(graphMap.getReverse(incallEdge));

                    // When current is the target, a backward-labelled incall edge serves as
                    // outedge through its reverse, which starts at current.
                    if ((edgeKind.getInt(incallEdge) == 2) &&
                        (outedge == null))
                    {
                        outedge = graphMap.getReverse(incallEdge);
                    }
                }
                if ((current == globalSource) &&
                    (firstAddedEdge == null))
                {
                    firstAddedEdge = (Edge) edgeCollector.last();
                }
            }

            // add fixed backward edges
            //
            if (bwdSet != null)
            {
                sublist = bwdSet.edges();
                while (sublist.ok()) {
                    adjacent = sublist.edge();

                    if (adjacent.source() == current)
                        edgeCollector.add(adjacent);
                    else
                        edgeCollector.add(graphMap.getReverse(adjacent));

                    if ((current == globalSource) &&
                        (firstAddedEdge == null))
                    {
                        firstAddedEdge = (Edge) edgeCollector.last();
                    }

                    if (edgeKind.getInt(adjacent) == 1)
                    {
                        if ((outedge == null) && (current == adjacent.source())) {
                            outedge = adjacent;
                        }
                        // Unlike in the forward set, a backward forward-labelled edge entering
                        // current replaces any inedge set earlier, but only once per node.
                        if ((current == adjacent.target()) && !singleInEdge) {
                            // make sure to get the *first* inedge ...
                            //
                            inedge = adjacent;
                            singleInEdge = true;
                        }
                    }

                    sublist.next();
                }
            }

            // reconnect handles to corresponding edges !
            //
            if (inedge == null)
                edgeLabels.setInHandle(current, null);
            else
                edgeLabels.setInHandle(current, graphMap.getReverse(inedge));
            // outedge is stored as found, possibly null, while the in handle above is stored as
            // the reverse of inedge.
            edgeLabels.setOutHandle(current, outedge);

            // The collected order is handed to the field collector, which sortEdges then uses to
            // rearrange current's edges.
            this.edgeCollector.setOrder(edgeCollector);
            current.sortEdges(this.edgeCollector);

            nodes.next();
        }

        graph.disposeNodeMap(nodeCallMap);
        graph.disposeNodeMap(nodeBackCallMap);
    }

    /**
     * inserts auxiliary edges between consecutive nodes of the given
     * node order.
     */
    private void addFaceEdges(Embedding outcall, Embedding incall,
            NodeList s2nl, int[] orient)
    {
        // Sized by nodeArraySize, so they can be indexed directly by Node.index().
        boolean[] isSource = new boolean[graph.nodeArraySize()];
        boolean[] isSink = new boolean[graph.nodeArraySize()];

        Node previous;

        // Every node starts as both a possible source and a possible sink; the flags are computed
        // once from the ranks and are not updated as edges are added.
        for (int i=0; i<graph.nodeArraySize(); i++) {
            isSource[i] = true;
            isSink[i] = true;
        }
        if (useOrdering) {
            EdgeCursor edges = graph.edges();
            while (edges.ok()) {
                Edge current = edges.edge();

                // The lower-ranked end of an edge cannot be a sink and the higher-ranked end
                // cannot be a source; for ranks 2 and 5, the rank-2 end loses isSink and the
                // rank-5 end loses isSource. Equal ranks take the else branch.
                if (orient[current.source().index()] < orient[current.target().index()]) {
                    isSource[current.target().index()] = false;
                    isSink  [current.source().index()] = false;
                }
                else {
                    isSource[current.source().index()] = false;
                    isSink  [current.target().index()] = false;
                }

                edges.next();
            }
        }
        // walk the corresponding sequence in ascending order
        //
        NodeCursor nodes = s2nl.nodes();

        previous = nodes.node();
        nodes.next();

        while (nodes.ok()) {
            Edge adjacent;

            Node current = nodes.node();

            // insert another edge if no edge is assigned to the current node
            // yet and either current node has no incoming edges or previous
            // node has no outgoing edges
            //
            if (outcall.get(current) == null)
                if (isSink[previous.index()] || isSource[current.index()]) {
                    // Example: for the order a, b, c with a single edge a–c ranked a=1 and c=3, b
                    // stays flagged as both source and sink. If neither b nor c has an outcall
                    // entry, the walk adds a→b because b is a source, then b→c because b is a
                    // sink.
                    adjacent = graph.createEdge(previous, current);
                    graphMap.createReverseEdge(adjacent);
                    // Recording the edge as current's outcall and previous's incall lets
                    // updateEdgeLists place it at both ends; it is labelled forward and reported
                    // through getAddedEdges.
                    outcall.set(current, adjacent);
                    incall.set(previous, adjacent);

                    edgeLabels.setLabel(adjacent, 1);

                    addedEdges.add(adjacent);
                }

            previous = current;

            nodes.next();
        }
    }

    /**
     * Throws if a node with no incoming edge is not ranked 1, or a node with no outgoing edge is
     * not ranked nodeCount. A single-node graph passes without checks.
     */
    public void checkSourceSink(int[] orient) {
        int nodecount = graph.nodeCount();

        NodeCursor nodes = graph.nodes();
        if (nodes.size() == 1)
            // no need to check this :-)
            return;
        while (nodes.ok()) {
            Node nodebuf = nodes.node();

            if ((orient[nodebuf.index()] != 1) && (nodebuf.inDegree() == 0))
                throw new RuntimeException("Node " + nodebuf + " is an invalid source!");

            if ((orient[nodebuf.index()] != nodecount) && (nodebuf.outDegree() == 0))
                throw new RuntimeException("Node " + nodebuf + " is an invalid sink!");

            nodes.next();
        }
    }

    /**
     * Edges labelled 0 are remembered as fixed and labelled 1 when their source ranks below their
     * target, else 2; already labelled edges are left alone, and the set is replaced on each call.
     */
    private void collectFixedEdges(int[] orient) {
        fixedEdges = new EdgeSet();
        EdgeCursor edges = graph.edges();

        while (edges.ok()) {
            Edge edge = edges.edge();

            // remember all edges that were contained in the
            // original graph
            if (edgeLabels.getLabel(edge) == 0) {
                fixedEdges.add(edge);

                // re-assign labels up- and down-edges
                if (orient[edge.source().index()] < orient[edge.target().index()]) {
                    edgeLabels.setLabel(edge, 1);
                }
                else {
                    edgeLabels.setLabel(edge, 2);
                }
            }
            edges.next();
        }
    }
}
