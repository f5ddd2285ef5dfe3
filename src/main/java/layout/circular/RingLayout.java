package layout.circular;

import graph.base.Edge;
import graph.base.Embedding;
import graph.base.ListCell;
import graph.base.NodeList;
import graph.base.Node;
import graph.base.EdgeCursor;
import B.D.U;
import B.F.O;
import B.F.g;
import graph.centrality.Layouter;
import B.G.A.A.BA;
import B.G.A.A.b;
import B.G.A.A.j;
import B.G.A.A.o;
import B.G.A.A.p;
import B.G.A.A.q;
import B.G.A.A.u;
import B.G.A.A.w;
import layout.edge.Graph;
import B.G.y;
import layout.geom.Point;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * <p>
 * Intended for graphs with a distinguished core and a ring-like substructure
 * connected to it. 
 * </p>
 * 
 * <p>  
 * First, a subset of <it>core nodes</it> is determined, then a <it>ring layout</it>
 * is computed for this core, then the remaining nodes are placed with a
 * spring embedder.
 * </p>
 */
class RingLayout extends CircleLayout {
    // nodes already used for radial placement
    private NodeList selected = new NodeList();

    /**
     * The refine flag determines whether a spring layout refinement is
     * applied.
     */
    private boolean refine = true;

    /**
     * The fastMode flag determines whether a sophisticated algorithm is used to
     * determine the nodes of the original core structure before refinement.
     */
    private boolean fastMode = false;

    // the radius to which a spread layout is scaled down before relaxing
    private double minRadius2;

    // the spring force whose length is adapted during the layout
    private u springForce;

    // a boolean node map that marks nodes already placed
    private Embedding placed;

    // per-node values recorded by the weighted spring
    private Embedding weights;

    // the nodes that are always placed on the ring
    private NodeList fixedNodes;

    // the order of the nodes for the arrangement on the ring
    private NodeList orderedNodes;

    private int nodeCount;

    boolean getRefine() {
        // Without refinement, step 2 of layoutSpread is skipped and the layout keeps the radius
        // from step 1.
        return refine;
    }

    void setRefine(boolean refine) {
        this.refine = refine;
    }

    public boolean getFastMode() {
        return fastMode;
    }

    public void setFastMode(boolean fastMode) {
        this.fastMode = fastMode;
    }

    public NodeList getSelected() {
        return selected;
    }

    /**
     * Sets the nodes that are always placed on the ring.
     */
    public void setFixedNodes(NodeList nodes) {
        fixedNodes = nodes;
    }

    public void setIterationLimit(w layouter, long limit) {
        // Throws ClassCastException unless layouter.Ŋ() returns a B.G.A.A.G.
        B.G.A.A.G embedder = (B.G.A.A.G) layouter.Ŋ();
        embedder.B(limit);
    }

