/*
 * Turns a labelled planar embedding into an st-graph by inserting edges. augment needs a connected
 * graph. classifyFaces checks each face's corner string and picks the outer face, then every face
 * is saturated from a work list that receives the halves of each split. Next the outer face is
 * closed by joining corners, and the global source and sink are read off the labels. Labels (0
 * none, 1 forward, 2 backward) and node handles live in the shared EdgeLabels object, which each
 * step reads and updates in place.
 */
package planar.staugment;

import graph.centrality.ComponentSplitter;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.ItemList;
import graph.base.Node;
import graph.base.NodeCursor;
import graphlib.layout.planar.Face;
import graphlib.layout.planar.FaceCursor;
import graphlib.layout.planar.GraphMap;
import graph.util.Logger2;

import java.util.Vector;

public class StAugmentor {

    private Graph g;

    private GraphMap embedding;

    /**
     * contains all new edges
     */
    private EdgeSet newEdges;

    /**
     * Set only by augment; until then the getters throw.
     */
    private boolean built;

    /**
     * labels each edge with a direction (0=none, 1=forward, 2=backward)
     * and maps nodes to their edge handles
     */
    private EdgeLabels edgeLabels;

    /**
     * source node of the global st-orientation
     *
     */
    private Node globalSource = null;

    /*
     * sink node of the global st-orientation
     */
    private Node globalSink = null;

    /**
     * constants to mark nodes
     */
    public static final int LABEL_SOURCE = 0;
    /**
     * LABEL_INTERNAL is used only by augmentOuterFace; the face walks in classifyFaces and
     * saturateFace record just LABEL_SOURCE or LABEL_SINK.
     */
    public static final int LABEL_INTERNAL = 1;
    public static final int LABEL_SINK = 2;

    /**
     * constants to describe edge directions
     */
    public final static int DIRECTION_FORWARD = 1;
    /**
     * These values match the literal 0, 1 and 2 that PlanarAugmenter and the loops below write
     * into the same labels.
     */
    public final static int DIRECTION_NONE = 0;
    public final static int DIRECTION_BACKWARD = 2;

    /**
     * Creates a new <code>StAugmentor</code> instance.
     *
     * @param gm a combinatorial embedding of a planar graph
     * @param labels maps edges to one of the directions 0=none, 1=forward and 2=backward
     */
    public StAugmentor(GraphMap gm, EdgeLabels labels) {

        edgeLabels = labels;
        embedding = gm;
        // New edges are created in this graph and then registered with the embedding through
        // createReverseEdge and splitFace.
        g = gm.getGraph();
        newEdges = new EdgeSet();
        built = false;
    }

    /**
     * retrieves new edges
     */
    public EdgeSet getNewEdges() {
        if (built)
            return newEdges;
        else
            throw new RuntimeException("Invalid Execution Order: " +
                                       "call 'assignUpward' first!");
    }


    /**
     * retrieves initial source node
     */
    public Node getGlobalSource() {
        if (built)
            return globalSource;
        else
            throw new RuntimeException("Invalid Execution Order: " +
                                       "call 'assignUpward' first!");
    }

    /**
     * retrieves initial sink node
     */
    public Node getGlobalSink() {
        if (built)
            return globalSink;
        else
            throw new RuntimeException("Invalid Execution Order: " +
                                       "call 'assignUpward' first!");
    }

    /**
     * Computes a single ST-augmentation for the graph at hand.
     */
    public void augment() {

        Logger2.log(this, 0,
                  "STARTING ST-AUGMENTATION");

        // Checked before any face is inspected, so a disconnected graph is rejected with nothing
        // changed.
        if (!ComponentSplitter.isConnected(g))
            throw new RuntimeException("graph is not connected: cannot handle " +
                                       "this yet!");

        FaceCursor fc;

        // Runs before the work list is built, so that when a face has two more L than S corners,
        // it is the one passed to saturateFace as the outer face.
        classifyFaces();

        // collect faces in a list
        ItemList list = new ItemList();
        fc = embedding.faces();

        while (fc.ok()) {
            list.add(fc.face());
            fc.next();
        }

        // saturate faces if necessary
        while (!list.isEmpty()) {
            // The outer face is read again on each round, because splitting it can move it to one
            // of its halves. The loop ends once every listed face has been popped without being
            // split, since each split pushes two new faces.
            saturateFace(list, embedding.getOuterFace());
        }

        // Runs after all faces are saturated; assignGlobalTerminals then scans the final labels
        // and may replace terminals chosen while closing the outer face.
        augmentOuterFace();
        assignGlobalTerminals();

        built = true;
        // built is set first, so the getters answer even if a check below throws.
        checkPreconditions();
    }

