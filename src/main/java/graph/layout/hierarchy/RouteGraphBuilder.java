package graph.layout.hierarchy;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import graph.util.MarkerBase;
import app.layout.orthogonal.ComponentCursor;
import app.layout.orthogonal.Face;
import app.layout.orthogonal.FaceMap;
import app.layout.orthogonal.GraphMap;

import java.util.Vector;

/**
 * Builds the routing graph for the planar graph (from GraphMap): every face gets
 * a chain of nodes, one per level, and the outer face gets a left and a right
 * chain. Nodes of neighboring faces are connected by weighted edges.
 *
 * @see app.layout.orthogonal.GraphMap
 */
public class RouteGraphBuilder extends GraphMap {

    /**
     * The weight of edges crossing forbidden edges.
     */
    public final static double HIGH_COST = 100.0;

    /**
     * The planar graph out of which the routing graph is constructed.
     */
    private GraphMap planarGraph;

    /**
     * Reference to the graph of the planar graph.
     */
    private Graph workingGraph;

    /**
     * The weights of the edges of the routing graph.
     */
    private EdgeMap edgeWeight;

    /**
     * The levels of the nodes of the planar graph.
     */
    private Embedding nodeLevel;

    /**
     * Associates faces with their chains of nodes.
     */
    private FaceMap faceChains;

    /**
     * Associates each face with its minimum level.
     */
    private FaceMap faceMinLevel;

    /**
     * Associates a representative node for each face in the face node map
     */
    private FaceMap faceNodeMap;

    /**
     * Associates edges of the routing graph with the edges of the planar graph
     * they were created for.
     */
    private EdgeMap edgeCopyMap;

    /**
     * The node chain of the left outer face.
     */
    private Vector leftOuterFace;

    /**
     * The node chain of the right outer face.
     */
    private Vector rightOuterFace;

    /**
     * The labels of the nodes of the routing graph.
     */
    private final Embedding nodeLabels;

    /**
     * The orientation of the planar graph, storing the directions of the edges.
     */
    private ResidualGraph orientation;

    /**
     * Labels of those edges that are not allowed to be rerouted over.
     */
    private EdgeMap forbiddenEdges = null;

    /**
     * Labels of those edges that if at all possible should be routed over.
     */
    private EdgeMap preferredEdges = null;

    /**
     * The number of levels this graph is aligned to.
     */
    protected int levelCount = 0;

    /**
     * Creates a new RouteGraphBuilder for the given planar graph.
     * @param planarGraph The planar graph out of which the routing graph is built.
     * @param orientation The orientation of the planar graph.
     */
    public RouteGraphBuilder(GraphMap planarGraph, ResidualGraph orientation) {
        // The routing graph is a new Graph of its own. nodeLabels, edgeWeight and edgeCopyMap
        // belong to it, while nodeLevel and the face maps belong to the planar graph.
        super(new Graph());
        this.planarGraph = planarGraph;
        this.workingGraph = planarGraph.getGraph();
        this.orientation = orientation;

        nodeLevel = workingGraph.createNodeMap();

        leftOuterFace = new Vector();
        rightOuterFace = new Vector();
        nodeLabels = getGraph().createNodeMap();
        edgeWeight = getGraph().createEdgeMap();
        faceChains = planarGraph.createFaceMap();
        faceNodeMap = planarGraph.createFaceMap();
        edgeCopyMap = getGraph().createEdgeMap();
    }

    /**
     * Sets the forbidden edges labels of the planar graph.
     * @param l The labels of all forbidden edges.
     */
    public void setForbiddenEdges(EdgeMap l) {
        forbiddenEdges = l;
    }

    /**
     * Sets the preferred edges labels.
     * @param l The labels of all edges that should be routed over if at all possible.
     */
    public void setPreferredEdges(EdgeMap l) {
        preferredEdges = l;
    }