    /**
     * Uses a ring layout for larger graphs, otherwise the plain circle layout.
     */
    @Override
    double layoutSpread(graph.base.NodeCursor nodes, double minRadius) {
        // radius of a circle whose circumference is the total size
        minRadius2 = Math.max(totalSize / (2 * Math.PI), minRadius);

        // A null set counts as empty, so fixedNodes.size() below cannot fail.
        if (fixedNodes == null) {
            fixedNodes = new NodeList();
        }

        // Determine the minimum number of ring nodes for the number of nodes
        // that we have.
        int res = (int) (4 * (Math.sqrt(graph.Â()) - 1) + 1);

        // The estimate is 4 * (sqrt(n) - 1) + 1 for n = graph.Â(); for 25 this gives 4 * 4 + 1 =
        // 17. More fixed nodes than that raise the minimum so every fixed node fits on the ring.
        res = Math.max(fixedNodes.size(), res);

        nodeCount = graph.Â();
        nodes.rewind(); // computeSizes has run through the cursor
        orderedNodes = new NodeList(nodes);

        // if there are too few, do not do ring layout
        if (graph.Â() <= 8 || graph.Â() <= (res - 1)) {
            // The fallback is taken for at most 8 nodes or fewer than res nodes. The start angle
            // is PI / n, e.g. PI / 8 for 8 nodes.
            setStartAngle(Math.PI / graph.Â());
            return super.layoutSpread(orderedNodes.N(), minRadius);
        }

        // otherwise: compute a ring layout
        placed = graph.¢();

        w passe1 = new w(false);
        b ager1 = new b();
        passe1.A(ager1);
        passe1.t(true);

        // At least 500 iterations. For example, 16 nodes outside selected give 1000 * 16^0.75 =
        // 8000.
        long iterations = Math.max((long) (1000 * Math.pow(graph.Â() - selected.size(), 0.75)),
                500L);

        B.G.A.A.G layouter1 = new B.G.A.A.G();
        layouter1.B(iterations);
        layouter1.F(0.05);
        layouter1.E(0.03);
        passe1.A(layouter1);

        passe1.H(new NodeSizer());
        passe1.H(new UnitWeight());

        double resultingRadius;

        // 1. step: approximate the ring of the graph
        if (fastMode) {
            // Perform HB.
            resultingRadius = layoutFastMode(passe1, ager1);
        } else {
            // Perform simple approximation and then refine with SP.
            resultingRadius = layoutSpring(passe1, minRadius, res, ager1);
        }

        // 2. step: refine with spring embedder
        if (refine) {
            // Relaxing replaces the radius from step 1 with the radius of the final ring.
            resultingRadius = layoutRelax(passe1, resultingRadius, ager1, nodeGap);
        }

        // release the node map of the placed nodes
        graph.A(placed);

        return resultingRadius;
    }

    /**
     * The graph is laid out anew only when orderByAngle is false. In every case the nodes are then
     * centered on the origin and handed to a RingPlacer, which sets selected. Returns the placer's
     * radius.
     */
    private double layoutFastMode(w passe1, b ager1) {
        if (!orderByAngle) {
            // reset the selected set
            selected = new NodeList();

            graph.base.EdgeSet set = new graph.base.EdgeSet();
            // The edges from B.F.E.F are gathered only when O.A(graph) is false; otherwise the set
            // stays empty and the removal below does nothing.
            if (!O.A(graph)) {
                set = B.F.E.F(graph);
            }

            B.G.A.G hb = new B.G.A.G(); // HB setup
            hb.d(0.3);
            hb.¥(true);
            hb.¤(true);
            hb.c(0.5);
            hb.b(nodeGap);
            hb.a(nodeGap);
            hb.Ĝ();
            hb.B(graph);

            // remove the edges obtained above again
            if (set.size() > 0) {
                EdgeCursor ec = set.Ė();
                for (; ec.C(); ) {
                    Edge e = ec.K();
                    graph.H(e);
                    ec.B();
                }
            }

            if (!spread) {
                double maxRadius = maxRadius();
                B.G.G.B_2 rl = new B.G.G.B_2();
                // The factor is radius over the distance of the farthest node from the origin,
                // e.g. 0.5 for radius 100 and a farthest node at 200.
                rl.Ç(radius / maxRadius);
                rl.J(graph);
            }
        }

        // now choose or augment the nodes to be used for the refined layout
        RingPlacer placer = new RingPlacer();
        placer.setTaken(placed);
        placer.setAutoRadius(spread);

        Rectangle2D bounds = y.A(graph, graph.v());
        Point hbMidPoint = new Point(bounds.getCenterX(), bounds.getCenterY());
        double oldX = hbMidPoint.A(), oldY = hbMidPoint.B();

        // move nodes so that the center of their bounds is at the origin
        graph.base.NodeCursor curs = graph.v();
        // Shifting is required because maxRadius and every later atan2 angle are measured from the
        // origin.
        while (curs.C()) {
            Node n = curs.I();
            graph.C(n, -oldX, -oldY);
            curs.B();
        }

        if (!orderByAngle) {
            // The gap is added to the placer radius. With orderByAngle it is half the bounds
            // diagonal, e.g. 500 for 600 x 800 bounds.
            placer.setGap(maxNodeSize);
            placer.setUnordered(false);
        } else {
            double y = bounds.getHeight() / 2;
            double x = bounds.getWidth() / 2;

            placer.setGap(Math.sqrt(x * x + y * y));
            placer.setUnordered(false);
        }

        // In spread mode the placer keeps autoRadius and uses the largest node distance from its
        // center instead.
        if (!spread)
            placer.setFixedRadius(radius);

        // only radial placement for the rest
        placer.B(graph);

        // selected is replaced by the placer's nodes, which are in angular order because unordered
        // is false.
        selected = placer.getPlacedNodes();
        return placer.getRadius();
    }

