/*
 * Computes an orthogonal shape for the embedded graph through a minimum-cost flow. createNetwork
 * models the vertices, faces, bend nodes and the corners between consecutive darts as nodes of a
 * separate network graph, with supplies from a source S and demands into a sink T. solveNetwork
 * passes that network to BendSolver.solve and turns the flow back into a bend string and an angle
 * for each dart. The helper edge maps are created in createNetwork and disposed at the end of
 * solveNetwork, and savedEmbedding lives only inside run, so these calls must come in that order
 * and only within run.
 */
package graph.layout.orthogonal;

import app.layout.orthogonal.ComponentCursor;
import app.layout.orthogonal.Face;
import app.layout.orthogonal.FaceMap;
import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.ItemIterator;
import graph.base.ItemList;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.util.Measure;
import graph.util.Stopwatch;
import graphkit.layout.ortho.shape.Side;

import java.util.ArrayList;

public class KandinskyRouter extends RouterBase {

    /**
     * Shared integer codes; FREE, MID and HIGH are aliases of 0, 1 and 2.
     */
    protected static final int UNASSIGNED = -1;

    protected static final int ZERO = 0;
    protected static final int ONE = 1;
    protected static final int TWO = 2;
    protected static final int THREE = 3;

    protected static final int FREE = ZERO;
    protected static final int MID = ONE;
    protected static final int HIGH = TWO;

    protected static final Integer TWO_BOXED = new Integer(TWO);

    //
    // input
    //
    protected Embedding bendMap;
    /**
     * By default every face arc and corner arc costs 1; setCostFunction replaces this per arc.
     */
    protected ArcCosts costFunction = new Measure() {
        @Override
        public int getCost(Object arc) {
            return 1;
        }
    };
    protected boolean inverted;

    //
    // helpers
    //
    private EdgeMap bendCopies;

    /**
     * When set, run passes this map to computeShape and skips assigning directions.
     */
    private EdgeMap pendingEdges;
    private EdgeMap bendEdges;
    /**
     * Maps each bend node that has a supply-0 record to its left dart; run creates and disposes
     * it, and createNetwork and solveNetwork read it in between.
     */
    private Embedding savedEmbedding;

    public void setPendingEdges(EdgeMap pendingEdges) {
        this.pendingEdges = pendingEdges;
    }

    public void setBendEdges(EdgeMap bendEdges) {
        this.bendEdges = bendEdges;
    }

    public void setCostFunction(ArcCosts costFunction) {
        this.costFunction = costFunction;
    }

    public void setBendMap(Embedding bendMap) {
        this.bendMap = bendMap;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    // OrthogonalLayouter's names
    private Edge firstEdge;
    private planar.staugment.EdgeLabels edgeTypes;

    /**
     * Wraps the map in a new ShapeGraph and uses that as the context.
     */
    public void setContext(app.layout.orthogonal.GraphMap map) {
        setContext(new graphkit.layout.ortho.shape.ShapeGraph(map));
    }

    /** The edge that starts on Side.START; the sides of all others follow from it. */
    public void setFirstEdge(Edge firstEdge) {
        this.firstEdge = firstEdge;
    }

    /** Without a first edge, the first type-0 edge of the kinds starts. */
    public void setEdgeTypes(planar.staugment.EdgeLabels edgeTypes) {
        this.edgeTypes = edgeTypes;
    }

    /** Computes the shape and, with a strategy, compacts it (as RouterBase.run does). */
    public void route() {
        run();
        if (getStrategy() != null) {
            compact();
        }
    }

    /**
     * Picks, in order, the configured first edge if it is still in the graph, then the first edge
     * labelled 0, and otherwise the graph's first edge.
     */
    private Edge startEdge() {
        if (firstEdge != null && graph.contains(firstEdge)) return firstEdge;
        if (edgeTypes != null) {
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                if (edgeTypes.getLabel(ec.edge()) == 0) return ec.edge();
            }
        }
        return graph.edges().edge();
    }