    /**
     * Constructs the routing graph for the current embedding / flow edge marks.
     * @param embed_edge The edge to embed. It is added to flow_edges during the
     *  execution of this method, and removed afterwards.
     * @param flow_edges The edges that build up the current flow.
     */
    public void embed(Edge embed_edge, EdgeSet flow_edges) {

        Graph reduced = this.getGraph();
        // embed_edge is added so it is hidden during the level computation like the flow edges. It
        // is removed again at the end.
        flow_edges.add(embed_edge);

        // hide all flow edges in order to not consider them
        // for computing minimum and maximum levels
        EdgeSet hidden = new EdgeSet();
        EdgeCursor fit = flow_edges.cursor();
        while (fit.hasNext()) {
            // an edge already missing from the map (a merged parallel edge) stays out of it
            if (workingGraph.contains(fit.current())) hidden.add(fit.current());
            workingGraph.hideEdge(fit.current());
            fit.next();
        }

        // Levels are computed with every flow edge hidden, so flow edges do not affect node
        // levels.
        levelCount = computeLevels(nodeLevel);

        // show the hidden flow edges again
        fit = hidden.cursor();
        while (fit.hasNext()) {
            workingGraph.showEdge(fit.current());
            fit.next();
        }

        // for every face: determines minimum and maximum level
        faceMinLevel = planarGraph.createFaceMap();
        leftOuterFace.clear();
        rightOuterFace.clear();
        ComponentCursor fit2 = planarGraph.faces();

        while (fit2.hasNext()) {
            Face face = fit2.current();
            // A face must have at least one edge. Otherwise minlvl stays Integer.MAX_VALUE, maxlvl
            // - minlvl is negative, and for an inner face new Vector with a negative capacity
            // throws IllegalArgumentException.
            int minlvl = Integer.MAX_VALUE;
            int maxlvl = 0;
            EdgeCursor ec = face.edges();
            while (ec.hasNext()) {
                Edge edge = ec.current();
                Node u = edge.source();
                Node v = edge.target();
                // The minimum comes from source levels and the maximum from target levels of the
                // face edges.
                minlvl = Math.min(minlvl, getNodeLevel(u));
                maxlvl = Math.max(maxlvl, getNodeLevel(v));
                ec.next();
            }

            // Kept as the offset for indexing the chain: chain index = level - face minimum level.
            faceMinLevel.set(face, minlvl);

            // for every level for face creates a new node
            if (face == planarGraph.getOuterFace()) {
                // outer face is burst to several nodes, one for
                // every level, both on left and on right side
                // ("LO" for left outer face, "RO" for "right outer face")
                for (int i = 0; i < maxlvl - minlvl; i++) {
                    // One node per level step on each side. An outer face spanning levels 2 to 5
                    // gets LO2, LO3, LO4 and RO2, RO3, RO4.
                    Node v = reduced.createNode();
                    leftOuterFace.addElement(v);
                    nodeLabels.setObject(v, "LO" + (minlvl + i));

                    Node w = reduced.createNode();
                    rightOuterFace.addElement(w);
                    nodeLabels.setObject(w, "RO" + (minlvl + i));
                }
            } else {
                // An inner face spanning levels 2 to 5 gets three nodes labeled with the numbers
                // 2, 3 and 4. Outer chain labels are strings instead.
                Vector vector = new Vector(maxlvl - minlvl);
                for (int i = 0; i < maxlvl - minlvl; i++) {
                    Node v = reduced.createNode();
                    nodeLabels.set(v, minlvl + i);
                    vector.addElement(v);
                }
                setFaceChain(face, vector);
            }

            fit2.next();
        }

        // creates edges between nodes of a face
        fit2 = planarGraph.faces();
        while (fit2.hasNext()) {
            Face face = fit2.current();
            if (!face.equals(planarGraph.getOuterFace())) {
                Vector vector = getFaceChain(face);
                for (int i = 1; i < vector.size(); i++) {
                    Edge dummy =
                            reduced.createEdge((Node) vector.elementAt(i - 1),
                                               (Node) vector.elementAt(i));
                    // Moving along the chain inside one face costs nothing.
                    setEdgeWeight(dummy, 0);
                }
            }
            fit2.next();
        }

        // creates edges between nodes of left outer face
        for (int i = 1; i < leftOuterFace.size(); i++) {
            Edge dummy =
                    reduced.createEdge((Node) leftOuterFace.elementAt(i - 1),
                                       (Node) leftOuterFace.elementAt(i));
            setEdgeWeight(dummy, 0);
        }

        // creates edges between nodes of right outer face
        for (int i = 1; i < rightOuterFace.size(); i++) {
            Edge dummy =
                    reduced.createEdge((Node) rightOuterFace.elementAt(i - 1),
                                       (Node) rightOuterFace.elementAt(i));
            setEdgeWeight(dummy, 0);
        }

        // creates edges crossing every edge of the planar graph
        EdgeCursor ec = workingGraph.edges();
        // Every planar edge gets one crossing edge per level step between its endpoints. Each
        // crossing edge joins the chain on the edge's own face side to the chain on its opposite's
        // side.
        while (ec.hasNext()) {
            Edge edge = ec.current();
            Edge oppedge = planarGraph.opposite(ec.current());
            Face leftface = planarGraph.faceOf(edge);
            Face rightface = planarGraph.faceOf(oppedge);

            // For a face without a stored chain, getEdgeChain falls back to the left or right
            // outer chain by the direction of the edge.
            Vector leftnodes = getEdgeChain(edge);
            Vector rightnodes = getEdgeChain(oppedge);
            if (leftnodes == null) {
                leftnodes = leftOuterFace;
            }
            if (rightnodes == null) {
                rightnodes = rightOuterFace;
            }

            int minlvl_l = faceMinLevel.getRank(leftface);
            int minlvl_r = faceMinLevel.getRank(rightface);
            int minlevel = Math.min(getNodeLevel(edge.source()),
                                    getNodeLevel(edge.target()));
            int maxlevel = Math.max(getNodeLevel(edge.source()),
                                    getNodeLevel(edge.target()));
            // creates edges between left and right side
            for (int i = minlevel; i < maxlevel; i++) {
                // Example: an edge between levels 3 and 5, with left face minimum 2 and right face
                // minimum 1, pairs left indexes 1 and 2 with right indexes 2 and 3. Indexes stay
                // in range only while both chains cover these levels.
                Edge dummy = reduced.createEdge((Node) leftnodes.elementAt(i - minlvl_l),
                                                (Node) rightnodes.elementAt(i - minlvl_r));

                // prefer the reroutes ...
                if (preferredEdges != null && preferredEdges.getBool(edge)) {
                    setEdgeWeight(dummy, 1);
                } else    // forbid the use of forbidden edges, if so.
                if (forbiddenEdges != null &&
                        (forbiddenEdges.getBool(edge) || forbiddenEdges.getBool(oppedge))) {
                    // if set and at least one of the corresponding edges is
                    // forbidden, forbid a reroute
                    setEdgeWeight(dummy, HIGH_COST);
                } else {
                    // otherwise, enable edge rerouting
                    setEdgeWeight(dummy, 10);
                }

                // The back mapping lets a route over this crossing edge be traced to the planar
                // edge it crosses.
                setEdgeCopy(dummy, edge);
            }
            ec.next();
        }

        planarGraph.updateFaces();
        flow_edges.remove(embed_edge);
    }