    /**
     * Relaxes the layout with spring forces, then puts the outermost nodes on an exact circle.
     * Returns the radius of that circle.
     */
    private double layoutRelax(w passe1, double resultingRadius, b ager1,
            double dist) {
        // Shrinking from, say, 300 to a minRadius2 of 150 uses the factor 0.5. Layouts already
        // inside minRadius2 are not enlarged.
        if (spread && resultingRadius > minRadius2) {
            // scale the layout down to the minimum radius first
            double relf = (minRadius2 / resultingRadius);
            B.G.G.B_2 rl = new B.G.G.B_2();
            rl.Ç(relf);
            rl.Ă(false);
            rl.J(graph);
            resultingRadius = minRadius2;
        }

        // now refine with the spring embedder
        ager1.E(3.0);

        passe1.R(dist);
        passe1.Q(dist);

        // the spring embedder over all nodes
        j cforces = new j(new p(),
                j.Ó,
                0.0,
                Math.max(dist, maxNodeSize));
        p cl = (p) cforces.p();
        cl.Z(dist);
        cforces.X(0.25);
        cforces.A(j.Ð);
        passe1.B(cforces);

        springForce = new u();

        // The spring length is the radius minus half the gap or half the largest node size,
        // whichever is larger. For example, radius 100, dist 20 and maxNodeSize 30 give minorR 15
        // and a length of 85.
        double minorR = Math.max(dist / 2, maxNodeSize / 2);
        springForce.___2(resultingRadius - minorR);
        springForce.a(minorR);

        j csforces = new j(springForce,
                j.Û,
                0.0,
                1.0);

        passe1.B(csforces);
        csforces.X(1.0);

        long maxIterations;
        // upper limit of layouter iterations
        if (spread && !fastMode) {
            maxIterations = passe1.ō().H();
        } else {
            maxIterations = (long) (1000 * Math.pow(graph.Â() - selected.size(),
                    0.75));
        }

        // At least 200 iterations. In the second case, 81 nodes outside selected give 1000 *
        // 81^0.75 = 27000.
        setIterationLimit(passe1, Math.max(200L, maxIterations));

        passe1.J(graph);

        double resultRadius2 = resultingRadius;

        // select the outer nodes again and sort them by their polar angle
        resultingRadius = maxRadius();
        // The farthest node always meets dist >= radius - nodesize, so selected is never empty for
        // a graph with nodes, and selected.M() below has a node to return.
        selectAndSortByAngle(resultingRadius, maxNodeSize / 2.0);

        // use the first node to determine radialAngle
        Node first = selected.M();

        // now compute the polar angle of the first node
        double radialAngle = Math.atan2(graph.O(first), graph
                .S(first));

        // Starting the circle at the current angle of the first sorted node keeps the ring close
        // to the relaxed positions.
        if (spread) {
            setStartAngle(radialAngle);
            resultingRadius = super.layoutSpread(selected.N(),
                    resultingRadius);
        } else {
            setStartAngle(radialAngle);
            super.layoutCircle(selected.N(), 0.0);
        }

        // For example, a ring that grows from 100 to 125 gives resfac 0.8. Only unplaced nodes are
        // pulled in; the ring nodes keep their new positions.
        double resfac = resultRadius2 / resultingRadius;
        if (resfac < 1.0) // scale down iff radius increased.
            scaleNodes(resfac);

        return resultingRadius;
    }

