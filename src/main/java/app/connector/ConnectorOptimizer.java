package app.connector;

import graph.base.EdgeSet;
import graph.base.Graph;
import graph.base.NodeCursor;
import graph.base.Edge;
import graph.base.Embedding;
import graph.base.EdgeMap;
import graph.base.Node;
import graph.base.EdgeCursor;
import graphkit.layout.ortho.shape.ShapeGraph;
import app.layout.orthogonal.Face;
import app.layout.orthogonal.GraphMap;
import layout.geom.Point2;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import layout.backend.bpmn.NodeType;

/** Selects edges to be replaced by pairs of connector nodes and reroutes them. */
public class ConnectorOptimizer  {

    /** Pairs an edge with its rank */
    private class EdgeRank {
        /** The represented edge */
        protected Edge edge = null;
        /** its rank */
        protected int rank = Integer.MAX_VALUE;

        /**
         * Creates a new EdgeRank Object with the given parameters
         * @param jEdge The edge to be represented by the Object
         * @param jRank The rank of the edge
         */
        public EdgeRank(Edge jEdge, int jRank){
            edge = jEdge;
            rank = jRank;
        }
    }

    /** comparator which compares two edges by their crossings */
    private class CrossingComparator implements Comparator<Edge>{
        @Override
        public int compare(Edge i, Edge j){
            // Unboxing throws if an edge has no entry, so every compared edge must have been
            // counted in the current round.
            int jCrossingsI = crossingCounts.get(i);
            int jCrossingsJ = crossingCounts.get(j);
            if(jCrossingsI<jCrossingsJ) return -1;
            if(jCrossingsI==jCrossingsJ) return 0;
            return 1;
        }
    }

    /** comparator which compares two edges by their bends */
    private class BendComparator implements Comparator<Edge>{
        @Override
        public int compare(Edge i, Edge j){
            int jBendsI = bendCounts.get(i);
            int jBendsJ = bendCounts.get(j);
            if(jBendsI<jBendsJ) return -1;
            if(jBendsI==jBendsJ) return 0;
            return 1;
        }
    }

    /** comparator which compares two edges by their length */
    private class LengthComparator implements Comparator<Edge>{
        @Override
        public int compare(Edge i, Edge j){
            double length1 = edgeLengths.get(i);
            double length2 = edgeLengths.get(j);
            if (length1 < length2)
                return -1;
            if (length1 == length2)
                return 0;
            // Rest
            return 1;
        }
    }

    /** comparator which orders two EdgeRanks by descending rank */
    private class RankComparator implements Comparator<EdgeRank>{
        @Override
        public int compare(EdgeRank i, EdgeRank j){
            int jRankI = i.rank;
            int jRankJ = j.rank;
            // The order is reversed so that a higher rank sorts first.
            if (jRankI < jRankJ)
                return 1;
            if (jRankI == jRankJ)
                return 0;
            return -1;
        }
    }

    /** comparator which compares two edges by their position at a node */
    private class PositionComparator implements Comparator<Edge>{
        @Override
        public int compare(Edge i, Edge j){
            int jPositionI = positionInFace.get(i);
            int jPositionJ = positionInFace.get(j);
            if(jPositionI<jPositionJ) return -1;
            if(jPositionI==jPositionJ) return 0;
            return 1;
        }
    }

    /** comparator which compares two edges by their source position */
    private class SourceIndexComparator implements Comparator<Edge>{
        @Override
        public int compare(Edge i, Edge j){
            int sourceIndexI = sourceIndex.get(i);
            int sourceIndexJ = sourceIndex.get(j);
            if(sourceIndexI<sourceIndexJ) return -1;
            if(sourceIndexI==sourceIndexJ) return 0;
            return 1;
        }
    }

    /** comparator which compares two edges by their target position */
    private class TargetIndexComparator implements Comparator<Edge>{
        @Override
        public int compare(Edge i, Edge j){
            int targetIndexI = targetIndex.get(i);
            int targetIndexJ = targetIndex.get(j);
            if(targetIndexI<targetIndexJ) return -1;
            if(targetIndexI==targetIndexJ) return 0;
            return 1;
        }
    }

    private ShapeGraph layout = null;

    private GraphMap graphView = null;

    // Values of the Weights
    private int bendWeight = 0;
    private int crossingWeight = 0;
    private int edgeWeight = 0;
    /**
     * Percentage of the considered edges to turn into connectors, e.g. 20 means stop once about a
     * fifth are selected.
     */
    private int threshold = 0;