    /**
     * Sets the representative node of a face.
     * @param face The face.
     * @param node The representative node of the face.
     */
    protected void setFaceNode(Face face, Node node) {
        faceNodeMap.setObject(face, node);
    }

    /**
     * Gets the representative node of a face.
     * @param face The face.
     * @return The representative node.
     */
    protected Node getFaceNode(Face face) {
        return (Node) faceNodeMap.getObject(face);
    }

    /**
     * Gets the edge of the planar graph for which the given routing edge was created.
     * @param edge The routing edge.
     * @return The edge of the planar graph.
     */
    protected Edge getEdgeCopy(Edge edge) {
        return (Edge) edgeCopyMap.getObject(edge);
    }

    /**
     * Sets the back mapping for a previously created edge copy.
     * @param reduced The internal copy.
     * @param edge The original edge.
     */
    protected void setEdgeCopy(Edge reduced, Edge edge) {
        edgeCopyMap.setObject(reduced, edge);
    }

    /**
     * Sets the weight of every edge in the graph to be constructed to the given value.
     * @param value The value used to set all the weights to.
     */
    public void setAllEdgeWeights(double value) {
        EdgeCursor cursor = getGraph().edges();
        while (cursor.hasNext()) {
            // Only edges already in the routing graph are set. Edges created later get their own
            // weights.
            edgeWeight.setDouble(cursor.current(), value);
            cursor.next();
        }
    }