    @Override
    public void run() {
        // Marks the router as uninitialized before the shape is computed again.
        setInitialized(false);
        savedEmbedding = graph.createNodeMap();
        if (pendingEdges == null) {
            EdgeMap temp = graph.createEdgeMap();
            computeShape(temp);
            // Directions are assigned only on this path, starting from startEdge on Side.START,
            // and the temporary map is disposed right after.
            GraphUtil.assignDirections(temp, startEdge(), Side.START);
            graph.disposeEdgeMap(temp);
        } else
            computeShape(pendingEdges);
        graph.disposeNodeMap(savedEmbedding);
    }

    /**
     * Builds the flow network in g and returns s_t, the total amount leaving S. It also fills the
     * helper maps that solveNetwork reads. nodeCoords gets a readable label for each network node,
     * and edgeBends gets one list of corner pairs per routed vertex. nextHigh maps each dart to
     * the network node its vertex-face arc starts from, which is the vertex node, a bend-record
     * dummy or a bend-node node.
     */
    @Override
    protected int createNetwork(Graph g, EdgeMap weights, ArrayList indexList, Node nodes[], Embedding nodeCoords, ArrayList edgeBends) {
        vertexFaceArcs = graph.createEdgeMap();
        hookArcs = graph.createEdgeMap();
        faceArcs = graph.createEdgeMap();
        rightArcs = graph.createEdgeMap();
        leftArcs = graph.createEdgeMap();
        bendCopies = graph.createEdgeMap();
        EdgeMap nextHigh = graph.createEdgeMap();
        final FaceMap faceNodes = GraphUtil.createFaceMap();
        prevLink = g.createEdgeMap();
        next2The3Down = g.createEdgeMap();
        // nodes[0] and nodes[1] hand the source and sink back to the caller.
        Node S = g.createNode();
        nodeCoords.set(S, "S");
        Node T = g.createNode();
        nodeCoords.set(T, "T");
        nodes[0] = S;
        nodes[1] = T;
        int s_t = 0;

        // For each edge flagged in bendEdges, records which corner dummy its bend copy should
        // attach to. The value comes from the bend record at the source whose first edge is the
        // reverse dart: supply 0 gives 1, supply 2 gives 2, and any other supply gives 0.
        EdgeMap top = graph.createEdgeMap();
        if (bendEdges != null) {
            EdgeCursor ec = graph.edges();
            while (ec.ok()) {
                Edge e = ec.edge();
                if (bendEdges.getBool(e)) {
                    ItemList list = (ItemList) bendMap.get(e.source());
                    Edge compare = GraphUtil.reverse(e);
                    ItemIterator it = list.cursor();
                    while (it.ok()) {
                        BendRecord mem = (BendRecord) it.current();
                        if (mem.edges().edge() == compare) {
                            if (mem.getSupply() == 0)
                                top.set(e, 1);
                            else if (mem.getSupply() == 2)
                                top.set(e, 2);
                            else top.set(e, 0);
                        }
                        it.next();
                    }
                }
                ec.next();
            }
        }

        // Pass over bend nodes. A record with supply 0 yields the left dart and, one step back on
        // its cursor, the right dart.
        NodeCursor nodeCursor = graph.nodes();
        while (nodeCursor.ok()) {
            Node v = nodeCursor.node();
            if (GraphUtil.isBendNode(v)) {
                Edge left = null;
                Edge right = null;
                ItemIterator it = ((ItemList) bendMap.get(v)).cursor();
                while (it.ok()) {
                    BendRecord mem = (BendRecord) it.current();
                    if (mem.getSupply() == 0) {
                        EdgeCursor bendCursor = mem.edges();
                        left = bendCursor.edge();
                        bendCursor.prev();
                        right = bendCursor.edge();
                    }
                    it.next();
                }
                // Without such a record, each out-dart gets its own fresh node fed 1 from S.
                if (right == null) {
                    Node tmp[] = new Node[2];
                    int k = 0;
                    EdgeCursor ec = v.outEdges();
                    while (ec.ok()) {
                        Edge e = ec.edge();
                        tmp[k] = g.createNode();
                        Edge a = g.createEdge(S, tmp[k]);
                        weights.set(a, DEFAULT_WEIGHT);
                        indexList.add(new WeightedEdge(a, 1));
                        s_t++;
                        nextHigh.set(e, tmp[k]);
                        k++;
                        ec.next();
                    }
                } else {
                    Node tmp[] = new Node[2];
                    Edge cur = right;
                    // With a record, the two darts starting at right each get a node, and the node
                    // of the left dart is fed 2 from S. The arc from the second node to the first
                    // has bound 1.
                    for (int k = 0; k < 2; k++) {
                        tmp[k] = g.createNode();
                        nextHigh.set(cur, tmp[k]);
                        if (cur == left) {

                            Edge a = g.createEdge(S, tmp[k]);
                            weights.set(a, DEFAULT_WEIGHT);
                            indexList.add(new WeightedEdge(a, 2));
                            s_t += 2;
                        }
                        cur = GraphUtil.successors().next(cur);
                    }
                    Edge a = g.createEdge(tmp[1], tmp[0]);
                    indexList.add(new WeightedEdge(a, 1));
                    savedEmbedding.set(v, left);
                }
            }
            nodeCursor.next();
        }

        NodeCursor vertexCursor = graph.nodes();
        while (vertexCursor.ok()) {
            Node v = vertexCursor.node();
            if (GraphUtil.isBendNode(v)) {
            } else { // ordinary nodes
                Node source = g.createNode();
                nodeCoords.set(source, "V(" + v + ")");
                // An ordinary vertex supplies 4 minus its in-degree: degree 3 gives m = 1, an arc
                // of 1 from S, while degree 6 gives m = -2, an arc of 2 into T.
                int m = 4 - v.inDegree();

                if (bendMap != null) {
                    ItemIterator recordCursor = ((ItemList) bendMap.get(v)).cursor();
                    while (recordCursor.ok()) {
                        BendRecord bref = (BendRecord) recordCursor.current();
                        Node dummy = g.createNode();

                        Edge ea = g.createEdge(dummy, source);
                        weights.set(ea, bref.getWeight());
                        indexList.add(new WeightedEdge(ea, v.inDegree()));

                        ea = g.createEdge(source, dummy);
                        weights.set(ea, bref.getWeight());
                        indexList.add(new WeightedEdge(ea, 3));

                        // Each bend record takes its own net supply out of the vertex's share. For
                        // example, supply 2 and demand 0 give n = 2: m drops by 2 and the record's
                        // dummy is fed 2 from S.
                        int n = bref.getSupply() - bref.getDemand();
                        m -= n;
                        if (n > 0) {
                            ea = g.createEdge(S, dummy);
                            weights.set(ea, DEFAULT_WEIGHT);
                            indexList.add(new WeightedEdge(ea, n));
                            s_t += n;
                        } else if (n < 0) {
                            ea = g.createEdge(dummy, T);
                            weights.set(ea, DEFAULT_WEIGHT);
                            indexList.add(new WeightedEdge(ea, -n));
                        }

                        // The first dart of the record is skipped; only the darts after it start
                        // their vertex-face arcs at the record's dummy.
                        EdgeCursor ca = bref.edges();
                        ca.next();
                        while (ca.ok()) {
                            Edge bendEdge = ca.edge();
                            nextHigh.set(bendEdge, dummy);
                            ca.next();
                        }
                        recordCursor.next();
                    }
                }

                // Darts not claimed by a bend record start their vertex-face arcs at the vertex
                // node itself.
                EdgeCursor edgeCursor = v.outEdges();
                while (edgeCursor.ok()) {
                    Edge edge = edgeCursor.edge();
                    Node dummy = (Node) nextHigh.get(edge);
                    if (dummy == null)
                        nextHigh.set(edge, source);
                    edgeCursor.next();
                }
                if (m > 0) {
                    Edge ea = g.createEdge(S, source);
                    weights.set(ea, DEFAULT_WEIGHT);
                    indexList.add(new WeightedEdge(ea, m));
                    s_t += m;
                }
                if (m < 0) {
                    Edge ea = g.createEdge(source, T);
                    weights.set(ea, DEFAULT_WEIGHT);
                    indexList.add(new WeightedEdge(ea, -m));
                }
            }
            vertexCursor.next();
        }

        // One node per face. An inner face of size below 4 is fed 4 - size from S, and one above 4
        // sends size - 4 to T. The outer face sends size + 4 to T. A triangle inner face is fed 1,
        // a hexagon inner face sends 2, and an outer face of 5 sends 9.
        NC1:
                {
                    int i = 0;
                    ComponentCursor fc = GraphUtil.faces();
                    while (fc.ok()) {
                        Face f = fc.face();
                        Node source = g.createNode();
                        nodeCoords.set(source, "F(" + (i++) + ")");
                        if (f.edges().size() < 4 && GraphUtil.outerFace() != f) {
                            Edge edge = g.createEdge(S, source);
                            weights.set(edge, DEFAULT_WEIGHT);
                            indexList.add(new WeightedEdge(edge, 4 - f.edges().size()));
                            s_t += 4 - f.edges().size();
                        }
                        if (f.edges().size() > 4 && GraphUtil.outerFace() != f) {
                            Edge edge = g.createEdge(source, T);
                            weights.set(edge, DEFAULT_WEIGHT);
                            indexList.add(new WeightedEdge(edge, f.edges().size() - 4));
                        }
                        if (GraphUtil.outerFace() == f) {
                            Edge edge = g.createEdge(source, T);
                            weights.set(edge, DEFAULT_WEIGHT);
                            indexList.add(new WeightedEdge(edge, f.edges().size() + 4));
                        }
                        faceNodes.set(f, source);
                        fc.next();
                    }
                }

        ComponentCursor faceCursor = GraphUtil.faces();
        while (faceCursor.ok()) {
            Face f = faceCursor.face();
            Node source = (Node) faceNodes.get(f);
            EdgeCursor edgeCursor = f.edges();

            // face arcs

            while (edgeCursor.ok()) {
                // A face arc runs from this face's node to the face on the other side of the dart.
                // Its cost comes from costFunction and its bound is Integer.MAX_VALUE; faceArcs
                // keeps it per dart.
                Edge face = edgeCursor.edge();
                Node target = (Node) faceNodes.get(GraphUtil.faceOf(GraphUtil.reverse(face)));
                Edge edge = g.createEdge(source, target);
                weights.set(edge, new Integer(costFunction.getCost(face)));
                faceArcs.set(face, edge);
                indexList.add(new WeightedEdge(edge, Integer.MAX_VALUE));

                Node leftDummy = (Node) nextHigh.get(face);
                edge = g.createEdge(leftDummy, source);
                weights.set(edge, DEFAULT_WEIGHT);

                // The vertex-face arc gets bound 0 when the dart ends at a dummy node, and 3
                // otherwise.
                if (GraphUtil.isDummyNode(face.target()))
                    indexList.add(new WeightedEdge(edge, 0));
                else indexList.add(new WeightedEdge(edge, 3));
                vertexFaceArcs.set(face, edge);
                edgeCursor.next();
            }
            faceCursor.next();
        }

        EdgeMap btm = graph.createEdgeMap();
        ArrayList pairHookup = new ArrayList();
        // Corner gadget for each routed vertex. Dummy and bend nodes are skipped, and with
        // highDegreeOnly so are vertices of in-degree 4 or less.
        NodeCursor routedNodes = graph.nodes();
        while (routedNodes.ok()) {
            Node v = routedNodes.node();
            if (isFixedNode(v)) {
                routedNodes.next();
                continue;
            }
            if (highDegreeOnly && v.inDegree() <= 4) {
                routedNodes.next();
                continue;
            }

            EdgeCursor edgeCursor = v.outEdges();
            while (edgeCursor.ok()) {
                Edge face = edgeCursor.edge();

                // Each out-dart gets a hook node H with a bound-1 arc into the dart's nextHigh
                // node; btm remembers H per dart.
                Node source = g.createNode();
                Node target = (Node) nextHigh.get(face);

                nodeCoords.set(source, "H(" + v.index() + "," + nodeCoords.get(faceNodes.get(GraphUtil.faceOf(face))) + ")");
                btm.set(face, source);
                Edge edge = g.createEdge(source, target);

                weights.set(edge, DEFAULT_WEIGHT);
                indexList.add(new WeightedEdge(edge, 1));
                hookArcs.set(face, edge);

                edgeCursor.next();
            }

            // Starting from the last dart and stepping cyclically, each step pairs the previous
            // dart last with the current dart leaf, so outDegree steps visit every adjacent pair
            // once.
            edgeCursor.toLast();
            Edge leaf = edgeCursor.edge();
            Edge botLeft = null;
            Edge topLeft = null;
            Edge botRight = null;
            Edge topRight = null;

            ArrayList hookup = new ArrayList();
            for (int k = 0; k < v.outDegree(); k++) {
                edgeCursor.cyclicNext();
                Edge last = leaf;
                leaf = edgeCursor.edge();

                Face leftFace = GraphUtil.faceOf(leaf);
                Face rightFace = GraphUtil.faceOf(last);

                Node leftDummy = g.createNode();
                Node rightDummy = g.createNode();
                pairHookup.add(leftDummy);
                pairHookup.add(rightDummy);
                nodeCoords.set(leftDummy, "NC-L (" + last.source() + "," + v + ")");
                nodeCoords.set(rightDummy, "NC-R (" + last.source() + "," + v + ")");

                // Two dummies per corner, one fed from the face of leaf and one from the face of
                // last, both at the cost of last. leftArcs and rightArcs keep those arcs per dart
                // for solveNetwork.
                int cost = costFunction.getCost(last);

                Edge face = g.createEdge((Node) faceNodes.get(leftFace), leftDummy);
                weights.set(face, cost);
                indexList.add(new WeightedEdge(face, 1));
                leftArcs.set(last, face);

                face = g.createEdge((Node) faceNodes.get(rightFace), rightDummy);
                weights.set(face, cost);
                indexList.add(new WeightedEdge(face, 1));
                rightArcs.set(last, face);

                // The left dummy leads to the hook of last and the right dummy to the hook of
                // leaf. The two arcs are grouped into one WeightedEdge pair with bound 1.
                Edge edge1 = g.createEdge(leftDummy, (Node) btm.get(last));
                weights.set(edge1, DEFAULT_WEIGHT);

                Edge edge2 = g.createEdge(rightDummy, (Node) btm.get(leaf));
                weights.set(edge1, DEFAULT_WEIGHT);

                // Chains the bottom arcs and the top arcs of consecutive corners through
                // next2The3Down and prevLink, which are passed on to BendSolver.solve. The links
                // are closed into rings after the loop.
                if (botLeft != null) {
                    next2The3Down.set(edge1, botLeft);
                    prevLink.set(botLeft, edge1);
                }
                if (topLeft != null) {
                    prevLink.set(edge2, topLeft);
                    next2The3Down.set(topLeft, edge2);
                }
                topLeft = edge2;
                botLeft = edge1;
                if (botRight == null)
                    botRight = botLeft;
                if (topRight == null)
                    topRight = topLeft;

                WeightedEdge pair = new WeightedEdge(1);
                pair.addEdge(edge2);
                pair.addEdge(edge1);
                indexList.add(pair);
                hookup.add(pair);

                // For a flagged edge leaving a bend node, the value in top picks which corner
                // dummy receives an extra arc; a value other than 0, 1 or 2 throws. The arc starts
                // at the nextHigh node of the dart after the saved left dart, and bendCopies keeps
                // it per dart.
                if (bendEdges != null && bendEdges.getBool(last) && GraphUtil.isBendNode(last.source())) {
                    Node dummy = null;
                    if (top.getInt(last) == 2)
                        dummy = leftDummy;
                    else if (top.getInt(last) == 1)
                        dummy = rightDummy;
                    else if (top.getInt(last) == 0) {
                        dummy = null;
                    } else
                        throw new RuntimeException("Cannot assign kandinsky bend !!!!! " +
                                last);
                    if (dummy != null) {
                        if (last != null && savedEmbedding.get(last.source()) != null) {
                            Edge edge = g.createEdge((Node) nextHigh.get(
                                    GraphUtil.successors().next((Edge) savedEmbedding.get(last.source()))),
                                    dummy);
                            weights.set(edge, cost);
                            indexList.add(new WeightedEdge(edge, 1));
                            bendCopies.set(last, edge);
                        }
                    }
                }
            }
            edgeBends.add(hookup);
            // close the cyclic links around the node
            next2The3Down.set(botRight, botLeft);
            // botRight and topRight hold the first corner's arcs, so these links join the last
            // corner back to the first.
            prevLink.set(botLeft, botRight);
            prevLink.set(topRight, topLeft);
            next2The3Down.set(topLeft, topRight);
            routedNodes.next();
        }

        // transfer the bend costs onto the vertex-face arcs and bend copies
        nodeCursor = graph.nodes();
        while (nodeCursor.ok()) {
            Node v = nodeCursor.node();
            if (GraphUtil.isBendNode(v)) {
                ItemList list = (ItemList) bendMap.get(v);
                // The bend copies of a bend node start at 2^30 - 1 and take the weight of its
                // supply-2 record when one exists.
                int m = (1 << 30) - 1;
                ItemIterator recordIt = list.cursor();
                while (recordIt.ok()) {
                    BendRecord e = (BendRecord) recordIt.current();
                    int w = e.getWeight();
                    EdgeCursor lc = e.edges();
                    lc.next();
                    weights.set((Edge) vertexFaceArcs.get(lc.edge()), w);
                    // Each record's weight replaces the cost on the vertex-face arc of its second
                    // dart.
                    if (e.getSupply() == 2) m = w;
                    recordIt.next();
                }

                EdgeCursor edgeCursor = v.outEdges();
                while (edgeCursor.ok()) {
                    Edge temp = (Edge) bendCopies.get(GraphUtil.reverse(edgeCursor.edge()));
                    if (temp != null)
                        weights.set(temp, m);
                    edgeCursor.next();
                }
            }
            nodeCursor.next();
        }
        // For a corner dummy with at most one arc in and one arc out, a positive cost on the
        // incoming arc moves to the outgoing arc when that one costs 0.
        for (int k = 0; k < pairHookup.size(); k++) {
            Node node = (Node) pairHookup.get(k);
            if (node.inDegree() <= 1 && node.outDegree() <= 1) {
                if (weights.getInt(node.firstInEdge()) > 0) {
                    if (weights.getInt(node.firstOutEdge()) == 0) {
                        weights.set(node.firstOutEdge(), weights.getInt(node.firstInEdge()));
                        weights.set(node.firstInEdge(), 0);
                    }
                }
            }
        }
        graph.disposeEdgeMap(btm);
        graph.disposeEdgeMap(nextHigh);
        graph.disposeEdgeMap(top);
        // Maps used only while building are freed here; the helper maps stay alive for
        // solveNetwork.
        return s_t;
    }