    // Bends, crossings and length of each edge
    private HashMap<Edge,Integer> bendCounts = null;
    private HashMap<Edge,Integer> crossingCounts = null;
    private HashMap<Edge,Double> edgeLengths = null;
    // crossing nodes on the paths of already selected edges
    private EdgeSet visitedNodes = null;
    private EdgeSet selectedEdges = null;
    // Edges to be considered
    private EdgeSet edges = null;
    // The whole Graph
    private layout.edge.Graph network = null;
    // Node maps describing the new connectors
    private Embedding bendLayer = null;
    private Embedding crossLayer = null;
    private Embedding typeLayer = null;
    // Holds the position of an Edge at a crossed node
    private HashMap<Edge,Integer> positionInFace = null;
    // Holds the relative index of an edge from its source
    private HashMap<Edge,Integer> sourceIndex = null;
    // Holds the relative index of an edge from its target
    private HashMap<Edge,Integer> targetIndex = null;
    // Copy of the Nodes and Edges provided in edges
    private Graph copyGraph = null;
    // Maps the copy nodes to the original nodes
    private HashMap<Node,Node> copyToOriginal = null;
    // Maps the original nodes to the copy nodes
    private HashMap<Node,Node> originalToCopy = null;

    //	Statistics
    private int crossingTotal = 0;
    private int selfCrossings = 0;
    private int multiCrossings = 0;
    private int bendTotal = 0;
    private int lengthTotal = 0;
    private int nodeCount = 0;
    private int edgeCount = 0;

    /**constructor*/
    public ConnectorOptimizer() {
        bendCounts = new HashMap<Edge,Integer>();
        crossingCounts = new HashMap<Edge,Integer>();
        edgeLengths = new HashMap<Edge,Double>();

        visitedNodes = new EdgeSet();
        selectedEdges = new EdgeSet();
        edges = new EdgeSet();

        positionInFace = new HashMap<Edge,Integer>();
        sourceIndex = new HashMap<Edge,Integer>();
        targetIndex = new HashMap<Edge,Integer>();

        copyToOriginal = new HashMap<Node,Node>();
        originalToCopy = new HashMap<Node,Node>();
    }

    /** Constructor
     * @param g The Graph on which the Optimizations take place
     */
    public ConnectorOptimizer(layout.edge.Graph g) {
        network = g;
        bendCounts = new HashMap<Edge,Integer>();
        crossingCounts = new HashMap<Edge,Integer>();
        edgeLengths = new HashMap<Edge,Double>();

        visitedNodes = new EdgeSet();
        selectedEdges = new EdgeSet();
        edges = new EdgeSet();

        // Each layer is created on the graph and must be given back with releaseLayers.
        bendLayer = network.¢();
        typeLayer = network.¢();
        crossLayer = network.¢();

        positionInFace = new HashMap<Edge,Integer>();
        sourceIndex = new HashMap<Edge,Integer>();
        targetIndex = new HashMap<Edge,Integer>();

        copyToOriginal = new HashMap<Node,Node>();
        originalToCopy = new HashMap<Node,Node>();
    }


    /** 
     * @param w The new weight of the bend
     */
    public void setBendWeight(int w){
        bendWeight = w;
    }

    /** 
     * @param w The new weight of the crossing
     */
    public void setCrossingWeight(int w){
        crossingWeight = w;
    }

    /**
     * @param w The new weight of the edge
     */
    public void setEdgeWeight(int w){
        edgeWeight = w;
    }

    /** Sets the threshold for the minimum number of edges to be redirected
     * @param percent The new value of the threshold as a percentage of the total number of edges
     */
    public void setThreshold(int percent) {
        threshold = percent;
    }

    /** Sets the unit length
     * @param uL The new unit length
     */
    public void setUnitLength(double uL){
        unitLength = uL;
    }

    /** returns the selected edges which have been seperated as connectors
     * @return selectedEdges The seperated edges
     */
    public EdgeSet getSelectedEdges(){
        return selectedEdges;
    }

    /** Resets all the counters of the connector class */
    private void resetCounters(){
        // Internal Parameters
        bendCounts = new HashMap<Edge,Integer>();
        crossingCounts = new HashMap<Edge,Integer>();
        edgeLengths = new HashMap<Edge,Double>();

        // Statistics
        crossingTotal = 0;
        selfCrossings = 0;
        multiCrossings = 0;
        bendTotal = 0;
        lengthTotal = 0;
        nodeCount = 0;
        edgeCount = 0;
    }