    /**
     * Repeatedly closes the outer face. Each round walks its boundary, and at every corner where
     * the label changes it records the corner node, the edge entering it and an L or S symbol. It
     * also records the node's kind, found by counting forward and backward labels over all its
     * edges. The first LSL in the cyclic symbol string picks two corners two apart, which a new
     * edge joins. Rounds stop once no LSL is left.
     */
    private void augmentOuterFace() {
        EdgeSet srcSet = new EdgeSet();
        EdgeSet sinkSet = new EdgeSet();
        EdgeSet reversedSet = new EdgeSet();
        Vector nodecircle = null;
        Vector edgecircle = null;
        Node source;
        Node sink;
        Edge newEdge;
        Embedding newNodeKind;
        String labelString = "";
        int startIndex = -1;
        Logger2.log(this, 0,
                  "AUGMENTING OUTER FACE");
        // The circles and symbol string are rebuilt each round because the previous insertion
        // changed the outer face.
        while (true) {
            // create node- and edgecircle
            nodecircle = new Vector();
            edgecircle = new Vector();
            labelString = "";

            newNodeKind = g.createNodeMap();

            EdgeCursor outerFaceEdges = embedding.getOuterFace().edges();
            Edge startEdge = outerFaceEdges.edge();

            while (outerFaceEdges.ok()) {
                Edge e1 = outerFaceEdges.edge();
                Node symbolNode = e1.target();
                int edgelabel1 = edgeLabels.getLabel(e1);
                outerFaceEdges.cyclicNext();
                Edge e2 = outerFaceEdges.edge();
                int edgelabel2 = edgeLabels.getLabel(e2);

                Logger2.log(this, 1,
                          "currentNode: " + symbolNode);
                Logger2.log(this, 1,
                          "  inedge: " + e1 + " direction: " + edgelabel1);
                Logger2.log(this, 1,
                          "  outedge: " + e2 + "  direction: " + edgelabel2);

                // Only corners where the label changes become symbols; a corner with equal labels
                // on both sides is skipped.
                if (edgelabel1 != edgelabel2) {
                    int deg_1_in = 0;
                    int deg_1_out = 0;

                    // we are in the general case, iterate all p in P_f
                    if (edgelabel1 == DIRECTION_FORWARD) {
                        // e1 in and e2 out
                        if (e2 == edgeLabels.getOutHandle(e2.source())) {
                            // When the entering edge is forward, the corner is L if the leaving
                            // edge is the out handle of its source and S otherwise; the else
                            // branch applies the same test against the in handle.
                            labelString = (labelString.concat("L"));
                            Logger2.log(this, 2,
                                      "  1.1 angle is large");
                        } else {
                            Logger2.log(this, 2,
                                      "  1.2 angle is small");
                            labelString = (labelString.concat("S"));
                        }
                    } else {
                        // e1 out e2 in
                        if (e2 == edgeLabels.getInHandle(e2.source())) {
                            labelString = (labelString.concat("L"));
                            Logger2.log(this, 2,
                                      "  2.1 angle is large");
                        } else {
                            labelString = (labelString.concat("S"));
                            Logger2.log(this, 2,
                                      "  2.2 angle is small");
                        }
                    }

                    EdgeCursor symbolEdges = symbolNode.edges();

                    // count indegree and outdegree of p
                    while (symbolEdges.ok()) {
                        int edgeLabel = edgeLabels.getLabel(symbolEdges.edge());

                        if (edgeLabel == DIRECTION_FORWARD)
                            deg_1_in++;
                        else if (edgeLabel == DIRECTION_BACKWARD)
                            deg_1_out++;

                        symbolEdges.next();
                    }

                    // and check if we have a sink
                    if ((deg_1_in == 0) && (deg_1_out > 0)) {
                        // A node with only backward labels counts as a sink and one with only
                        // forward labels as a source; anything else, including a node with no
                        // labelled edges, is internal.
                        Logger2.log(this, 0,
                                  symbolNode + " is SINK");
                        newNodeKind.setInt(symbolNode, LABEL_SINK);
                    } else
                    // do the same for a source
                    if ((deg_1_in > 0) && (deg_1_out == 0)) {
                        Logger2.log(this, 0,
                                  symbolNode + " is SOURCE");
                        newNodeKind.setInt(symbolNode, LABEL_SOURCE);
                    } else {
                        Logger2.log(this, 0,
                                  symbolNode + " is INTERNAL NODE");
                        newNodeKind.setInt(symbolNode, LABEL_INTERNAL);
                    }

                    nodecircle.add(symbolNode);
                    edgecircle.add(e1);
                } else {
                    Logger2.log(this, 0,
                              symbolNode + " is an INTERNAL NODE");
                }

                if (e2 == startEdge)
                    break;
            }
            // Appending the first two corners and symbols lets a pattern wrap past the end:
            // symbols LLS become LLSLL, where LSL is found at index 1 and joins corner 1 to the
            // copy of corner 0 at index 3.
            nodecircle.add(nodecircle.elementAt(0));
            edgecircle.add(edgecircle.elementAt(0));
            nodecircle.add(nodecircle.elementAt(1));
            edgecircle.add(edgecircle.elementAt(1));
            labelString = labelString.concat(labelString.substring(0, 2));

            Logger2.log(this, 0,
                      "*** lSymbolSequence: " + labelString);
            startIndex = labelString.indexOf("LSL");

            // No LSL means the outer face is closed; the labels of the inserted edges and their
            // reverses are written once more before the embedding is refreshed.
            if (startIndex == -1) {
                EdgeCursor ec1 = srcSet.edges();
                while (ec1.ok()) {
                    edgeLabels.setLabel(ec1.edge(), 1);
                    ec1.next();
                }
                ec1 = sinkSet.edges();
                while (ec1.ok()) {
                    edgeLabels.setLabel(ec1.edge(), 1);
                    ec1.next();
                }
                ec1 = reversedSet.edges();
                while (ec1.ok()) {
                    edgeLabels.setLabel(ec1.edge(), 2);
                    ec1.next();
                }

                embedding.refresh();
                g.disposeNodeMap(newNodeKind);

                break;
            }

            if (startIndex != -1) {
                Logger2.log(this, 0,
                          "startindex: " + startIndex);
                int i = startIndex;
                int j = startIndex + 2;
                source = (Node) nodecircle.elementAt(i);
                sink = (Node) nodecircle.elementAt(j);
                Edge e1 = (Edge) edgecircle.elementAt(i);
                Edge e2 = (Edge) edgecircle.elementAt(j);

                // If the first corner's node is a source, the edge runs from it to the corner two
                // ahead and it becomes globalSource; otherwise the edge runs the other way and the
                // first corner's node is stored as globalSink.
                if (newNodeKind.getInt(source) == LABEL_SOURCE) {
                    newEdge = g.createEdge(source, sink);
                    embedding.createReverseEdge(newEdge);
                    // The new edge splits the outer face between the edges entering the two
                    // corners, and the face of newEdge becomes the new outer face.
                    embedding.splitFace(embedding.getOuterFace(), newEdge, e1, e2);

                    //split outer face into two new faces
                    edgeLabels.setLabel(newEdge, DIRECTION_FORWARD);
                    edgeLabels.setLabel(embedding.getReverse(newEdge),
                                 DIRECTION_BACKWARD);
                    embedding.setOuterFace(embedding.faceOf(newEdge));

                    // re-connect handles
                    edgeLabels.setOutHandle(source, newEdge);
                    // The new edge becomes the out handle of its tail and its reverse the in
                    // handle of its head, so the next round's L and S tests take it into account.
                    edgeLabels.setInHandle(sink, embedding.getReverse(newEdge));

                    reversedSet.add(embedding.getReverse(newEdge));

                    // add edge to newEdges set
                    newEdges.add(newEdge);
                    srcSet.add(newEdge);

                    globalSource = source;

                    Logger2.log(this, 0,
                              "connected " + source + " with " + sink);
                    newNodeKind.setInt(sink, LABEL_INTERNAL);
                } else {
                    newEdge = g.createEdge(sink, source);
                    embedding.createReverseEdge(newEdge);
                    embedding.splitFace(embedding.getOuterFace(), newEdge, e1, e2);

                    //split outer face into two new faces
                    edgeLabels.setLabel(newEdge, DIRECTION_FORWARD);
                    edgeLabels.setLabel(embedding.getReverse(newEdge),
                                 DIRECTION_BACKWARD);
                    // In this direction the new outer face is the face of the reverse edge.
                    embedding.setOuterFace(embedding.faceOf(embedding.getReverse(newEdge)));

                    // re-connect handles
                    edgeLabels.setOutHandle(sink, newEdge);
                    edgeLabels.setInHandle(source, embedding.getReverse(newEdge));

                    reversedSet.add(embedding.getReverse(newEdge));

                    // add edge to newEdges set
                    newEdges.add(newEdge);
                    sinkSet.add(newEdge);

                    globalSink = source;

                    Logger2.log(this, 0,
                              "connected " + sink + " with " + source);
                    newNodeKind.setInt(source, LABEL_INTERNAL);
                }
            }
        }
    }