    /**
     * Builds a first ring, runs the spring embedder with an adaptive ring length, and then lays
     * out the outer nodes again as a spread circle.
     */
    private double layoutSpring(w passe1, double radius, int res, b ager1) {
        weights = graph.¢();
        Layouter seq = getSequencer();

        double spf; // radius of the first arrangement

        // arrange using angles only iff angles are wanted and an angle
        // sequencer was set
        if (orderByAngle && (seq instanceof AngleSequencer)) {
            // In this branch angles are measured from the sequencer's midpoint, not from the
            // origin.
            refineSelection();
            // use the first node to determine radialAngle
            Node first = selected.M();

            Point hbMidPoint = ((AngleSequencer) seq)
                    .getCenter();
            double oldX = hbMidPoint.A(), oldY = hbMidPoint.B();

            // now compute the polar angle of the first node
            double radialAngle = Math.atan2(graph.O(first) - oldY,
                    graph.S(first) - oldX);
            setStartAngle(radialAngle);
            spf = super.layoutSpread(selected.N(), radius);
        } else {
            // otherwise select a sufficient number of nodes in the given
            // ordering for a first ring
            selectNodes(res, graph.Â());
            // The start angle is PI divided by the node count of selected, e.g. PI / 12 for 12
            // ring nodes.
            setStartAngle(Math.PI / selected.N().F());
            spf = super.layoutSpread(selected.N(), radius);
        }

        // All unplaced nodes start at the origin, inside the ring.
        resetUnselected();

        springForce = new WeightedSpring();
        springForce.___2(spf);
        // For spf 100 the spring gets length 100 and a second value of 20.
        springForce.a(0.2 * spf);

        j csforces = new j(springForce, j.Û,
                0.0, 1.0);

        csforces.X(1.0);
        csforces.A(j.Í);
        passe1.B(csforces);

        LengthConstraint lcost = new LengthConstraint();
        passe1.D(lcost);

        // The constraint starts from the first ring radius and adapts the spring length at a rate
        // of 20% of it.
        lcost.setLength(spf);
        lcost.setRate(0.2 * spf);
        passe1.Q(nodeGap);
        passe1.R(nodeGap);

        ager1.A(2.0);
        // weights is filled by WeightedSpring and read by LengthConstraint during this run, so it
        // is released only afterwards.
        passe1.J(graph);
        passe1.F(lcost);
        passe1.A(csforces);

        // release the weight map
        graph.A(weights);

        // Nodes within max(maxNodeSize / 2, nodeGap) of the largest radius join the ring.
        double resultingRadius = maxRadius();
        selectAndSortByAngle(resultingRadius, Math.max(maxNodeSize / 2,
                nodeGap));

        fillGaps();

        // use the first node to determine radialAngle
        Node first = selected.M();
        // now compute the polar angle of the first node
        double radialAngle = Math.atan2(graph.O(first), graph
                .S(first));

        // layout with that angle
        setStartAngle(radialAngle);
        return super.layoutSpread(selected.N(), resultingRadius);
    }