    /**
     * Repeatedly counts bends, crossings and length of the remaining edges, ranks them
     * and selects the edges to be turned into connectors, until the threshold is
     * reached or no edge is left.
     * @param jEdges The edges to be considered
     */
    public void optimize(EdgeSet jEdges) {

        edges = jEdges;
        // setLayout must have been called before this, or layout is null here.
        layout.H();
	    layout.M();

        // initialize the statistics
        nodeCount = network.n();
        edgeCount = network.r();

        // The maps are rebuilt for every run so that the copy graph matches only the current edge
        // set.
        copyToOriginal = new HashMap<Node,Node>();

        originalToCopy = new HashMap<Node,Node>();
        // Create the copy of the considered edges
        copyGraph = buildCopy();

        // Selected Edge vertices which are to be routed back to the Origin
        selectedEdges = new EdgeSet();

        // Main Loop
        int counterF = 0;
        boolean noMoreEdges = false;

        // The +1 includes the edge this round would add. With 10 edges and a threshold of 30,
        // selection stops at 2 edges because (2+1)/10 is not below 0.3.
        while(
                (((selectedEdges.size()+1)/(double)edges.size())<(threshold/100.0))  // Check if the number of desired connectors has not been reached yet
                &&
                (noMoreEdges==false)
        ) {	// break loop, if there are no more edges


            //update counter
            counterF++;
            // Edges to be considered
            EdgeSet consideredEdges = new EdgeSet(edges);
            consideredEdges.removeAll(selectedEdges);

            //Initialize the counters
            resetCounters();

            //initialize statistics
            double length;
            int bendsCount;
            int crossingCount;

            //counters
            EdgeCursor e = consideredEdges.Ė();
            while (e.C()) {  // Touch every considered Edge

                Edge j = e.K();

                length = 0;

                // The length is only the straight-line distance between the end points; bends are
                // ignored.
                length = length + network.P(j.G()).A(network.P(j.E()));

                bendsCount = 0;
                crossingCount = 0;

                EdgeCursor currentFace = graphView.N(j);
                while (currentFace.C()) { // Touch every Edge on the path of j
                    Edge face = currentFace.K();
                    // sum the number of bends
                    if (layout.I(face.E())) {
                        bendsCount++;
                    }

                    // A crossing only counts if all other edges at the crossing node are considered edges
                    if ((layout.B(face.E())) && (!visitedNodes.contains(face.E()))) {
                        boolean consider = true; // hold if the Crossings Criterion should be considered

                        // Inner Cycle for incident Edges
                        EdgeCursor f = face.E().X();
                        while (f.C()) {
                            if ((!layout.P(f.K())) && (!edges.contains(graphView.T(f.K())))) {
                                consider = false;
                            }
                            f.B();
                        }
                        if (consider)
                            crossingCount++;
                    }

                    //go to the next one
                    currentFace.B();
                }

                bendCounts.put(j, new Integer(bendsCount));
                bendTotal = bendTotal + bendsCount;

                edgeLengths.put(j, new Double(length));
                lengthTotal = (int) (lengthTotal + length);

                crossingCounts.put(j, new Integer(crossingCount));

                // go to the next edge
                e.B();
            }

            // the map which holds the ranks of the copied edges
            EdgeMap distancesMap = copyGraph.Ç();
            // Rank Edges
            EdgeRank rankedEdges[] = rankEdges(consideredEdges);
            for (EdgeRank rankedEdge : rankedEdges) {
                // The rank becomes the cost of the matching copy edge for the computation below.
                distancesMap.A((Object) getCopyForEdge(rankedEdge.edge), (double) rankedEdge.rank);
            }


            // edges of the copy graph determined from the rank costs
            EdgeCursor j = graph.centrality.ShortestPaths.computeTree(copyGraph, distancesMap).Ė();

            // these edges are no longer candidates
            while(j.C()){
                Edge jEdge = j.K();

                // get an edge from a copy graph
                Edge edge = getEdgeForCopy(jEdge);

                consideredEdges.remove(edge);
                // focus the next edge
                j.B();
            }

            // The loop ends once no candidate is left, even when the threshold has not been
            // reached.
            if (consideredEdges.size() == 0) {
                noMoreEdges = true;
            } else {
                // Determine the remaining edge with the highest rank
                Edge optimalEdge = null;

                EdgeCursor ecursor = consideredEdges.Ė();
                while (ecursor.C()) {
                    Edge ce = ecursor.K();
                    if (optimalEdge == null) {
                        optimalEdge = ce;
                    } else {
                        // Picks the candidate with the largest cost; on a tie the first one found
                        // is kept.
                        if (
                                distancesMap.C(getCopyForEdge(optimalEdge))
                                        < distancesMap.C(getCopyForEdge(ce))
                        )
                            optimalEdge = ce;
                    }
                    // next edge please
                    ecursor.B();
                }

                Edge optimalEdgeCopy = getCopyForEdge(optimalEdge);
                // remove the Edge from the copy graph
                copyGraph.H(optimalEdgeCopy);
                // put the edge into the rerouted List Selected Edges
                selectedEdges.add(optimalEdge);
                consideredEdges.remove(optimalEdge);

                // remember the crossing nodes on the path of the selected edge
                EdgeCursor faces = graphView.N(optimalEdge);
                while (faces.C()) {
                    if (faces.K() != null) {
                        if (layout.B(faces.K().E()))
                            visitedNodes.add(faces.K().E());
                    }
                    //next edge
                    faces.B();
                }
            }

            // The cost map belongs to the copy graph and is released after each round.
            copyGraph.A(distancesMap);
        }

		layout.H();
        layout.M();
    }