    /**
     * inserts an edge into the next face of the list.
     *
     * @param list a list of faces that still have to be saturated; the face
     *             to be saturated is taken from it
     * @param frame the outer face
     */
    private void saturateFace(ItemList list, Face frame) {

        EdgeCursor fc;
        Edge newEdge = null;
        Face[] newFaces = null;
        int countSources = 0;
        int countSinks = 0;
        int countLSymbols = 0;
        int countSSymbols = 0;
        String labelString = "";
        int startIndex = -1;
        int symbolNumber = 0;

        // The face leaves the work list here, so a face that needs no split simply drops out.
        Face f = (Face) list.pop();

        // create a node and edge circle for the face
        Node[] nodecircle;
        Edge[] edgecircle;
        int[] nodekind;

        fc = f.edges();
        Edge startEdge = fc.edge();

        // Two spare slots hold copies of the first two corners for wraparound.
        nodecircle = new Node[fc.size() + 2];
        edgecircle = new Edge[fc.size() + 2];
        nodekind = new int[fc.size() + 2];

        Logger2.log(this, 0,
                  "\nSATURATE FACE: " + f);

        while (fc.ok()) {
            Edge e1 = fc.edge();
            Node symbolNode = e1.target();
            int edgelabel1 = edgeLabels.getLabel(e1);
            fc.cyclicNext();
            Edge e2 = fc.edge();
            int edgelabel2 = edgeLabels.getLabel(e2);

            // An entering forward edge makes the corner node a sink of the face, and any other
            // change makes it a source; L and S follow the same handle tests as in
            // augmentOuterFace.
            if (edgelabel1 != edgelabel2) {

                // we are in the general case, iterate all p in P_f
                if (edgelabel1 == DIRECTION_FORWARD) {
                    // e1 in and e2 out
                    if (e2 == edgeLabels.getOutHandle(e2.source())) {
                        labelString = (labelString.concat("L"));
                        countLSymbols++;
                    } else {
                        labelString = (labelString.concat("S"));
                        countSSymbols++;
                    }
                    nodekind[symbolNumber] = LABEL_SINK;
                    countSinks++;
                } else {
                    // e1 out e2 in
                    if (e2 == edgeLabels.getInHandle(e2.source())) {
                        labelString = (labelString.concat("L"));
                        countLSymbols++;
                    } else {
                        labelString = (labelString.concat("S"));
                        countSSymbols++;
                    }
                    nodekind[symbolNumber] = LABEL_SOURCE;
                    countSources++;
                }
                nodecircle[symbolNumber] = symbolNode;
                edgecircle[symbolNumber] = e1;
                symbolNumber++;
            }

            if (e2 == startEdge)
                break;
        }
        // Every face except the outer one must have L and S counts that differ by exactly 2, in
        // either direction; otherwise saturation stops with an exception.
        int math = Math.abs(countLSymbols - countSSymbols);
        if ((math != 2) && (f != frame))
            throw new RuntimeException
                ("sum of angles (" + math + ") (L: " + countLSymbols + " S: " +
                 countSSymbols + ") wrong in face: " +
                 f);

        // if we have only one source and one sink we don't have to saturate
        // the face
        if ((countSources == 1) && (countSinks == 1)) {
            Logger2.log(this, 0,
                      "only one source and one sink -> face saturation not necessary!");
            return;
        } else {
            // fill two more nodes in both the node- and edgecircle
            nodecircle[symbolNumber] = nodecircle[0];
            edgecircle[symbolNumber] = edgecircle[0];
            nodekind[symbolNumber] = nodekind[0];
            symbolNumber++;
            nodecircle[symbolNumber] = nodecircle[1];
            edgecircle[symbolNumber] = edgecircle[1];
            nodekind[symbolNumber] = nodekind[1];
            // For symbols LSSL the string LSSLLS holds LSS at 0, so corners 0 and 2 are joined;
            // for SSLL the string SSLLSS holds LSS at 3, joining corner 3 with corner 1 through
            // its copy at index 5.
            labelString = (labelString.concat(labelString.substring(0, 2)));

            // use the symbolstring to get the source and sink of the next edge
            // we have to insert

            startIndex = labelString.indexOf("LSS");
        }
        if (startIndex != -1) {
            int i = startIndex;
            int j = startIndex + 2;
            EdgeSet srcSet = new EdgeSet();
            EdgeSet sinkSet = new EdgeSet();

            // get source, sink, e1 and e2
            Node source = nodecircle[i];
            Node sink = nodecircle[j];
            Edge e1 = edgecircle[i];
            Edge e2 = edgecircle[j];
            int nodekind1 = nodekind[i];

            // Corner i's kind sets the direction. At a source corner the edge comes from corner j
            // and its reverse becomes corner i's in handle; at a sink corner the edge leaves
            // corner i and becomes its out handle.
            if (nodekind1 == LABEL_SOURCE)
                newEdge = g.createEdge(sink, source);
            else
                newEdge = g.createEdge(source, sink);

            embedding.createReverseEdge(newEdge);

            // and insert that edge
            newFaces = embedding.splitFace(f, newEdge, e1, e2);
            if (nodekind1 == LABEL_SOURCE) {
                edgeLabels.setInHandle(source, embedding.getReverse(newEdge));
                // When the outer face is split, it moves to the face of the reverse edge in the
                // source case and to the face of newEdge in the sink case.
                if (f == frame)
                    embedding.setOuterFace(embedding.faceOf(embedding.getReverse(newEdge)));
            } else {
                edgeLabels.setOutHandle(source, newEdge);
                if (f == frame)
                    embedding.setOuterFace(embedding.faceOf(newEdge));
            }
            // Whatever its ends, the new edge is labelled forward and its reverse backward.
            edgeLabels.setLabel(newEdge, DIRECTION_FORWARD);
            edgeLabels.setLabel(embedding.getReverse(newEdge),
                         DIRECTION_BACKWARD);

            Logger2.log(this, 0,
                      "  inserted edge " + newEdge + " direction " +
                      edgeLabels.getLabel(newEdge));
            Logger2.log(this, 0,
                      "  reverse edge  " + embedding.getReverse(
                                               newEdge) + " direction " +
                      edgeLabels.getLabel(embedding.getReverse(newEdge)));

            // add two new faces to the list
            list.add(newFaces[0]);
            list.add(newFaces[1]);

            // add edge to newEdges set
            newEdges.add(newEdge);
            srcSet.add(newEdge);
            sinkSet.add(embedding.getReverse(newEdge));

            EdgeCursor ec1 = srcSet.edges();
            while (ec1.ok()) {
                edgeLabels.setLabel(ec1.edge(), 1);
                ec1.next();
            }
            ec1 = sinkSet.edges();
            while (ec1.ok()) {
                edgeLabels.setLabel(ec1.edge(), 2);
                ec1.next();
            }
        } else if (f != frame) {
            // An inner face with more than one source or sink but no LSS cannot be split and is
            // rejected; the outer face is left for augmentOuterFace.
            throw new RuntimeException("LSS not found in " + f +
                                       " Sequence is " +
                                       labelString);
        }
    }