    /**
     * Marks at least minCount nodes of orderedNodes as placed, preferring nodes whose neighbors
     * are close to them in that order. maxCount must not exceed orderedNodes.size(), or nodes[i]
     * fails.
     */
    private void selectNodes(int minCount, int maxCount) {
        // weight each node by the cyclic distances to its neighbors in the
        // given order and place the nodes with the smallest weights
        Embedding weight = graph.¢();
        int noNodes = graph.Â();

        if (fixedNodes != null) {
            for (Node node : fixedNodes.toNodeArray())
                placed.A(node, true);
        }

        Node[] nodes = orderedNodes.P();
        Embedding indexA = graph.¢();
        int idx = 0;
        for (graph.base.NodeCursor nc = orderedNodes.N(); nc.C(); nc.B()) {
            indexA.A(nc.I(), idx);
            idx++;
        }

        boolean isTree = g.I(graph);

        for (int i = 0; i < nodes.length; i++) {
            Node actualNode = nodes[i];
            // Fixed nodes get weight -1 so they sort first and count toward minCount.
            if (placed.B(actualNode)) {
                // pre-placed: place first
                weight.A(actualNode, -1);
            } else if (isTree && actualNode.Y() == 1) {
                // In a tree, nodes with Y() == 1 get weight 0, so they are always placed in the
                // loop below.
                weight.A(actualNode, 0);
            } else {
                int sum = 0;
                EdgeCursor edg = actualNode.U();
                for (; edg.C(); edg.B()) {
                    int neighb = indexA.A(edg.K()
                            .A(actualNode));
                    int dist;
                    // cyclic distance in the given order
                    if (i > neighb) {
                        // Neighbors in the order next to each other count 0. With noNodes 10, i =
                        // 8 and neighb = 1, the distance is min(7, 3) - 1 = 2, going around the
                        // end.
                        dist = Math.min(i - neighb, neighb + noNodes
                                - i) - 1;
                    } else {
                        dist = Math.min(neighb - i, noNodes + i
                                - neighb) - 1;
                    }

                    sum += dist;
                }
                weight.A(actualNode, sum);
            }
        }

        // now sort for these "gap sums" and position the first nodes as
        // placed nodes.
        Arrays.sort(nodes, B.D.T.A(weight));

        int nodec = 0;
        for (int i = 0; i < maxCount; i++) {
            Node csel = nodes[i];
            // Beyond the first minCount nodes, only nodes with a weight of 0 or less are added.
            if (nodec < minCount || weight.A(csel) <= 0) {
                placed.A(csel, true);
                nodec++;
            }
        }

        // must be inserted in the given order again to allow angle computation
        NodeList sel = new NodeList();
        for (graph.base.NodeCursor nc = orderedNodes.N(); nc.C(); nc.B()) {
            Node o = nc.I();
            if (placed.B(o))
                sel.add(o);
        }
        selected = sel;

        if (selected.size() <= maxCount)
            fillGaps();

        graph.A(weight);
        graph.A(indexA);
    }

    // insert unplaced nodes whose only two placed neighbors are adjacent on the ring
    private void fillGaps() {
        // Every node is already on the ring.
        if (selected.size() >= nodeCount)
            return;

        NodeList nodesToSelect = new NodeList();
        for (graph.base.NodeCursor nc = graph.v(); nc.C(); nc.B()) {
            Node v = nc.I();
            if (!placed.B(v))
                nodesToSelect.add(v);
        }

        boolean changed;

        // Each insertion adds a placed node, which can give another unplaced node its second
        // placed neighbor, so passes repeat until nothing changes.
        do {
            changed = false;
            for (graph.base.NodeCursor nc = nodesToSelect.N(); nc.C(); nc.B()) {
                Node v = nc.I();

                // collect the already placed nodes in v's neighborhood
                NodeList cl = new NodeList();
                for (graph.base.NodeCursor nac = v.V(); nac.C(); nac.B()) {
                    Node w = nac.I();
                    if (placed.B(w)) {
                        cl.add(w);
                    }
                }

                // A node is inserted only when exactly two of its neighbors are placed, which
                // gives a single slot between them.
                if (cl.size() == 2) {
                    // call the 2 neighbors
                    Node x = cl.M();
                    Node y = cl.L();

                    ListCell p1 = selected.C(x);
                    ListCell p2 = selected.C(y);

                    if (selected.F(p1) == p2) {
                        selected.A(v, p1);
                        placed.A(v, true);
                        nodesToSelect.remove(v);
                        changed = true;
                    } else if (selected.F(p2) == p1) {
                        selected.A(v, p2);
                        placed.A(v, true);
                        nodesToSelect.remove(v);
                        changed = true;
                    }
                }

                if (selected.size() >= nodeCount)
                    return;
            }
        } while (changed);
    }