    /**
     * Searches the edge with the source and target of j in the copy graph
     * and returns the matching edge.
     * If no Edge can be determined, this function returns null
     *
     * @param j is the Edge which is analysed
     * @return the edge in the copy graph which correlates to j
     */
    private Edge getCopyForEdge(Edge j) {

        // check if the edge is valid
        if (j == null) {
            System.err.println("Error in Connector.getCopyForEdge(): copyEdge (" + j + ") is null.");
            return null;
        }

        // Id the node of the copyGraph
        Node sourcen = originalToCopy.get(j.G());
        // A missing node is only reported; the search still runs and then finds nothing.
        if ((sourcen == null) || (!copyGraph.J(sourcen)) ) {
            System.err.println("Error in Connector.getCopyForEdge(): sourceNode does not exist.");
        }
        Node targetn = originalToCopy.get(j.E());
        if ((targetn == null) || (!copyGraph.J(targetn)) ) {
            System.err.println("Error in Connector.getCopyForEdge(): targetNode does not exist.");
        }

        // go through all edges and find the rights ones
        EdgeCursor ac = copyGraph.m();
        while (ac.C()) {
            Edge jEdge = ac.K();

            // if they match then were done
            if (
                    (jEdge.G() == sourcen)
                            &&
                            (jEdge.E() == targetn)
            )
                return jEdge;

            // focus the next Edge
            ac.B();
        }

        System.err.println("Error in Connector.getCopyForEdge(): copyEdge (" + sourcen + " -> " + targetn + ") not found.");
        return null;
    }

    /**
     * Looks up the edge with the source and target of jCopyEdge in the original graph
     * and returns the matching edge in the Edges
     * if no such edge can be determined this is function gives null
     * @param jCopyEdge is the Edge of the Copy Graph which is analysed
     * @return jEdge This function gives the edge in the Edges which correlates to jCopyEdge
     */
    private Edge getEdgeForCopy(Edge jCopyEdge) {

        // Id the node of the Copy Graph
        Node sourcen = copyToOriginal.get(jCopyEdge.G());
        if ((sourcen == null) || (!network.J(sourcen)) ) {
            System.err.println("Error in Connector.getEdgeForCopy(): sourceNode does not exist.");
        }
        Node targetn = copyToOriginal.get(jCopyEdge.E());
        if ((targetn == null) || (!network.J(targetn)) ) {
            System.err.println("Error in Connector.getEdgeForCopy(): targetNode does not exist.");
        }

        // Go through all edges and find the right one
        EdgeCursor ac = edges.Ė();
        while (ac.C()) {
            Edge jEdge = ac.K();

            // if they match then were done
            if (
                    (jEdge.G() == sourcen)
                            &&
                            (jEdge.E() == targetn)
            )
                return jEdge;

            // focus the next Edge
            ac.B();
        }

        System.err.println("Error in Connector.getEdgeForCopy(): origEdge (" + sourcen + " -> " + targetn + ") not found.");
        return null;
    }

    /**
     * Extracts this.edges and
     * makes a separate graph out of it
     * Maps the nodes from the separate Graph to the original Graph
     * and back
     * @return g2 Gives the separate Graph with the edges and nodes
     */
    private Graph buildCopy() {
        // Find all nodes which are involved in the selected edges
        graph.base.NodeList involvedNodes = new graph.base.NodeList();

        // parse trough the edges
        EdgeCursor e = edges.Ė();
        while (e.C()) {
            Edge cEdge = e.K();

            // the source is not yet in the list
            if (!involvedNodes.contains(cEdge.G()))
                involvedNodes.add(cEdge.G());

            // the target is not yet in the list
            if (!involvedNodes.contains(cEdge.E()))
                involvedNodes.add(cEdge.E());

            // next edge please
            e.B();
        }

        Graph g2 = new Graph();

        // add all these nodes to the copy graph
        NodeCursor nc = involvedNodes.N();
        while (nc.C()) {
            Node origNode = nc.I();
            Node copyNode = g2.o();

            // create the appropriate mappings
            copyToOriginal.put(copyNode, origNode);
            originalToCopy.put(origNode, copyNode);

            // next Node please
            nc.B();
        }

        // Copy all edges from this.edges to the copy graph
        EdgeCursor ec = edges.Ė();
        while (ec.C()) {
            Edge origEdge = ec.K();
            // Parallel original edges become parallel copy edges, which the endpoint lookups
            // cannot tell apart.
            g2.A(
                    originalToCopy.get(origEdge.G()),
                    originalToCopy.get(origEdge.E())
            );

            // next please
            ec.B();
        }

        return g2;
    }

