package app.layout.orthogonal;

import B.G.K_2;

import java.awt.Point;
import java.util.Iterator;

import layout.backend.bpmn.NodeType;


/**
 * Lays out the graph in stages: layering, an optional grid of helper nodes, routing and
 * compaction. Edges turned during run are turned back by cleanup.
 */
public class OrthogonalLayouter implements LayoutAlgorithm {
    private final B.J.N defaultNodeSize = new B.J.N(20.0, 20.0);

    private GraphMap context;
    private K_2 layoutGraph;
    private A.A.A.B.A.G edgeTypes;

    private B.A.A_2 reversedEdges;

    private B.G.F.I drawer;

    private B.A.J firstEdge = null;

    private int level;
    private boolean keepOrder = true;

    private OrthogonalRouter router;

    private B.A.L edgeWeights;
    private B.A.L fixedEdges;

    private B.A.L edgeLengths;

    private B.A.V createdNodes;

    private boolean compact;
    private boolean flipped;

    private int nodeLimit;

    private LayoutStatistics statistics = new LayoutStatistics();


    private double[] xCoords;
    private double[] yCoords;
    private B.A.W[][] nodeGrid;
    private B.J.R[][] pointGrid;

    private byte layoutMode;

    private boolean ordered = true;

    private boolean reversed = false;
    private int minSpacing = 5;
    private int maxSpacing = 5;

    private B.A.W startNode = null;