    /**
     * Gets the edge weights for the routing.
     * @return The edge weights.
     */
    protected EdgeMap getEdgeWeights() {
        return edgeWeight;
    }

    /**
     * Gets the edge weight of an edge.
     * @param edge The edge.
     * @return The weight of the edge.
     */
    protected double getEdgeWeight(Edge edge) {
        return edgeWeight.getDouble(edge);
    }

    /**
     * Sets the edge weight of an edge.
     * @param edge The edge.
     * @param weight The weight of the edge.
     */
    protected void setEdgeWeight(Edge edge, double weight) {
        edgeWeight.setDouble(edge, weight);
    }

    /**
     * Sets the label of a node.
     * @param node The node.
     * @param label The label of the node.
     */
    protected void setNodeLabel(Node node, Object label) {
        nodeLabels.setObject(node, label);
    }

    /**
     * Gets the label of a node.
     * @param node The node.
     * @return The label of the node.
     */
    protected Object getNodeLabel(Node node) {
        return nodeLabels.getObject(node);
    }

    /**
     * Gets the minimum level of the face.
     * @param face The face.
     * @return The minimum level of the face.
     */
    protected int getFaceMinLevel(Face face) {
        return faceMinLevel.getRank(face);
    }

    /**
     * Gets the level of a node in the graph.
     * @param node The node.
     * @return The level of the node.
     */
    protected int getNodeLevel(Node node) {
        return nodeLevel.getInt(node);
    }

    /**
     * Gets a vector of facenodes of a face in top-down order.
     * @param face The face.
     * @return A vector of facenodes, ordered by level.
     */
    private Vector getFaceChain(Face face) {
        return (Vector) faceChains.getObject(face);
    }

    /**
     * Sets a vector of facenodes of a face in top-down order which
     * defines the face chain.
     * @param face The face.
     * @param chain A vector of facenodes, ordered by level.
     */
    private void setFaceChain(Face face, Vector chain) {
        faceChains.setObject(face, chain);
    }

    /**
     * Gets the node chain of the face of an edge; for the outer face the
     * left or right chain, depending on the direction of the edge.
     * @param edge The edge.
     * @return A vector of face nodes, ordered by level.
     */
    protected Vector getEdgeChain(Edge edge) {
        // Only inner faces have a stored chain. A null chain is read as the outer face: direction
        // 1 maps to the left chain and any other direction to the right.
        Vector edgeChain = getFaceChain(planarGraph.faceOf(edge));
        if (edgeChain == null) {
            if (orientation.getDirection(edge) == 1) {
                edgeChain = leftOuterFace;
            } else {
                edgeChain = rightOuterFace;
            }
        }
        return edgeChain;
    }

    /**
     * Gets the left outer facenode chain in top-down order.
     * @return The left outer facenode chain in top-down order.
     */
    protected Vector getLeftOuterFace() {
        return leftOuterFace;
    }