    /**
     * Solves the flow network, with dMap receiving the flow on each arc, and returns the value
     * BendSolver.solve reports. From the flows it writes a bend string per dart into edgeTitles,
     * adds to totalBends and sets each dart's angle. It then disposes every helper map that
     * createNetwork made.
     */
    @Override
    protected double solveNetwork(Graph _realGraph, int s_t, EdgeMap _weightMap, Node nodes[], ArrayList temp, ArrayList faceEdgeSets, EdgeMap edgeTitles, Embedding nodeCoords) {

        Stopwatch timer = new Stopwatch();

        EdgeMap dMap = _realGraph.createEdgeMap();
        double concaves = -1;
        concaves = BendSolver.solve(_realGraph, nodes[0], nodes[1], _weightMap, dMap, s_t, temp, faceEdgeSets, next2The3Down, prevLink);
        timer.stop();

        EdgeCursor ca = graph.edges();
        while (ca.ok()) {

            Edge left = ca.edge();
            Edge right = GraphUtil.reverse(ca.edge());
            StringBuffer buff = new StringBuffer();

            // Corner arcs exist only around routed vertices, so a dart without one counts as 0
            // flow.
            Object bt = leftArcs.get(left);
            Object tt = rightArcs.get(left);
            int h1 = (bt == null) ? 0 : dMap.getInt(bt);
            int h2 = (tt == null) ? 0 : dMap.getInt(tt);

            appendBends(buff, h2, '<');
            appendBends(buff, h1, '>');
            // The string joins the corner flows of this dart, the face flows of both darts and the
            // corner flows of the reverse dart, with '<' and '>' marking direction.
            int b1 = dMap.getInt(faceArcs.get(left));
            int b2 = dMap.getInt(faceArcs.get(right));
            appendBends(buff, b2, '>');
            appendBends(buff, b1, '<');

            bt = leftArcs.get(right);
            tt = rightArcs.get(right);
            h1 = (bt == null) ? 0 : dMap.getInt(bt);
            h2 = (tt == null) ? 0 : dMap.getInt(tt);

            appendBends(buff, h1, '<');
            appendBends(buff, h2, '>');

            // The string's length is added here, so each character counts as one bend.
            totalBends += buff.length();
            edgeTitles.set(left, buff.toString());
            int s = dMap.getInt(vertexFaceArcs.get(left));
            int t = 0;
            if (hookArcs.get(left) != null)
                t = dMap.getInt(hookArcs.get(left));
            // Angle is the vertex-to-face flow minus the hook flow, plus 1: flow 2 with hook flow
            // 1 gives 2. Darts without a hook arc count 0.
            GraphUtil.setAngle(left, s - t + 1);
            ca.next();
        }
        // At bend nodes, flow on a bend copy adds to the angle of the saved port dart. That dart's
        // bend strings and those of its reverse then move onto the next dart around the node and
        // its reverse, leaving the original pair empty.
        NC2:
                {
                    NodeCursor nodeCursor = graph.nodes();
                    while (nodeCursor.ok()) {
                        Node v = nodeCursor.node();
                        if (GraphUtil.isBendNode(v)) {
                            EdgeCursor c = v.outEdges();
                            while (c.ok()) {
                                Edge e = GraphUtil.reverse(c.edge());
                                boolean b = bendEdges != null && bendEdges.getBool(e);
                                if (b) {
                                    Edge interestingPort = (Edge) savedEmbedding.get(v);
                                    Edge ee = (Edge) bendCopies.get(e);
                                    if (ee != null) {
                                        int h = dMap.getInt(ee);
                                        if (h > 0) {
                                            GraphUtil.setAngle(interestingPort,
                                                    GraphUtil.getAngle(interestingPort) + h);
                                            Edge ep = GraphUtil.reverse(e);
                                            String buff1 = (String) edgeTitles.get(e);
                                            String buff2 = (String) edgeTitles.get(ep);
                                            // The cursor starts at the reverse dart, so one cyclic
                                            // step reaches the next dart around the bend node.
                                            EdgeCursor nextCursor = v.outEdgesFrom(ep);
                                            nextCursor.cyclicNext();
                                            Edge nextEdge = nextCursor.edge();
                                            Edge nextReverse = GraphUtil.reverse(nextCursor.edge());
                                            String buff3 = (String) edgeTitles.get(nextEdge);
                                            String buff4 = (String) edgeTitles.get(nextReverse);
                                            edgeTitles.set(nextEdge, buff1 + buff3);
                                            edgeTitles.set(nextReverse, buff4 + buff2);
                                            edgeTitles.set(e, "");
                                            edgeTitles.set(ep, "");
                                        }
                                    }
                                }
                                c.next();
                            }
                        }
                        nodeCursor.next();
                    }
                }
        // Both darts of an edge include the same face flows in their strings, so every bend was
        // counted twice.
        totalBends /= 2;

        graph.disposeEdgeMap(vertexFaceArcs);
        graph.disposeEdgeMap(hookArcs);
        graph.disposeEdgeMap(faceArcs);
        graph.disposeEdgeMap(rightArcs);
        graph.disposeEdgeMap(leftArcs);
        graph.disposeEdgeMap(bendCopies);
        _realGraph.disposeEdgeMap(dMap);
        return concaves;
    }

    /**
     * Dummy and bend nodes get no corner gadget in createNetwork.
     */
    private boolean isFixedNode(Node node) {
        return GraphUtil.isDummyNode(node)
                || GraphUtil.isBendNode(node);
    }
}
