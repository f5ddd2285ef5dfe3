/*
 * Runs an orthogonal layout on the graph held by a GraphMap context. run first weights edges by
 * the decision-node types at their ends and picks the label-0 edges as the ones to direct. It then
 * runs the layering step (ahl.J). With a layer assignment it also adds a grid of corner nodes.
 * After that it turns edges that point against the layering, routes with a KandinskyRouter and
 * compacts. The context, edge types, edge weights and any drawer or layer assignment must be set
 * before run, which reads them directly. statistics collects counts and phase timings for each
 * run. cleanup restores and clears the context and turns back every edge that run turned.
 */
package app.layout.orthogonal;

import layout.edge.Graph;

import java.awt.Point;
import java.util.Iterator;

import layout.backend.bpmn.NodeType;


public class OrthogonalLayouter implements LayoutAlgorithm {
    /**
     * Passed with every grid node that createEdges adds, so each one gets the same 20 by 20 pair.
     */
    private final layout.geom.Point2 defaultNodeSize = new layout.geom.Point2(20.0, 20.0);

    private GraphMap context;
    private Graph layoutGraph;
    private planar.staugment.EdgeLabels edgeTypes;

    /**
     * Edges that run turned because they pointed against the layering. cleanup turns each of them
     * back. It is refilled only when reversed is false.
     */
    private graph.base.EdgeSet reversedEdges;

    private B.G.F.I drawer;

    /**
     * Set by createEdges to the first row-0 grid edge. run hands it to the router once and then
     * resets it to null so the next run starts fresh.
     */
    private graph.base.Edge firstEdge = null;

    private int level;
    /**
     * Passed to the drawer, applyOptions, BaseEditor.prepare and CompactionPass, so one flag
     * governs order in every phase.
     */
    private boolean keepOrder = true;

    private graph.layout.orthogonal.KandinskyRouter router;

    private graph.base.EdgeMap edgeWeights;
    /**
     * True for inner grid edges. run gives these the short length layoutGraph.r() instead of the
     * weighted length.
     */
    private graph.base.EdgeMap fixedEdges;

    /**
     * Lengths filled after edges are turned and passed to the router's context listener, the
     * reversal pass and compaction. It is handed back to layoutGraph.A at the end of run.
     */
    private graph.base.EdgeMap edgeLengths;

    /**
     * Nodes that createEdges adds to the grid. The list is recreated at the start of each grid
     * build in run.
     */
    private graph.base.NodeList createdNodes;

    private boolean compact;
    private boolean flipped;

    /**
     * Cast to byte in applyOptions, so only the low 8 bits reach ahl; for example, 200 arrives as
     * -56.
     */
    private int nodeLimit;

    private LayoutStatistics statistics = new LayoutStatistics();


    /**
     * Grid coordinates taken from ahl after layering. nodeGrid is indexed [x][y] against these two
     * arrays.
     */
    private double[] xCoords;
    private double[] yCoords;
    private graph.base.Node[][] nodeGrid;
    private layout.geom.Point[][] pointGrid;

    /**
     * A value of 1 makes applyOptions pass byte 1 to ll.B; any other value passes 0.
     */
    private byte layoutMode;

    private boolean ordered = true;

    /**
     * When true, run does not turn edges itself. Instead it gives the label-0 edges to a new B.D.U
     * before routing and runs an EdgeReversalPass after routing.
     */
    private boolean reversed = false;
    private int minSpacing = 5;
    private int maxSpacing = 5;

    /**
     * Used as the drawer's start node if layoutGraph.J accepts it. Otherwise findStartNode picks
     * one and overwrites this field.
     */
    private graph.base.Node startNode = null;

    public void setStartNode(graph.base.Node node) {
        startNode = node;
    }

    public int getMinSpacing() {
        return minSpacing;
    }

    public void setMinSpacing(int minSpacing) {
        this.minSpacing = minSpacing;
    }

    public int getMaxSpacing() {
        return maxSpacing;
    }