    /**
     * Placed ring nodes are left untouched. All other coordinates are multiplied by resfac toward
     * the origin.
     */
    private void scaleNodes(double resfac) {
        for (graph.base.NodeCursor nc = graph.v(); nc.C(); nc.B()) {
            Node r = nc.I();
            if (!placed.B(r)) {
                double sr = graph.S(r);
                double br = graph.O(r);
                graph.D(r, sr * resfac, br * resfac);
            }
        }
    }

    /**
     * Returns the largest distance from the origin, or 0 for a graph without nodes.
     */
    private double maxRadius() {
        double maxRadius = 0;
        graph.base.NodeCursor nc = graph.v();
        for (; nc.C(); nc.B()) {
            Node csel = nc.I();
            double x = graph.S(csel);
            double y = graph.O(csel);

            maxRadius = Math.max(maxRadius, Math.sqrt((x * x) + (y * y)));
        }

        return maxRadius;
    }

    /**
     * Marks all nodes whose distance from the origin is at least
     * radius - nodesize as placed, then selects all placed nodes sorted by
     * their polar angle.
     */
    private void selectAndSortByAngle(final double radius, double nodesize) {
        NodeList toPlace = new NodeList();
        graph.base.NodeCursor nc = graph.v();
        for (; nc.C(); nc.B()) {
            Node csel = nc.I();
            double x = graph.S(csel);
            double y = graph.O(csel);

            double dist = Math.sqrt((x * x) + (y * y));
            if (dist >= (radius - nodesize)) {
                // Marks are never cleared here, so nodes placed earlier stay selected even when
                // they now lie inside.
                placed.A(csel, true);
            }
            
            if (placed.B(csel)) {
                toPlace.add(csel);
            }
        }

        // really sort the nodes into appropriate polar order.
        toPlace.sort(new Comparator() {
            // Sorts by angle from -PI to PI. The sort is stable, so nodes with equal
            // angles keep their graph order.
            public int compare(Object arg1, Object arg2) {
                Node n1 = (Node) arg1;
                Node n2 = (Node) arg2;

                double phi1 = Math.atan2(graph.O(n1), graph
                        .S(n1));
                double phi2 = Math.atan2(graph.O(n2), graph
                        .S(n2));

                if (phi1 < phi2) {
                    return -1;
                } else if (phi1 > phi2) {
                    return +1;
                } else {
                    return 0;
                }
            }
        });

        selected = toPlace;
    }

    /**
     * Uses a ring layout for larger graphs, otherwise the plain circle layout.
     */
    @Override
    void layoutCircle(graph.base.NodeCursor nodes, double minRadius) {
        // placed must be released on both the early return and the normal path.
        placed = graph.¢();
        orderedNodes = new NodeList(nodes);

        w passe1 = new w(false);
        b ager1 = new b();
        passe1.A(ager1);
        passe1.t(true);

        passe1.H(new NodeSizer());
        passe1.H(new UnitWeight());

        nodeCount = graph.Â();

        // The ring needs at least 8 nodes. After this, relaxation uses a gap of radius / sqrt(n),
        // e.g. 100 / sqrt(25) = 20.
        if (!fastMode) {
            selectNodes(8, nodeCount);

            // if there are too few, do not do ring layout
            if (graph.Â() <= 8 || graph.Â() <= selected.size()) {
                setStartAngle(Math.PI / graph.Â());
                super.layoutCircle(orderedNodes.N(), 0.0);
                graph.A(placed);
                return;
            }

            // first place arc for ordering
            setStartAngle(Math.PI / selected.size());
            super.layoutCircle(selected.N(), 0.0);

            resetUnselected(); // ensure that unplaced nodes are at zero
        } else {
            // otherwise: compute a ring layout using HB only
            layoutFastMode(passe1, ager1);
        }

        // now relax
        layoutRelax(passe1, radius, ager1, radius
                / Math.sqrt(graph.Â()));

        // release the node map of the placed nodes
        graph.A(placed);
    }