    public void setStartNode(B.A.W node) {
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


    private B.G.F.B.M layerAssignment;

    @Override
    public void setContext(GraphMap context) {
        this.context = context;
    }


    public void setEdgeTypes(A.A.A.B.A.G edgeTypes) {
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
     * Returns null until run has built a grid. Otherwise the grid is rebuilt on each call, indexed
     * [x][y] like nodeGrid. Cells without a helper node pass null to P.
     */
    public B.J.R[][] getPointGrid() {
        if (nodeGrid == null)
            return (B.J.R[][]) null;
        else {
            pointGrid = new B.J.R[this.xCoords.length][yCoords.length];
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


    public B.A.A_2 getReversedEdges() {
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

    public void setEdgeWeights(B.A.L edgeWeights) {
        this.edgeWeights = edgeWeights;
    }

    public B.A.V getCreatedNodes() {
        return createdNodes;
    }


    public void setLayerAssignment(B.G.F.B.M layerAssignment) {
        this.layerAssignment = layerAssignment;
    }

    public void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }

    // Builds a grid of helper nodes at the region corners and links neighbours row- and column-wise.
    private void createEdges(B.A.W specialNode) {

        // The grid matches the coordinate arrays from layering. A corner shared by several regions
        // gets a single helper node because of the null check below.
        this.nodeGrid = new B.A.W[this.xCoords.length][yCoords.length];
        Iterator it = layerAssignment.B();

        int i;
        B.G.F.B.H lr;
        Point[] points;
        while (it.hasNext()) {
            lr = (B.G.F.B.H) it.next();
            points = lr.F();

            for (i = 0; i < 4; ++i) {
                Point p = points[i];
                if (this.nodeGrid[p.x][p.y] == null) {
                    B.A.W n = this.layoutGraph.o();
                    this.nodeGrid[p.x][p.y] = n;
                    this.context.addNode(n);
                    this.createdNodes.add(n);
                    this.layoutGraph.A(n, this.defaultNodeSize);
                    this.layoutGraph.B(n, this.xCoords[p.x], this.yCoords[p.y]);
                }
            }
        }

        B.A.W last, n1;
        B.A.J newEdge;
        int x;
        // Row pass: consecutive occupied cells in a row are joined by type-0 edges. Edges on row 0
        // and on row layerAssignment.A() are left unfixed. firstEdge keeps the first row-0 edge,
        // and only while it is still null.
        for (int y = 0; y < this.yCoords.length; y++) {
            last = null;
            for (x = 0; x < this.xCoords.length; x++) {
                if (this.nodeGrid[x][y] != null) {
                    if (last != null) {
                        newEdge = this.layoutGraph.A(last, this.nodeGrid[x][y]);
                        this.edgeWeights.A(newEdge, true);
                        this.context.addEdge(newEdge);
                        edgeTypes.A(newEdge, 0);
                        this.fixedEdges.A(newEdge, y != 0 && y != layerAssignment.A());
                        if (this.firstEdge == null && y == 0) {
                            this.firstEdge = newEdge;
                        }
                    }

                    last = this.nodeGrid[x][y];
                }
            }
        }

        // Column pass: same as the row pass, but with type-1 edges. Columns 0 and
        // layerAssignment.E() are unfixed.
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

        // The special node is joined to the grid node at its region's (H, E) index. Unlike grid
        // edges, this edge gets no weight and no fixed flag.
        if (specialNode != null) {
            lr = this.layerAssignment.A(specialNode);
            B.A.W n = this.nodeGrid[lr.H()][lr.E()];
            newEdge = this.layoutGraph.A(n, specialNode);
            this.context.addEdge(newEdge);
            edgeTypes.A(newEdge, 1);
        }

    }


    private void applyOptions(B.G.F.T ahl) {


        B.G.F.B.A_2 ll = (B.G.F.B.A_2) ahl.ʁ();
        // Only mode 1 is passed on as 1. Every other value becomes 0.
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
        // The cast wraps values above 127, e.g. a limit of 200 is passed as -56.
        ahl.T((byte)this.nodeLimit);
        ahl.D(this.drawer);
        ahl.U((byte)1);
        ahl.v(this.minSpacing);
        ahl.w(this.maxSpacing);
    }

    /**
     * Returns the explicit start node if the graph still contains it, and null without a layer
     * assignment. Otherwise it picks the node with type-1 edges but no incoming type-1 edge and
     * the smallest H(). Ties go to the smaller Y().
     */
    private B.A.W findStartNode() {
        if (this.startNode != null && this.layoutGraph.J(this.startNode)) {
            return this.startNode;
        } else if (this.layerAssignment == null) {
            return null;
        } else {
            B.A.W firstNode = null;
            int minX = Integer.MAX_VALUE;
            B.A.F nc = this.layoutGraph.v();

            // Runs once: the body always returns.
            while(true) {
                while(nc.C()) {
                    B.A.W n = nc.I();
                    boolean hasCF = false;
                    boolean hasIncoming = false;
                    B.A.Y ec = n.U();

                    while(ec.C()) {
                        B.A.J e = ec.K();
                        if (this.edgeTypes.A(e) == 1) {
                            hasCF = true;
                            if (e.E() == n) {
                                hasIncoming = true;
                                break;
                            }
                        }

                        ec.B();
                    }

                    // prefer the leftmost node without incoming edges of type 1
                    if (hasCF && !hasIncoming) {
                        B.G.F.B.H lr = this.layerAssignment.A(n);
                        int diff = lr.H() - minX;
                        if (diff < 0 || diff == 0 && firstNode.Y() > n.Y()) {
                            firstNode = n;
                            minX = lr.H();
                        }
                    }

                    nc.B();
                }

                // Fallback when no candidate exists: the node with Z() == 0 and the smallest Y().
                // This can still be null.
                if (firstNode == null) {
                    for(nc = this.layoutGraph.v(); nc.C(); nc.B()) {
                        B.A.W n = nc.I();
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
        long t1 = System.currentTimeMillis();

        this.layoutGraph = (K_2) context.getGraph();

        this.fixedEdges = this.layoutGraph.Ç();
        this.edgeLengths = this.layoutGraph.Ç();
        B.A.L pathCosts = this.layoutGraph.Ç();

        B.A.M nodeTypes = this.layoutGraph.G("UML.NODE.TYPE");
        B.A.Y ec = this.layoutGraph.m();
        B.A.J e;
        while (ec.C()) {
            e = ec.K();
            // The two-decision case is tested first, so such an edge costs 10 rather than 1. Edges
            // leaving only a decision node cost 1, and all others cost 100.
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


        // Types must be filled in here before any type is read below.
        this.edgeTypes.A(this.context);

        this.statistics.reset();
        B.D.U pa = new B.D.U(this.layoutGraph);
        // Only edges that are type 0 now are registered with pa. Edges set to type 0 by the
        // reversable pass are not included.
        for (ec = this.layoutGraph.m(); ec.C(); ec.B()) {
            e = ec.K();
            if (this.edgeTypes.A(e) == 0) {
                pa.B(e);
            }
        }

        // One flag per edge, sized by the current edge count.
        B.A.L reversable = B.D.Z.A(new boolean[this.layoutGraph.r()]);
        B.F.Q.A(this.layoutGraph, reversable, pathCosts);
        for (ec = this.layoutGraph.m(); ec.C(); ec.B()) {
            e = ec.K();
            if (reversable.B(e)) {
                this.edgeTypes.A(e, 0);
            }
        }

        pa.J();
        BaseEditor.prepare(this.layoutGraph, this.edgeTypes, this.keepOrder);

        // Collected after prepare, so this reflects the final type-0 set. The unreversed count is
        // the total minus this set.
        B.A.A_2 edgesOfInterest = new B.A.A_2();
        for (ec = this.layoutGraph.m(); ec.C(); ec.B()) {
            e = ec.K();
            if (this.edgeTypes.A(e) == 0) {
                edgesOfInterest.add(e);
            }
        }

        this.statistics.nodeCount = this.layoutGraph.n();
        this.statistics.edgeCount = this.layoutGraph.r();
        this.statistics.unreversedEdgeCount = this.layoutGraph.r() - edgesOfInterest.size();

        // Edges of interest cost 2 and the rest cost 1. The map is released right after B.F.G.A.
        B.A.L edgeCosts = this.layoutGraph.Ç();
        for (ec = this.layoutGraph.m(); ec.C(); ec.B()) {
            e = ec.K();
            if (edgesOfInterest.contains(e)) {
                edgeCosts.A(e, 2.0D);
            } else {
                edgeCosts.A(e, 1.0D);
            }
        }

        B.F.G.A(this.layoutGraph, edgeCosts);
        this.layoutGraph.A(edgeCosts);


        if (this.reversed) {
            pa = new B.D.U(this.layoutGraph);
            pa.A(edgesOfInterest);
        }

        // Drawer settings apply only to this drawer type. The start node is resolved here so the
        // same node is later linked into the grid by createEdges.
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

        B.D.R stopWatch = new B.D.R();
        // The stopwatch starts at construction, so layeringTime covers only ahl.J.
        ahl.J(this.layoutGraph);
        statistics.layeringTime = stopWatch.B();

        this.createdNodes = new B.A.V();
        // Coordinates are read only after ahl.J has run. Without a layer assignment, no grid or
        // helper nodes are built.
        if (this.layerAssignment != null) {
            this.xCoords = ahl.ʀ();
            this.yCoords = ahl.ɲ();
            this.createEdges(this.startNode);
        }

        // Both listeners stay attached through reversal, routing and compaction. They are removed
        // only after in/out edges are assigned.
        EdgeWeightListener ewl = new EdgeWeightListener(this.context, this.edgeWeights, this.fixedEdges);
        this.context.addListener(ewl);
        this.reversedEdges = new B.A.A_2();
        // When reversed is set, edges are not turned here. EdgeReversalPass handles them after
        // routing instead.
        if (!this.reversed) {
            // turn edges that point against the computed layering
            for (ec = edgesOfInterest.Ė(); ec.C(); ec.B()) {
                e = ec.K();
                if (this.layoutGraph.O(e.G()) > this.layoutGraph.O(e.E())) {
                    this.reverseEdge(e);
                    this.reversedEdges.add(e);
                }
            }
        }

        // Fixed is checked before weight. With 50 edges, fixed edges get 50, weighted edges get
        // 5000 and all others get 1.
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

        this.router = new OrthogonalRouter();
        // Cleared so a later run does not reuse an edge from this run. createEdges only sets it
        // while it is null.
        if (this.firstEdge != null) {
            this.router.setFirstEdge(this.firstEdge);
            this.firstEdge = null;
        }

        this.router.setContext(this.context);
        this.router.setEdgeTypes(this.edgeTypes);
        // Restarts timing, so routingTime also covers the reversal pass when reversed is set.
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
        // Compaction runs if compact or flipped is set, or if a layer assignment exists.
        cp.setEnabled((this.compact || this.flipped || this.layerAssignment != null));
        cp.setLayerAssignment(this.layerAssignment);
        cp.setEdgeLengths(this.edgeLengths);
        cp.setKeepOrder(this.keepOrder);

        stopWatch.C();
        cp.compact(this.level, edgesOfInterest);
        this.statistics.compactionTime = stopWatch.B();
        this.statistics.nodesAfterCompaction = this.context.getNodeCount();

        // assign in/out edges to nodes that have none yet
        for (B.A.F nc = this.layoutGraph.v(); nc.C(); nc.B()) {
            B.A.W n = nc.I();
            if (this.context.containsNode(n)) {
                B.A.J ie = this.edgeTypes.A(n);
                B.A.J oe = this.edgeTypes.C(n);
                if (ie == null && oe == null) {
                    // Every non-type-0 edge is assigned. Edges the context reports as reversed go
                    // to B, all others to A.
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

        this.context.removeListener(ewl);
        this.context.removeListener(ell);

        // Maps created in run are released. edgeWeights comes from a setter and is not released
        // here.
        this.layoutGraph.A(pathCosts);
        this.layoutGraph.A(this.edgeLengths);
        this.layoutGraph.A(this.fixedEdges);
        this.context.commit();

        this.statistics.elapsedTime = System.currentTimeMillis() - t1;

    }

    /**
     * The bend list is taken before the edge is turned and set back afterwards, so the edge keeps
     * its bends.
     */
    private void reverseEdge(B.A.J e) {
        B.A.a bends = this.layoutGraph.L(e);
        bends.D();
        this.layoutGraph.D(e);
        this.layoutGraph.B(e, bends);
    }

    /**
     * The context is restored and cleared first. Then every edge that run turned is turned again,
     * which relies on run having filled reversedEdges.
     */
    @Override
    public void cleanup() {
        this.context.restore();
        this.context.clear();
        B.A.Y ec = this.reversedEdges.Ė();
        for (; ec.C(); ec.B()) {
            B.A.J e = ec.K();
            this.reverseEdge(e);
        }
    }
}