    public void setMaxSpacing(int maxSpacing) {
        this.maxSpacing = maxSpacing;
    }


    private app.layering.NodeColors layerAssignment;

    @Override
    public void setContext(GraphMap context) {
        this.context = context;
    }


    public void setEdgeTypes(planar.staugment.EdgeLabels edgeTypes) {
        this.edgeTypes = edgeTypes;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public void setLayoutMode(byte layoutMode) {
        this.layoutMode = layoutMode;
    }

    public byte getLayoutMode() {
        return layoutMode;
    }


    /**
     * Returns null until a run with a layer assignment has filled nodeGrid. After that it builds a
     * new array on every call, one layoutGraph.P value per cell of the xCoords by yCoords grid.
     */
    public layout.geom.Point[][] getPointGrid() {
        if (nodeGrid == null)
            return (layout.geom.Point[][]) null;
        else {
            pointGrid = new layout.geom.Point[this.xCoords.length][yCoords.length];
            int xIndex, yIndex;
            for (xIndex = 0; xIndex < this.xCoords.length; xIndex++)
                for (yIndex = 0; yIndex < yCoords.length; yIndex++)
                    pointGrid[xIndex][yIndex] = layoutGraph.P(nodeGrid[xIndex][yIndex]);
        }

        return pointGrid;
    }


    public B.G.F.I getDrawer() {
        return drawer;
    }

    public void setDrawer(B.G.F.I drawer) {
        this.drawer = drawer;
    }

    public LayoutStatistics getStatistics() {
        return statistics;
    }

    public boolean isKeepOrder() {
        return keepOrder;
    }

    public void setKeepOrder(boolean keepOrder) {
        this.keepOrder = keepOrder;
    }


    public void setLevel(int level) {
        this.level = level;
    }


    public int getLevel() {
        return level;
    }


    public graph.base.EdgeSet getReversedEdges() {
        return reversedEdges;
    }


    public int getNodeLimit() {
        return nodeLimit;
    }

    public void setNodeLimit(int nodeLimit) {
        this.nodeLimit = nodeLimit;
    }


    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public boolean isCompact() {
        return compact;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void setEdgeWeights(graph.base.EdgeMap edgeWeights) {
        this.edgeWeights = edgeWeights;
    }

    public graph.base.NodeList getCreatedNodes() {
        return createdNodes;
    }


    public void setLayerAssignment(app.layering.NodeColors layerAssignment) {
        this.layerAssignment = layerAssignment;
    }

    public void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }

    // Builds a grid of helper nodes at the region corners and links neighbours row- and column-wise.
    private void createEdges(graph.base.Node specialNode) {

        // Sized by the layering's coordinate arrays so that region corner points index it
        // directly. The null check below gives a corner shared by several regions exactly one
        // node.
        this.nodeGrid = new graph.base.Node[this.xCoords.length][yCoords.length];
        Iterator it = layerAssignment.B();

        int i;
        app.layering.LayerRegion lr;
        Point[] points;
        while (it.hasNext()) {
            lr = (app.layering.LayerRegion) it.next();
            points = lr.F();

            // Only the first four points of each region's lr.F() are used as corners.
            for (i = 0; i < 4; ++i) {
                Point p = points[i];
                if (this.nodeGrid[p.x][p.y] == null) {
                    graph.base.Node n = this.layoutGraph.o();
                    this.nodeGrid[p.x][p.y] = n;
                    this.context.addNode(n);
                    this.createdNodes.add(n);
                    this.layoutGraph.A(n, this.defaultNodeSize);
                    this.layoutGraph.B(n, this.xCoords[p.x], this.yCoords[p.y]);
                }
            }
        }

        graph.base.Node last, n1;
        graph.base.Edge newEdge;
        int x;
        // Row pass: each grid node is linked to the previous non-null node in its row, so gaps are
        // skipped. For example, nodes at x = 0, 2 and 5 give the links 0-2 and 2-5. Row links get
        // label 0 and column links label 1.
        for (int y = 0; y < this.yCoords.length; y++) {
            last = null;
            for (x = 0; x < this.xCoords.length; x++) {
                if (this.nodeGrid[x][y] != null) {
                    if (last != null) {
                        newEdge = this.layoutGraph.A(last, this.nodeGrid[x][y]);
                        this.edgeWeights.A(newEdge, true);
                        this.context.addEdge(newEdge);
                        edgeTypes.A(newEdge, 0);
                        // Row links are fixed except on row 0 and on row layerAssignment.A().
                        // Column links below follow the same rule at column 0 and column
                        // layerAssignment.E().
                        this.fixedEdges.A(newEdge, y != 0 && y != layerAssignment.A());
                        if (this.firstEdge == null && y == 0) {
                            this.firstEdge = newEdge;
                        }
                    }

                    last = this.nodeGrid[x][y];
                }
            }
        }

        // Column pass, mirroring the row pass with x and y swapped. It does not set firstEdge.
        for (x = 0; x < this.xCoords.length; x++) {
            last = null;
            for (int y = 0; y < this.yCoords.length; y++) {
                if (this.nodeGrid[x][y] != null) {
                    if (last != null) {
                        n1 = last;
                        newEdge = this.layoutGraph.A(n1, this.nodeGrid[x][y]);
                        this.edgeWeights.A(newEdge, true);
                        this.context.addEdge(newEdge);
                        edgeTypes.A(newEdge, 1);
                        this.fixedEdges.A(newEdge, x != 0 && x != layerAssignment.E());
                    }

                    last = this.nodeGrid[x][y];
                }
            }
        }

        // Links the start node to the grid node at its region's (H, E) point with label 1, tying
        // it into the grid.
        if (specialNode != null) {
            lr = this.layerAssignment.A(specialNode);
            graph.base.Node n = this.nodeGrid[lr.H()][lr.E()];
            newEdge = this.layoutGraph.A(n, specialNode);
            this.context.addEdge(newEdge);
            edgeTypes.A(newEdge, 1);
        }

    }


    /**
     * Copies this object's settings into ahl. It must run before ahl.J so the layering sees them.
     * ahl.ì(true) and ahl.U((byte)1) are fixed settings, not taken from any field.
     */
    private void applyOptions(B.G.F.T ahl) {


        B.G.F.B.A_2 ll = (B.G.F.B.A_2) ahl.ʁ();
        if (layoutMode == 1) {
            ll.B((byte) 1);
        } else {
            ll.B((byte) 0);
        }
        
        ahl.ë(this.ordered);
        ahl.ï(this.keepOrder);
        ahl.D(this.layerAssignment);
        ahl.î(this.compact);
        ahl.ì(true);
        ahl.ð(this.flipped);
        ahl.T((byte)this.nodeLimit);
        ahl.D(this.drawer);
        ahl.U((byte)1);
        ahl.v(this.minSpacing);
        ahl.w(this.maxSpacing);
    }

    /**
     * Keeps startNode if layoutGraph.J accepts it and returns null when there is no layer
     * assignment. Otherwise it scans for a node that has label-1 edges but none arriving at it. If
     * none qualifies, it falls back to the node with Z() equal to 0 and the smallest Y().
     */
    private graph.base.Node findStartNode() {
        if (this.startNode != null && this.layoutGraph.J(this.startNode)) {
            return this.startNode;
        } else if (this.layerAssignment == null) {
            return null;
        } else {
            graph.base.Node firstNode = null;
            int minX = Integer.MAX_VALUE;
            graph.base.NodeCursor nc = this.layoutGraph.v();

            while(true) {
                while(nc.C()) {
                    graph.base.Node n = nc.I();
                    boolean hasCF = false;
                    boolean hasIncoming = false;
                    graph.base.EdgeCursor ec = n.U();

                    while(ec.C()) {
                        graph.base.Edge e = ec.K();
                        if (this.edgeTypes.A(e) == 1) {
                            hasCF = true;
                            if (e.E() == n) {
                                hasIncoming = true;
                                // One arriving label-1 edge is enough to reject the node, so the
                                // scan of its edges stops here.
                                break;
                            }
                        }

                        ec.B();
                    }

                    // prefer the leftmost node without incoming edges of type 1
                    if (hasCF && !hasIncoming) {
                        app.layering.LayerRegion lr = this.layerAssignment.A(n);
                        int diff = lr.H() - minX;
                        // The first candidate always wins because minX starts at
                        // Integer.MAX_VALUE. Later candidates win with a smaller H(); on a tie the
                        // smaller Y() wins. For example, with candidates at H 3 and H 1, the one
                        // at H 1 is chosen.
                        if (diff < 0 || diff == 0 && firstNode.Y() > n.Y()) {
                            firstNode = n;
                            minX = lr.H();
                        }
                    }

                    nc.B();
                }

                // Fallback when no node qualified by its label-1 edges.
                if (firstNode == null) {
                    for(nc = this.layoutGraph.v(); nc.C(); nc.B()) {
                        graph.base.Node n = nc.I();
                        if (n.Z() == 0 && (firstNode == null || n.Y() < firstNode.Y())) {
                            firstNode = nc.I();
                        }
                    }
                }

                return firstNode;
            }
        }
    }




    @Override
    public  void run() {
        // Start time for elapsedTime, which covers the whole of run.
        long t1 = System.currentTimeMillis();

        this.layoutGraph = (Graph) context.getGraph();

        // Three work maps are taken from the graph here. Each is handed back to layoutGraph.A
        // before run returns.
        this.fixedEdges = this.layoutGraph.Ç();
        this.edgeLengths = this.layoutGraph.Ç();
        graph.base.EdgeMap pathCosts = this.layoutGraph.Ç();

        graph.base.ArcCosts nodeTypes = this.layoutGraph.G("UML.NODE.TYPE");
        graph.base.EdgeCursor ec = this.layoutGraph.m();
        graph.base.Edge e;
        // Path costs depend on the node types at the ends. An edge from a decision node to a
        // decision node costs 10. An edge leaving a decision node for any other node costs 1.
        // Every other edge, such as task to decision, costs 100.
        while (ec.C()) {
            e = ec.K();
            if (nodeTypes.D(e.G()) == NodeType.DECISION_NODE &&
                    nodeTypes.D(e.E() ) == NodeType.DECISION_NODE) {
                pathCosts.A(e, 10.0D);
            } else {
                if (nodeTypes.D(e.G()) == NodeType.DECISION_NODE) {
                    pathCosts.A(e, 1.0);
                }else{
                    pathCosts.A(e, 100.0D);
                }
            }
            ec.B();
        }


        // Edge types are refreshed from the context before any label is read below.
        this.edgeTypes.A(this.context);

        this.statistics.reset();
        // Label-0 edges are passed to pa now, before relabelling. pa.J() is called after
        // reversable edges have been relabelled.
        B.D.U pa = new B.D.U(this.layoutGraph);
        for (ec = this.layoutGraph.m(); ec.C(); ec.B()) {
            e = ec.K();
            if (this.edgeTypes.A(e) == 0) {
                pa.B(e);
            }
        }

        // One flag per edge, sized by layoutGraph.r(). B.F.Q.A fills it using pathCosts, and each
        // flagged edge is then given label 0.
        graph.base.EdgeMap reversable = B.D.Z.A(new boolean[this.layoutGraph.r()]);
        B.F.Q.A(this.layoutGraph, reversable, pathCosts);
        for (ec = this.layoutGraph.m(); ec.C(); ec.B()) {
            e = ec.K();
            if (reversable.B(e)) {
                this.edgeTypes.A(e, 0);
            }
        }

        pa.J();
        BaseEditor.prepare(this.layoutGraph, this.edgeTypes, this.keepOrder);

        // Edges still labelled 0 after BaseEditor.prepare are the ones directed by layering and
        // turning below.
        graph.base.EdgeSet edgesOfInterest = new graph.base.EdgeSet();
        for (ec = this.layoutGraph.m(); ec.C(); ec.B()) {
            e = ec.K();
            if (this.edgeTypes.A(e) == 0) {
                edgesOfInterest.add(e);
            }
        }

        this.statistics.nodeCount = this.layoutGraph.n();
        this.statistics.edgeCount = this.layoutGraph.r();
        // Edges outside edgesOfInterest; for example, 12 edges with 4 of label 0 give 8.
        this.statistics.unreversedEdgeCount = this.layoutGraph.r() - edgesOfInterest.size();

        // Edges of interest cost 2 and all others 1 for ShortestPaths.computeTree. The map is
        // handed back right after.
        graph.base.EdgeMap edgeCosts = this.layoutGraph.Ç();
        for (ec = this.layoutGraph.m(); ec.C(); ec.B()) {
            e = ec.K();
            if (edgesOfInterest.contains(e)) {
                edgeCosts.A(e, 2.0D);
            } else {
                edgeCosts.A(e, 1.0D);
            }
        }

        graph.centrality.ShortestPaths.computeTree(this.layoutGraph, edgeCosts);
        this.layoutGraph.A(edgeCosts);


        if (this.reversed) {
            pa = new B.D.U(this.layoutGraph);
            pa.A(edgesOfInterest);
        }

        // Only a drawer of type B.G.F.B.C receives the edge types and keepOrder. With a layer
        // assignment it also receives the start node and the assignment.
        if (this.drawer instanceof B.G.F.B.C) {
            B.G.F.B.C agtl = (B.G.F.B.C) this.drawer;
            agtl.A(this.edgeTypes);
            agtl.G(this.keepOrder);
            if (this.layerAssignment != null) {
                this.startNode = this.findStartNode();
                agtl.G(this.startNode);
                agtl.A(this.layerAssignment);
            }
        }

        B.G.F.T ahl = new B.G.F.T();
        this.applyOptions(ahl);

        graph.util.Stopwatch stopWatch = new graph.util.Stopwatch();
        // The stopwatch starts at construction, so layeringTime covers only ahl.J. The layering
        // turns edges and turns them back; the rotations of the map are kept across it.
        GraphMap.State rotations = this.context.getState();
        ahl.J(this.layoutGraph);
        this.context.setState(rotations);
        statistics.layeringTime = stopWatch.B();

        // Grid building needs the layer assignment. Without one, xCoords, yCoords and nodeGrid
        // keep whatever an earlier run left.
        this.createdNodes = new graph.base.NodeList();
        if (this.layerAssignment != null) {
            this.xCoords = ahl.ʀ();
            this.yCoords = ahl.ɲ();
            this.createEdges(this.startNode);
        }

        // Registered after the grid edges exist. It stays active through turning, routing and
        // compaction and is removed near the end of run.
        EdgeWeightListener ewl = new EdgeWeightListener(this.context, this.edgeWeights, this.fixedEdges);
        this.context.addListener(ewl);
        this.reversedEdges = new graph.base.EdgeSet();
        if (!this.reversed) {
            // turn edges that point against the computed layering
            for (ec = edgesOfInterest.Ė(); ec.C(); ec.B()) {
                e = ec.K();
                // The map's reverse darts are turned with their edges.
                if (!this.context.isReversed(e) && this.layoutGraph.O(e.G()) > this.layoutGraph.O(e.E())) {
                    this.reverseEdge(e);
                    this.reversedEdges.add(e);
                }
            }
        }

        // Fixed edges are checked first, so inner grid edges, which are both fixed and weighted,
        // get r() rather than r() * 100. With 50 edges, fixed edges get 50, other weighted edges
        // 5000 and the rest 1.
        for (ec = this.layoutGraph.m(); ec.C(); ec.B()) {
            e = ec.K();
            if (this.fixedEdges.B(e)) {
                this.edgeLengths.A(e, this.layoutGraph.r());
            } else if (this.edgeWeights.B(e)) {
                this.edgeLengths.A(e, this.layoutGraph.r() * 100);
            } else {
                this.edgeLengths.A(e, 1);
            }
        }
        EdgeLengthListener ell = new EdgeLengthListener(this.context, this.edgeLengths);
        this.context.addListener(ell);

        this.router = new graph.layout.orthogonal.KandinskyRouter();
        // The first grid edge is handed over once and cleared so a later run without a grid does
        // not reuse it.
        if (this.firstEdge != null) {
            this.router.setFirstEdge(this.firstEdge);
            this.firstEdge = null;
        }

        this.router.setContext(this.context);
        this.router.setEdgeTypes(this.edgeTypes);
        // routingTime spans from here to stopWatch.B() below, covering routing and, in reversed
        // mode, the reversal pass.
        stopWatch.C();
        this.router.route();

        if (this.reversed) {
            EdgeReversalPass erp = new EdgeReversalPass(this.context);
            erp.setEdgeLengths(this.edgeLengths);
            erp.reverseEdges(edgesOfInterest);
        }

        statistics.routingTime = stopWatch.B();

        this.statistics.nodesBeforeCompaction = this.context.getNodeCount();
        CompactionPass cp = new CompactionPass(this.context);
        // Compaction only acts when compact, flipped or a layer assignment is set, but the other
        // settings are always passed.
        cp.setEnabled((this.compact || this.flipped || this.layerAssignment != null));
        cp.setLayerAssignment(this.layerAssignment);
        cp.setEdgeLengths(this.edgeLengths);
        cp.setKeepOrder(this.keepOrder);

        stopWatch.C();
        cp.compact(this.level, edgesOfInterest);
        this.statistics.compactionTime = stopWatch.B();
        this.statistics.nodesAfterCompaction = this.context.getNodeCount();

        // assign in/out edges to nodes that have none yet
        for (graph.base.NodeCursor nc = this.layoutGraph.v(); nc.C(); nc.B()) {
            graph.base.Node n = nc.I();
            if (this.context.containsNode(n)) {
                graph.base.Edge ie = this.edgeTypes.A(n);
                graph.base.Edge oe = this.edgeTypes.C(n);
                // Only nodes for which both edgeTypes.A(n) and edgeTypes.C(n) return null are
                // changed. Each non-zero-label edge is passed to B(n, e) if the context reports it
                // reversed, else to A(n, e).
                if (ie == null && oe == null) {
                    for (ec = n.S(); ec.C(); ec.B()) {
                        e = ec.K();
                        if (this.edgeTypes.A(e) != 0) {
                            if (this.context.isReversed(e)) {
                                this.edgeTypes.B(n, e);
                            } else {
                                this.edgeTypes.A(n, e);
                            }
                        }
                    }
                }
            }
        }

        // Listeners are removed before the maps they read are handed back and the context is
        // committed.
        this.context.removeListener(ewl);
        this.context.removeListener(ell);

        this.layoutGraph.A(pathCosts);
        this.layoutGraph.A(this.edgeLengths);
        this.layoutGraph.A(this.fixedEdges);
        this.context.commit();

        this.statistics.elapsedTime = System.currentTimeMillis() - t1;

    }

    /**
     * Saves the edge's bend list, applies bends.D() to it, turns the edge in the context and
     * writes the list back, so the bends stay with the turned edge.
     */
    private void reverseEdge(graph.base.Edge e) {
        graph.base.ItemList bends = this.layoutGraph.L(e);
        bends.D();
        this.context.turnEdge(e);
        this.layoutGraph.B(e, bends);
    }

    @Override
    public void cleanup() {
        // The context is restored and cleared first, and then each edge that run turned is passed
        // through reverseEdge again to turn it back.
        this.context.restore();
        this.context.clear();
        graph.base.EdgeCursor ec = this.reversedEdges.Ė();
        for (; ec.C(); ec.B()) {
            graph.base.Edge e = ec.K();
            this.reverseEdge(e);
        }
    }
}