    void resetUnselected() {
        for (graph.base.NodeCursor nc = graph.v(); nc.C(); nc.B()) {
            Node r = nc.I();
            if (!placed.B(r)) {
                // Unplaced nodes are put at the origin so the spring embedder starts them inside
                // the ring.
                graph.D(r, 0.0, 0.0);
            }
        }
    }

    private void refineSelection() {
        // Nodes whose distance to the centroid deviates strongly from the mean
        // are hidden while a ring is placed around the centroid; then all nodes
        // near or beyond that ring are marked as placed.
        Point ring = centroid(graph.v());

        double xsum = 0, xsum2 = 0;
        // refineSelection is reached only after layoutSpread has rejected graphs with at most 8
        // nodes, so ch - 1 below is positive.
        double ch = graph.Â();
        for (graph.base.NodeCursor nc = graph.v(); nc.C(); nc.B()) {
            Node r = nc.I();
            double x = ring.A(graph.P(r));

            xsum += x;
            xsum2 += x * x;
        }

        double mean = xsum / ch;
        // Sample variance in one pass. Rounding can make it slightly negative, hence the clamp to
        // 0.
        double variance = (ch * xsum2 - xsum * xsum) / (ch * (ch - 1));
        if (variance < 0.0)
            variance = 0.0;
        double stdev = Math.sqrt(variance);

        // select all nodes that lie outside of two standard deviations
        NodeList endangered = new NodeList();
        // For a spread of 0.1 or less, no node is excluded. With mean 100 and stdev 10, nodes
        // outside [80, 120] are excluded.
        if (stdev > 0.1) {
            for (graph.base.NodeCursor nc = graph.v(); nc.C(); nc.B()) {
                Node r = nc.I();

                double x = ring.A(graph.P(r));
                if ((x < mean - 2.0 * stdev) ||
                        (x > mean + 2.0 * stdev)) {
                    endangered.add(r);
                }
            }
        }

        U openDegree = new U(graph);
        openDegree.A(endangered);

        RingPlacer rl2 = new RingPlacer();
        // With unordered set, rl2 changes no coordinates. Only the taken marks in placed and its
        // node list are used.
        rl2.setUnordered(true);
        rl2.setCenter(ring);
        rl2.setTaken(placed);
        rl2.setAutoRadius(false);

        // use the mean distance as a fixed radius
        rl2.setFixedRadius(mean);
        // Candidates lie at radius plus gap, so with mean 50 they are on a circle of radius 100.
        rl2.setGap(mean);
        rl2.setUnordered(true);
        rl2.B(graph);

        NodeList ringNodes = rl2.getPlacedNodes();

        openDegree.J();

        Point ringCenter = centroid(ringNodes.N());
        double xsum2a = 0.0;
        double ch2 = ringNodes.size();
        for (graph.base.NodeCursor nc = ringNodes.N(); nc.C(); nc.B()) {
            Node r = nc.I();
            xsum2a += ringCenter.A(graph.P(r));
        }

        // mark all nodes that are not much closer to the new center than the ring
        double threshold = xsum2a / ch2;
        // Nodes at least threshold - maxNodeSize away from the ring center are marked. The
        // threshold is the mean distance of the ring nodes.
        for (graph.base.NodeCursor nc = graph.v(); nc.C(); nc.B()) {
            Node r = nc.I();
            if (ringCenter.A(graph.P(r)) >= threshold - maxNodeSize) {
                placed.A(r, true);
            }
        }

        if (fixedNodes != null) {
            for (Node node : fixedNodes.toNodeArray()) {
                placed.A(node, true);
            }
        }

        selected = new NodeList();

        Layouter seq = getSequencer();
        // The new center must be set before seq.A(graph) computes the order below.
        if (seq instanceof AngleSequencer) {
            ((AngleSequencer) seq).setCenter(new Point(ringCenter.A(), ringCenter.B()));
        }

        // take the placed nodes in the order given by the sequencer
        orderedNodes = new NodeList(seq.A(graph));

        for (graph.base.NodeCursor nac = orderedNodes.N(); nac.C(); nac.B()) {
            Node r = nac.I();
            if (placed.B(r)) {
                selected.E(r);
            }
        }
    }