    /**
     * Gets the right outer facenode chain in top-down order.
     * @return The right outer facenode chain in top-down order.
     */
    protected Vector getRightOuterFace() {
        return rightOuterFace;
    }

    /**
     * Checks whether a face chain is an outer
     * face chain.
     * @param vec A face chain.
     * @return True, iff the vector is an outer face chain.
     */
    protected boolean isOuterFace(Vector vec) {
        // Vector.equals compares contents, not identity. A chain holding the same nodes in the
        // same order as an outer chain also counts as outer.
        return vec.equals(leftOuterFace) || vec.equals(rightOuterFace);
    }

    /**
     * If a vector vec corresponds to an outer chain, this method
     * returns the other outer chain. Otherwise a RuntimeException is thrown.
     * @param vec The current outer face.
     * @return The other outer face.
     */
    protected Vector getOppositeOuterFace(Vector vec) {
        // The left chain is tested first, so if both outer chains have equal contents the right
        // chain is returned.
        if (vec.equals(this.leftOuterFace)) {
            return this.rightOuterFace;
        } else if (vec.equals(this.rightOuterFace)) {
            return this.leftOuterFace;
        } else {
            throw new RuntimeException("given vector equals neither the left nor the right outer face vector!");
        }
    }

    /**
     * Computes the levels of the nodes of the planar graph over the edges with
     * direction 1: every node gets one more than the maximum level of its
     * neighbors, or 0 if it has none.
     * @param nodeLevel The output parameter that will get filled with the levels of the nodes.
     * @return The highest level assigned.
     */
    int computeLevels(Embedding nodeLevel) {

        // Only edges with direction 1 are passed to the reachability search.
        MarkerBase incomingEdgesOnly = new MarkerBase() {
            /**
             * Accepts the edges with direction 1.
             */
            @Override
            public boolean accept(Object edge) {
                return orientation.getDirection((Edge) edge) == 1;
            }
        };

        // The order of this list fixes the levels assigned below.
        NodeList roots = Reachability.reachableFrom(workingGraph, incomingEdgesOnly);
        // The search lists every node after the nodes it reaches; levels grow from the sources.
        roots.reverse();

        int levelcount = 0;

        // mark all nodes as not yet assigned
        NodeCursor rootit = roots.nodes();
        while(rootit.hasNext()) {
            // Every listed node starts at -1, so listed neighbors not yet assigned in the loop add
            // nothing.
            nodeLevel.set(rootit.current(), -1);
            rootit.next();
        }

        rootit = roots.nodes();
        // assign levels in the order of the node list
        while(rootit.hasNext()) {

            Node v = rootit.current();

            int neighborLevel = -1;

            // All neighbors count here, whatever the direction of the connecting edge. Only levels
            // already assigned raise the maximum. Example: list a, b, c with edges a–b and b–c
            // gives levels 0, 1, 2.
            NodeCursor nodeit = v.neighbors();
            while (nodeit.hasNext()) {
                neighborLevel = Math.max(neighborLevel, nodeLevel.getInt(nodeit.current()));
                nodeit.next();
            }

            nodeLevel.set(v, neighborLevel + 1);
            levelcount = Math.max(levelcount, neighborLevel + 1);

            rootit.next();
        }

        // This is the highest level, not the number of levels. Levels 0 to 3 return 3, and an
        // empty list returns 0.
        return levelcount;
    }

    /**
     * Disposes the RouteGraphBuilder.
     */
    @Override
    public void dispose() {
        Graph reduced = getGraph();

        // release all resources
        workingGraph.disposeNodeMap(nodeLevel);
        reduced.disposeEdgeMap(edgeWeight);
        planarGraph.disposeFaceMap(faceChains);
        planarGraph.disposeFaceMap(faceMinLevel);
        reduced.disposeEdgeMap(edgeCopyMap);

        super.dispose();
    }
}