    /**
     *  Precondition: requires a st-orientation
     */
    private void assignGlobalTerminals() {
        // Counts forward and backward labels over each node's edges. A node with only backward
        // ones becomes globalSink and one with only forward ones becomes globalSource. Later nodes
        // in cursor order overwrite earlier matches, and a terminal still null afterwards is
        // caught by checkPreconditions.
        NodeCursor nc = g.nodes();

        while (nc.ok()) {
            int deg_p_in = 0;
            int deg_p_out = 0;
            Node p = nc.node();

            EdgeCursor symbolEdges = p.edges();

            while (symbolEdges.ok()) {
                int edgeLabel = edgeLabels.getLabel(symbolEdges.edge());

                if (edgeLabel == DIRECTION_FORWARD)
                    deg_p_in++;
                else if (edgeLabel == DIRECTION_BACKWARD)
                    deg_p_out++;

                symbolEdges.next();
            }

            if ((deg_p_in == 0) && (deg_p_out > 0)) {
                globalSink = p;
            } else if ((deg_p_in > 0) && (deg_p_out == 0)) {
                globalSource = p;
            }

            nc.next();
        }

    }

    /**
     * Walks each face's corner symbols as saturateFace does, and requires L minus S to be -2 for
     * an inner face or 2 for an outer one; any other value throws. Each face with 2 is made the
     * outer face in turn, so with several, the last one walked is kept.
     */
    private void classifyFaces() {
        FaceCursor fc = embedding.faces();

        while (fc.ok()) {

            EdgeCursor fe;
            int countLSymbols = 0;
            int countSSymbols = 0;
            String labelString = "";
            int symbolNumber = 0;

            // create a node and edge circle for the face
            Node[] nodecircle;
            Edge[] edgecircle;
            int[] nodekind;

            fe = (fc.face()).edges();
            Edge startEdge = fe.edge();

            nodecircle = new Node[fe.size() + 2];
            edgecircle = new Edge[fe.size() + 2];
            nodekind = new int[fe.size() + 2];

            while (fe.ok()) {
                Edge e1 = fe.edge();
                Node symbolNode = e1.target();
                int edgelabel1 = edgeLabels.getLabel(e1);
                fe.cyclicNext();
                Edge e2 = fe.edge();
                int edgelabel2 = edgeLabels.getLabel(e2);

                if (edgelabel1 != edgelabel2) {

                    // we are in the general case, iterate all p in P_f
                    if (edgelabel1 == DIRECTION_FORWARD) {
                        // e1 in and e2 out
                        if (e2 == edgeLabels.getOutHandle(e2.source())) {
                            labelString = (labelString.concat("L"));
                            countLSymbols++;
                        } else {
                            labelString = (labelString.concat("S"));
                            countSSymbols++;
                        }
                        nodekind[symbolNumber] = LABEL_SINK;
                    } else {
                        // e1 out e2 in
                        if (e2 == edgeLabels.getInHandle(e2.source())) {
                            labelString = (labelString.concat("L"));
                            countLSymbols++;
                        } else {
                            labelString = (labelString.concat("S"));
                            countSSymbols++;
                        }
                        nodekind[symbolNumber] = LABEL_SOURCE;
                    }
                    nodecircle[symbolNumber] = symbolNode;
                    edgecircle[symbolNumber] = e1;
                    symbolNumber++;
                }

                if (e2 == startEdge)
                    break;
            }

            int math = (countLSymbols - countSSymbols);
            if (math == -2) {
                Logger2.log(this, 0,
                          "Face " + fc.face() + " is internal !");
            } else if (math == 2) {
                Logger2.log(this, 0,
                          "Face " + fc.face() + " is external !");
                embedding.setOuterFace(fc.face());
            } else {
                throw new RuntimeException("sum of angles (" + math +
                                           ") (L: " + countLSymbols +
                                           " S: " +
                                           countSSymbols +
                                           ") wrong in face: " +
                                           fc.face());
            }
            fc.next();
        }
    }

    /**
     * Throws on the first failed check: labels not forming an st-graph, a non-planar embedding, or
     * a missing global source or sink.
     */
    private void checkPreconditions() {
        if (!edgeLabels.isStGraph())
            throw new RuntimeException("No st-graph !");
        if (!embedding.isPlanar())
            throw new RuntimeException("Not planar !");

        //each component should have a source and a sink
        if (globalSource == null)
            throw new RuntimeException("No global source defined !");
        if (globalSink == null)
            throw new RuntimeException("No global sink defined !");

    }

}