    private Point centerOfNodes() {
        Rectangle2D bounds = y.A(graph, graph.v());
        Point hbMidPoint = new Point(bounds.getCenterX(), bounds.getCenterY());
        return hbMidPoint;
    }

    private Point centroid(graph.base.NodeCursor nc) {
        // average position of the nodes of the cursor
        double sum_x = 0;
        double sum_y = 0;

        nc.E();
        while (nc.C()) {
            Node r = nc.I();
            sum_x += graph.S(r);
            sum_y += graph.O(r);
            nc.B();
        }

        Point hbMidPoint = new Point(sum_x / nc.F(),
                sum_y / nc.F());
        return hbMidPoint;
    }

    /**
     * During the layout, raises the ring length while the forces on unplaced nodes stay large, and
     * scales the ring nodes with it.
     */
    class LengthConstraint implements q {
        private double rate;

        private double length;

        public double getRate() {
            return rate;
        }

        public void setRate(double rate) {
            this.rate = rate;
        }

        public double getLength() {
            return length;
        }

        public void setLength(double length) {
            this.length = length;
        }

        public void A(BA ba, o ctx) {
            // adapt the constraint: forces on the unplaced nodes tell
            // us whether the length must be changed.

            graph.base.Graph g = ctx.G();
            // Returns when no unplaced nodes remain, so the average below is never divided by zero
            // or a negative count.
            if (g.Â() - selected.size() <= 0)
                return;

            double sum = 0.0;
            double scale = 1.0 / ctx.E();
            for (graph.base.NodeCursor nc = g.v(); nc.C(); nc.B()) {
                Node n = nc.I();
                if (placed.B(n)) {
                    continue;
                }

                double magnitude = ctx.A(n).S() * scale;

                sum += weights.C(n) * magnitude;
            }

            double avg = sum / (g.Â() - selected.size());

            // increase the length if the weighted average force is large enough
            double rt = rate;
            double prt = 1.0 - ba.I();
            double rt2 = (rate * avg) * prt;

            // The length grows only when avg * (1 - ba.I()) >= 1. For rate 20, avg 2 and I() 0.25,
            // rt2 is 30 and length goes from 100 to 130.
            if (avg != 0 && rt2 >= rt) {
                double old = length;
                length += rt2;
                springForce.___2(length);

                // scale the selected nodes accordingly
                double factor = length / old;
                // The selected nodes are scaled by the same ratio, e.g. 1.3, so the ring follows
                // the new length.
                for (graph.base.NodeCursor nc = selected.N(); nc.C(); nc.B()) {
                    Node v = nc.I();
                    o._A r = ctx.B(v);
                    r.A(r.D() * factor, r.I() * factor, 0.0);
                }
            }
        }
    }

    // records the spring's result for each node in the weights map
    class WeightedSpring extends u {
        @Override
        public B.G.A.A.E A(B.G.A.A.F force, BA ba, B.G.A.A.Y result) {
            super.A(force, ba, result);

            weights.A(force.M(), result.E());
            return result;
        }
    }

    // sets the value 1 for each selected node
    class UnitWeight implements q {
        public void A(BA ba, o ctx) {
            for (graph.base.NodeCursor nc = selected.N(); nc.C(); nc.B()) {
                Node r = nc.I();
                ctx.B(r).B(1.0);
            }
        }
    }

    // sets each node's size to the larger of its two extents
    class NodeSizer implements q {
        public void A(BA ba, o ctx) {
            Graph g = ctx.G();
            for (graph.base.NodeCursor nac = g.v(); nac.C(); nac.B()) {
                Node n = nac.I();

                o._A no = ctx.B(n);
                no.D(Math.max(g.Q(n),
                        g.X(n)));
            }
        }
    }

}