    /**
     * Reroutes the selected connectors: each selected edge is removed and
     * replaced by two edges ending in a pair of connector nodes.
     */
    public void rerouteConnectors() throws MalformedURLException {

        // It is necessary that all nodes are represented
        layout.H();
        layout.M();

        EdgeCursor ec = selectedEdges.Ė();
        Integer eCount = -1;
        if(selectedEdges.size()>0){
            while (ec.C()) {

                eCount++;
                Edge jEdge = ec.K();

                // The path of the edge through the view, from the first to the last segment, is
                // copied because its edges are about to be removed.
                EdgeSet junctioncalls = new EdgeSet(graphView.N(jEdge)); // Get all boundary Edges which will later be deleted
                graph.base.NodeList crossedNode = new graph.base.NodeList();

                Edge cEdge = junctioncalls.ĕ(); // First Element
                Edge cEdge2 = junctioncalls.Ĕ(); // Last Element

                // Remember the order of the edges at the source node
                Edge jNodeEdge = cEdge.G().W();
                int i = 0;
                // Records the cyclic order of the edges at the source node so it can be restored
                // after the new connector edge is added.
                EdgeCursor ecn = cEdge.G().S();
                while (ecn.C()) {
                    sourceIndex.put(jNodeEdge, i);

                    i++;
                    jNodeEdge = graphView.D(jNodeEdge);
                    ecn.B();
                }

                // Remember the order of the edges at the target node
                Edge targetNodeEdge = cEdge2.E().W();

                i = 0;

                EdgeCursor ec3 = cEdge2.E().S();
                while (ec3.C()) {
                    targetIndex.put(targetNodeEdge, i);

                    i++;
                    targetNodeEdge = graphView.D(targetNodeEdge);

                    ec3.B();
                }

                // remove the boundary edges and collect the crossed nodes
                EdgeCursor ec2 = junctioncalls.Ė();
                while (ec2.C()) {
                    Edge dyingEdge = ec2.K(); // We dont want to focus the target Edges
                    // The final target node is excluded, so only intermediate crossing nodes are
                    // merged.
                    if ((dyingEdge.E() != junctioncalls.Ĕ().E()) && (layout.B(dyingEdge.E()))) {
                        crossedNode.add(dyingEdge.E());
                    }

                    if (layout.I(dyingEdge.E())) {
                    }
                    graphView.Q(dyingEdge);
                    // bend nodes are removed from the graph
                    if (layout.I(ec2.K().G())) {
                        network.C(ec2.K().G());
                    }

                    ec2.B();
                }

                NodeCursor crossedNodes = crossedNode.N();
                while (crossedNodes.C()) {
                    Node slot_ID_jNode = crossedNodes.I();
                    String source_Slot_IDjNode_layout = "";
                    String target_Slot_IDjNode_layout = "";
                    int source_Slot_IDjNode = -1;
                    int target_Slot_IDjNode = -1;
                    // This defaults to the selected edge source when the crossing has no incoming
                    // edge other than a dummy edge.
                    Node sourcens = ec.K().G(); // The far End of the Edge

                    EdgeCursor odc = slot_ID_jNode.X(); // Incoming Edges
                    Edge currentEdge = null;
                    while (odc.C()) {
                        currentEdge = odc.K();
                        if (!layout.P(currentEdge)) {

                            source_Slot_IDjNode_layout = new String(layout.D(currentEdge));
                            source_Slot_IDjNode = layout.N(currentEdge);
                            sourcens = currentEdge.G();

                        } else { // Get the incoming Edge. Used for Slot swapping
                            target_Slot_IDjNode = layout.N(currentEdge);
                        }

                        odc.B();
                    }

                    odc = slot_ID_jNode.S();
                    // Create the Placeholder of the Edge which I want to keep
                    Edge preservedEdge = ec.K();
                    while (odc.C()) {
                        Edge focusedEdge = odc.K();
                        if (!layout.P(focusedEdge)) {
                            preservedEdge = focusedEdge;
                            // The first character of the label is dropped before joining it to the
                            // source part.
                            target_Slot_IDjNode_layout = new String(layout.D(focusedEdge).substring(1));
                        }

                        odc.B();
                    }

                    // Prepare the Slot shift
                    Edge jNodeEdge2 = slot_ID_jNode.W();

                    // Mark the first Edge by 0
                    int i2 = 0;
                    EdgeCursor ec4 = slot_ID_jNode.S();
                    while (ec4.C()) {
                        positionInFace.put(jNodeEdge2, i2);

                        i2++;
                        jNodeEdge2 = graphView.D(jNodeEdge2);

                        ec4.B();
                    }

                    // The edge replacing the crossing
                    Edge replacementMembere = graphView.I(slot_ID_jNode);

                    // Copy the front Position
                    Integer newid = positionInFace.get(preservedEdge);
                    positionInFace.put(replacementMembere, newid);

                    positionInFace.remove(preservedEdge);

                    // The merged edge runs forward from the source; otherwise the slot ids are
                    // swapped and the label is passed through G.A.
                    if (replacementMembere.G() == sourcens) {
                        layout.E(replacementMembere, source_Slot_IDjNode);
                        layout.A(replacementMembere, source_Slot_IDjNode_layout + target_Slot_IDjNode_layout);

                        layout.L(replacementMembere);
                        layout.E(layout.O(replacementMembere), target_Slot_IDjNode);

                    } else {
                        layout.E(replacementMembere, target_Slot_IDjNode);

                        layout.A(replacementMembere, ShapeGraph.A(source_Slot_IDjNode_layout + target_Slot_IDjNode_layout));
                        layout.L(replacementMembere);

                        layout.E(layout.O(replacementMembere), source_Slot_IDjNode);

                    }

                    graphView.R(replacementMembere);
                    layout.H(replacementMembere);
                    // Puts the edges around the node back in their recorded order.
                    slot_ID_jNode.A(new PositionComparator());

                    crossedNodes.B();
                }

                graphView.L(jEdge);
                graphView.S();
                // find the first edge of the view which is not one of the removed boundary edges
                EdgeCursor viewEdges = graphView.Q().A();
                Edge remainingEdge;
                // Moves to the first view edge that is not one of the removed segments, to be used
                // as a reference when the view is rebuilt.
                for (remainingEdge = viewEdges.K(); junctioncalls.contains(remainingEdge); remainingEdge = viewEdges.K()) {
                    viewEdges.B();
                }
                graphView.Y();
                graphView.S();

                Face startn = graphView.C(layout.O(graphView.H(cEdge)));
                if (startn == null)
                    System.err.println("removeEdges error: startface is Null");
                Face endn = graphView.C(cEdge2);
                if (endn == null)
                    System.err.println("removeEdges error: endface is Null");

                // collect the labels of the removed path
                String source_Slot_IDjNode = "";
                EdgeCursor ec7 = junctioncalls.Ė();
                while (ec7.C()) {
                    source_Slot_IDjNode = source_Slot_IDjNode + layout.D(ec7.K());
                    ec7.B();
                }
                // The target label is derived from the joined source label by G.A.
                String target_Slot_IDjNode = ShapeGraph.A(source_Slot_IDjNode);

                int sourcens = layout.N(cEdge);
                int targetn = layout.N(layout.O(cEdge2));

                Node source_ID_jNode = network.o();
                Node target_ID_jNode = network.o();

                Edge eiOutgoing = network.A(cEdge.G(), source_ID_jNode);
                Edge eiIncomming = network.A(target_ID_jNode, cEdge2.E());
                graphView.A(eiOutgoing, source_ID_jNode, startn);
                graphView.A(eiIncomming, target_ID_jNode, endn);

                // update positions
                network.A(source_ID_jNode, new Point2(unitLength, unitLength));
                network.A(target_ID_jNode, new Point2(unitLength, unitLength));

                layout.E(eiOutgoing, sourcens);
                layout.E(layout.O(eiIncomming), targetn);

                // add directions
                layout.E(layout.O(eiOutgoing), 4);
                layout.E(eiIncomming, 4);

                // Set the Label
                layout.A(eiOutgoing, (source_Slot_IDjNode.substring(0,1)));
                layout.A(layout.O(eiIncomming), (target_Slot_IDjNode.substring(0,1)));

                layout.L(eiOutgoing);
                layout.L(layout.O(eiIncomming));

                // remember the source and target slot ids
                sourceIndex.put(eiOutgoing, sourceIndex.get(cEdge));
                sourceIndex.remove(cEdge);
                targetIndex.put(layout.O(eiIncomming), targetIndex.get(layout.O(cEdge2)));
                targetIndex.remove(layout.O(cEdge2));

                cEdge.G().A(new SourceIndexComparator());
                cEdge2.E().A(new TargetIndexComparator());

                String sourceAt = layout.D(graphView.H(eiOutgoing));
                String sourceIt = layout.D(graphView.D(eiOutgoing));

                // Uses two label characters only when they differ and a neighbouring edge already
                // starts with the first one.
                if ((source_Slot_IDjNode.length() > 1) && (source_Slot_IDjNode.charAt(0) != source_Slot_IDjNode.charAt(1))) {
                    // the slot is already used by a neighbouring edge
                    if ((sourceAt.startsWith(source_Slot_IDjNode.substring(0, 1))) ||
                            (sourceIt.startsWith(source_Slot_IDjNode.substring(0, 1)))
                            ) {

                        layout.A(eiOutgoing, source_Slot_IDjNode.substring(0, 2));
                        layout.L(eiOutgoing);
                        graphView.R(eiOutgoing);

                        layout.H(eiOutgoing);
                    }
                }

                String targetAt = layout.D(graphView.H(layout.O(eiIncomming)));
                String targetIt = layout.D(graphView.D(layout.O(eiIncomming)));

                if ((target_Slot_IDjNode.length() > 1) && (target_Slot_IDjNode.charAt(0) != target_Slot_IDjNode.charAt(1))) {

                    if ((targetAt.startsWith(target_Slot_IDjNode.substring(0, 1))) ||
                            (targetIt.startsWith(target_Slot_IDjNode.substring(0, 1)))
                            ) {
                        layout.A(layout.O(eiIncomming), target_Slot_IDjNode.substring(0, 2));
                        layout.L(layout.O(eiIncomming));
                        graphView.R(eiIncomming);

                        layout.H(eiIncomming);
                    }
                }

                graphView.Y();
                graphView.S();

                // mark the new connector nodes
                bendLayer.A(source_ID_jNode, true);
                bendLayer.A(target_ID_jNode, true);

                typeLayer.A(source_ID_jNode, NodeType.CONNECTOR_SOURCE);
                typeLayer.A(target_ID_jNode, NodeType.CONNECTOR_TARGET);

                // Both connectors of a pair share eCount, the index of the edge among the selected
                // edges, so the pair can be matched.
                crossLayer.A(source_ID_jNode, eCount);
                crossLayer.A(target_ID_jNode, eCount);

                graphView.Y();
                graphView.S();

                graphView.A(layout.M(remainingEdge));

                ec.B();
            }
        }
        // Exceptions from the final layout refresh are printed and not passed on.
        try {
            layout.H();
            layout.M();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /** Removes existing info layers */
    public void releaseLayers() {
        if (bendLayer != null)
            network.A(bendLayer);
        if (crossLayer != null)
            network.A(crossLayer);
        if (typeLayer != null)
            network.A(typeLayer);
    }

    /**
     *
     * @param jedges is a set of edges
     * @return edgeRanks is an array of the ranked edges
     */
    private EdgeRank[] rankEdges(EdgeSet jedges){
        // Arrays for sorting the edges by bend, crossing and length counts
        Edge[] edgeBendSort = new Edge[jedges.size()];
        Edge[] edgeLengthSort = new Edge[jedges.size()];
        Edge[] edgeCrossingSort = new Edge[jedges.size()];

        // Initiate the arrays with the edges
        int eI = 0;
        EdgeCursor ec = jedges.Ė();
        while(ec.C()){
            Edge j = ec.K();
            edgeCrossingSort[eI] = j;
            edgeBendSort[eI] = j;
            edgeLengthSort[eI] = j;
            eI++;
            ec.B();
        }

        // Sort the arrays
        Arrays.sort(edgeBendSort, new BendComparator());
        Arrays.sort(edgeLengthSort, new LengthComparator());
        Arrays.sort(edgeCrossingSort, new CrossingComparator());

        // Bend and Crossings Ranks are dependent on the common number of
        // bends and crossings. To simplify the implementation these ranks computed
        // seperately.
        ArrayList<Edge> vecCrossing = new ArrayList<Edge>(Arrays.asList(edgeCrossingSort));
        ArrayList<Edge> vecBend = new ArrayList<Edge>(Arrays.asList(edgeBendSort));
        ArrayList<Edge> vecLength = new ArrayList<Edge>(Arrays.asList(edgeLengthSort));

        EdgeRank[] edgeRanks = new EdgeRank[jedges.size()];
        HashMap<Edge,Integer> values = new HashMap<Edge,Integer>();

        fillZero(jedges,values); // Initiate Values by 0

        // Index of the first edge with the current number of crossings and bends
        int crossingsWinner = 0;
        int bendWinner = 0;

        for(int i=0;i<jedges.size();i++) {
            // Assign the crossings ranks
            Edge j = edgeCrossingSort[i];
            // Tied counts share the index of the first edge in the tie group, so equal crossings
            // give equal ranks. With counts 0,2,2,5 and weight 1, the ranks are 0,1,1,3.
            if (crossingCounts.get(j).equals(crossingCounts.get(edgeCrossingSort[crossingsWinner]))) {
                // Edges without crossings or bends add nothing from that criterion.
                values.put(j, values.get(j) + ((crossingCounts.get(j) == 0) ? 0 : vecCrossing.indexOf(edgeCrossingSort[crossingsWinner]) * crossingWeight));
            } else {
                values.put(j, values.get(j) + ((crossingCounts.get(j) == 0) ? 0 : vecCrossing.indexOf(j) * crossingWeight));
                crossingsWinner = vecCrossing.indexOf(j);
            }
            // Assign the bend ranks
            j = edgeBendSort[i];
            if (bendCounts.get(j).equals(bendCounts.get(edgeBendSort[bendWinner]))) {
                values.put(j, values.get(j) + ((bendCounts.get(j) == 0) ? 0 : vecBend.indexOf(edgeBendSort[bendWinner]) * bendWeight));
            } else {
                values.put(j, values.get(j) + ((bendCounts.get(j) == 0) ? 0 : vecBend.indexOf(j) * bendWeight));
                bendWinner = vecBend.indexOf(j);
            }

            // Length Rank
            j = edgeLengthSort[i];
            // Length has no tie handling: every position adds index times edgeWeight.
            values.put(j, values.get(j) + vecLength.indexOf(j) * edgeWeight);
        }

        // "Translate" the values hashmap to the edgeRanks array
        int i=0;
        ec = jedges.Ė();
        while(ec.C()){
            Edge j = ec.K();
            EdgeRank edgerank=new EdgeRank(j,values.get(j));
            edgeRanks[i++]=edgerank;
            ec.B();
        }

        // Sort the ranks
        Arrays.sort(edgeRanks, new RankComparator());
        return edgeRanks;
    }

    /** Fills a Hashmap with 0 so the rank can be calculated properly
     * @param jEdges A set of edges
     * @param values The HashMap which initiates all edges by 0
     */
    private void fillZero(EdgeSet jEdges,HashMap<Edge,Integer> values){
        EdgeCursor ec = jEdges.Ė();
        while(ec.C()){
            Edge i = ec.K();
            values.put(i,new Integer(0));
            ec.B();
        }
    }

    /** the to String method
     * @return buffer Tells something about the connectors
     * */
    @Override
    public String toString(){
        if(network==null) return "Statistics no yet collected!";
        String buffer = "graph: "+nodeCount+" nodes, "+edgeCount+" edges" +
                "\n\t crossings: "+crossingTotal+
                " (including "+multiCrossings+" multi crossings of edge pairs, "+
                selfCrossings+" edges crossing themselves)"+
                "\n\t bends: "+bendTotal;
        int bendCounter = 0;
        int crossCounter = 0;
        double lengthCounter = 0;
        EdgeCursor ec = edges.Ė();
        while(ec.C()){
            Edge j = ec.K();
            String iS = j.toString();
            String jS = "\n\tbends: "+bendCounts.get(j);
            String kS = "\n\tcrossings: "+crossingCounts.get(j);
            String eS = "\n\tlength: "+edgeLengths.get(j);

            buffer+="\n\n"+iS+jS+kS+eS;
            bendCounter += (bendCounts.get(j) == null) ? 0 : bendCounts.get(j);
            crossCounter += (crossingCounts.get(j) == null) ? 0 : crossingCounts.get(j);
            lengthCounter += (edgeLengths.get(j) == null) ? 0.0 : edgeLengths.get(j);

            ec.B();
        }

        buffer+=(bendCounter==bendTotal)?
                "\n\n Consistency checks:\n\tBends: \tOK "+bendTotal:
                "\n\tBends: "+bendCounter+" <-> "+bendTotal;
        // Each crossing is counted once for each of the two edges involved, so the sum is halved
        // before comparison.
        buffer+=(crossCounter/2==crossingTotal)?
                "\n\tCrossings:\tOK"+crossingTotal:
                "\n\tCrossings: "+crossCounter/2+" <-> "+crossingTotal;
        // lengthTotal was truncated to int at each addition, so this check can differ by the
        // dropped fractions.
        buffer+=(lengthCounter==lengthTotal)?
                "\n\tLength:\t OK":
                "\n\tLength: "+lengthCounter+" <-> "+lengthTotal;
        return buffer;

    }

    /** Returns the bendLayer
     * @return bendLayer The Layer which holds the bends
     */
    public Embedding getBendLayer(){
        return bendLayer;
    }

    /** Returns the crossLayer
     * @return crossLayer The Layer which holds the crossings
     */
    public Embedding getCrossLayer(){
        return crossLayer;
    }

    /** Returns the typeLayer
     * @return typeLayer The Layer which holds the types
     */
    public Embedding getTypeLayer(){
        return typeLayer;
    }

    /** Sets the selected Edges
     * @param jl The EdgeSet of the selected Edges
     */
    public void setSelectedEdges(EdgeSet jl){
        selectedEdges = jl;
    }

    /** Sets the Layout
     * @param jl The new layout
     */
    public void setLayout(ShapeGraph jl){
        layout = jl;
        // The layout view is cast to V, so the layout must supply such a view.
        graphView = (GraphMap) layout.R();
    }

    /** Sets the Graph
     * @param g The new Graph
     */
    public void setNetwork(layout.edge.Graph g){
        network = g;
        bendLayer = network.¢();
        crossLayer = network.¢();
        typeLayer = network.¢();
    }
    private double unitLength;
}
