package graph.centrality;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.util.ArrayFactory;
import graph.util.VertexQueue2;
import graph.util.queue.DijkstraQueue;
import java.util.ArrayList;
import java.util.Stack;

// Betweenness centrality computations for nodes and edges
class Betweenness {

    /**
     * Path lengths that differ by less than this value are treated as equal
     */
    private static final double INSIGNIFICANT_DIFFERENCE = 0.01;

    /**
     * Records a direct link from the source to t with weight c, keeping only the shortest ones.
     */
    private static void initFromSource(Node t, Object p, double c, Embedding tentDist,
            Embedding pred, DijkstraQueue dijk) {
        double currentTentD = tentDist.getDouble(t);
        ArrayList al = (ArrayList) pred.get(t);
        if (Math.abs(c - currentTentD) < INSIGNIFICANT_DIFFERENCE) {
            al.add(p);
        } else if (c < currentTentD) {
            tentDist.setDouble(t, c);
            if (!dijk.contains(t)) {
                dijk.insert(t, c);
            } else {
                dijk.decreasePriority(t, c);
            }
            al.clear();
            al.add(p);
        }
        pred.set(t, al);
    }

    /**
     * Adds the vertex-betweenness centrality of every node of the given graph to the values stored in ns.
     * Uses breadth-first search to calculate paths between vertices.
     * Ignores any edge weights present on the graph being analysed.
     * @param g graph whose vertex-betweenness centrality is to be added
     * @param ns node values the centrality is added to
     * @param directed whether edges are only followed from source to target
     * @throws ArithmeticException If centrality information or number of paths overflows double
     */
    protected static void addVertexScoresUnweighted(Graph g,
            Embedding ns, boolean directed) {
        // With no edges every betweenness value is zero, so nothing is added and no temporary maps
        // are created.
        if (g.edgeCount() == 0) return;
        int n = g.nodeCount();
        Embedding sigma = ArrayFactory.createDoubleNodeMap(new double[n]);
        Embedding d = ArrayFactory.createIntNodeMap(new int[n]);
        Embedding pred = ArrayFactory.createObjectNodeMap(new ArrayList[n]);
        Embedding delta = ArrayFactory.createDoubleNodeMap(new double[n]);

        for (NodeCursor vc = g.nodes(); vc.ok(); vc.next()) {
            Node s = vc.node();

            //nodes in order of non-decreasing distance from s
            Stack stack = new Stack();
            // Every per-source map is reset for each s, because pred lists and delta would
            // otherwise carry values over from the previous source. A distance of -1 marks a node
            // as not yet discovered.
            for (NodeCursor vcTemp = g.nodes(); vcTemp.ok(); vcTemp.next()) {
                Node t = vcTemp.node();
                pred.set(t, new ArrayList());
                delta.setDouble(t, 0);

                if (t != s) {
                    sigma.setDouble(t, 0);
                    d.setInt(t, -1);
                } else { //t = s
                    sigma.setDouble(t, 1);
                    d.setInt(t, 0);
                }
            }

            VertexQueue2 queue = new VertexQueue2(n);
            queue.enqueue(s);
            while (!queue.isEmpty()) {
                Node v = (Node) queue.dequeue(); //dequeue
                stack.push(v);

                //out edges
                for (Edge edge = v.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                    Node w = edge.target();

                    //found for the first time?
                    if (d.getInt(w) < 0) {
                        queue.enqueue(w);
                        d.setInt(w, d.getInt(v) + 1);
                    }

                    //shortest path to w via v?
                    if (d.getInt(w) == d.getInt(v) + 1) {
                        // The sum is checked before it is stored. If it exceeds Double.MAX_VALUE
                        // the count would become infinite and every ratio built on it would be
                        // meaningless.
                        if (sigma.getDouble(w) + sigma.getDouble(v) > Double.MAX_VALUE)
                            throw new ArithmeticException("Number of Paths between " + s +
                                    " and " + w + " overflows double");
                        sigma.setDouble(w, sigma.getDouble(w) + sigma.getDouble(v));
                        ArrayList al = (ArrayList) pred.get(w);
                        al.add(v);
                        pred.set(w, al);
                    }
                }

                //in edges
                if (!directed) {
                    for (Edge edge = v.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                        //for undirected graphs, in-vertices are out-vertices
                        Node w = edge.source();

                        //found for the first time?
                        if (d.getInt(w) < 0) {
                            queue.enqueue(w);
                            d.setInt(w, d.getInt(v) + 1);
                        }

                        //shortest path to w via v?
                        if (d.getInt(w) == d.getInt(v) + 1) {
                            if (sigma.getDouble(w) + sigma.getDouble(v) > Double.MAX_VALUE)
                                throw new ArithmeticException("Number of Paths between " + s +
                                        " and " + w + " overflows double");
                            sigma.setDouble(w, sigma.getDouble(w) + sigma.getDouble(v));
                            ArrayList al = (ArrayList) pred.get(w);
                            al.add(v);
                            pred.set(w, al);
                        }
                    }
                }
            }

            while (!stack.isEmpty()) {
                Node w = (Node) stack.pop();
                ArrayList al = (ArrayList) pred.get(w);
                for (int i = al.size(); i != 0; i--) {
                    Node v = (Node) al.get(i - 1);
                    // Brandes dependency: delta(v) += sigma(v)/sigma(w) * (1 + delta(w)). Nodes
                    // are popped in non-increasing distance, so delta(w) is final before it is
                    // passed on. For example, with sigma(v) = 1, sigma(w) = 2 and delta(w) = 0, v
                    // gains 0.5.
                    double deltav = delta.getDouble(v) + sigma.getDouble(v) * (1 + delta.getDouble(w)) / sigma.getDouble(w);
                    if (deltav == Double.POSITIVE_INFINITY) throw new ArithmeticException("Centrality index of " +
                            v + " too high");
                    delta.setDouble(v, deltav);
                }
                // s is excluded from its own score because paths starting at s do not pass through
                // it. Nodes that cannot be reached from s are never pushed, so their scores stay
                // unchanged for this s.
                if (w != s) {
                    double val = ns.getDouble(w) + delta.getDouble(w);
                    if (val == Double.POSITIVE_INFINITY) throw new ArithmeticException("Centrality index of " + w +
                            " too high");
                    ns.setDouble(w, val);
                }
            }

        } //end for all vertices

        //release the temporary maps
        g.disposeNodeMap(sigma);
        g.disposeNodeMap(delta);
        g.disposeNodeMap(pred);
        g.disposeNodeMap(d);
    }

    /**
     * Adds the vertex-betweenness centrality of every node of the given weighted graph to the values
     * stored in ns.
     * Uses Dijkstra's algorithm to calculate paths.
     * @param g graph whose vertex-betweenness centrality is to be added
     * @param ns node values the centrality is added to
     * @param ec weight function
     * @param directed whether edges are only followed from source to target
     * @throws ArithmeticException If an edge weight, a distance, centrality information or number of
     * paths overflows double
     */
    protected static void addVertexScoresWeighted(Graph g,
            Embedding ns, ArcCosts ec, boolean directed) {
        // With no edges there are no paths between distinct nodes, so ns is left untouched.
        if (g.edgeCount() == 0) return;
        int n = g.nodeCount();
        Embedding sigma = ArrayFactory.createDoubleNodeMap(new double[n]);
        Embedding dist = ArrayFactory.createDoubleNodeMap(new double[n]);
        Embedding pred = ArrayFactory.createObjectNodeMap(new ArrayList[n]);

        Embedding delta = ArrayFactory.createDoubleNodeMap(new double[n]);
        /*
         * Dijkstra's algorithm keeps track of each node's tentative shortest
         * distance.
         */
        Embedding tentDist = ArrayFactory.createDoubleNodeMap(new double[n]);
        Embedding processed = ArrayFactory.createBooleanNodeMap(new boolean[n]);
        DijkstraQueue dijk = new DijkstraQueue(g);


        for (NodeCursor vc = g.nodes(); vc.ok(); vc.next()) {
            Node s = vc.node();

            //nodes in the order in which they are settled
            Stack stack = new Stack();

            // All maps are reset per source. Distances start at Double.MAX_VALUE, so any real path
            // compares smaller. s is marked processed so that no edge can relax it.
            for (NodeCursor vcTemp = g.nodes(); vcTemp.ok(); vcTemp.next()) {
                Node v = vcTemp.node();
                pred.set(v, new ArrayList());
                delta.setDouble(v, 0);

                if (v != s) {
                    processed.setBool(v, false);
                    sigma.setDouble(v, 0);
                    dist.setDouble(v, Double.MAX_VALUE);
                    tentDist.setDouble(v, Double.MAX_VALUE);
                } else { //v = s
                    sigma.setDouble(v, 1);
                    dist.setDouble(v, 0);
                    processed.setBool(v, true);
                }
            }

            dijk.clear(); //clear

            //initialise pred with s
            for (Edge edge = s.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                Node t = edge.target();
                double c = ec.getDouble(edge);
                // The weight is checked only for out-edges at this point. For later edges the
                // check is on the summed distance.
                if (c == Double.POSITIVE_INFINITY) throw new ArithmeticException("Edge weight between "
                        + s + " and " + t + " overflows double");
                initFromSource(t, s, c, tentDist, pred, dijk);
            }

            if (!directed) { //in-edges
                for (Edge edge = s.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                    Node t = edge.source();
                    initFromSource(t, s, ec.getDouble(edge), tentDist, pred, dijk);
                }
            }

            //phase two
            stack.push(s);
            while (!dijk.isEmpty()) {
                Node v = dijk.removeMin();
                stack.push(v);

                // The queue returns the minimum tentative distance, which becomes final because
                // nonnegative weights cannot improve a settled node.
                dist.setDouble(v, tentDist.getDouble(v));
                processed.setBool(v, true);

                //count the shortest paths to v via its predecessors
                ArrayList al = (ArrayList) pred.get(v);
                for (int i = al.size(); i != 0; i--) {
                    Node t = (Node) al.get(i - 1);
                    sigma.setDouble(v, sigma.getDouble(v) + sigma.getDouble(t));
                }
                if (sigma.getDouble(v) == Double.POSITIVE_INFINITY) throw new ArithmeticException("Number of Paths between " + s +
                        " and " + v + " overflows double");

                for (Edge edge = v.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                    Node w = edge.target();
                    // Settled nodes are skipped. Their distance and predecessor list are final,
                    // and s is marked processed from the start.
                    if (!processed.getBool(w)) {
                        double tentD = dist.getDouble(v) + ec.getDouble(edge);
                        double currentTentD = tentDist.getDouble(w);

                        // Overflowing distances abort the computation instead of being compared as
                        // infinity.
                        if (tentD == Double.POSITIVE_INFINITY)
                            throw new ArithmeticException("Distance between " + s +
                                    " and " + v + " overflows double");

                        /*
                         * if currentTentD is basically equal to tentD, then both
                         * paths are optimal enough and v is added to the
                         * pred list. Otherwise, if tentD is less than currentTentD,
                         * w is relaxed and v becomes its only predecessor.
                         */
                        if (Math.abs(tentD - currentTentD) < INSIGNIFICANT_DIFFERENCE) {
                            //add to the pred list
                            ArrayList al2 = (ArrayList) pred.get(w);
                            al2.add(v);
                            pred.set(w, al2);
                        } else if (tentD < currentTentD) {
                            //relax
                            tentDist.setDouble(w, tentD);
                            // The first improvement inserts w into the queue and any later one
                            // lowers its key.
                            if (!dijk.contains(w)) {
                                dijk.insert(w, tentDist.getDouble(w));
                            } else {
                                dijk.decreasePriority(w, tentDist.getDouble(w));
                            }

                            ArrayList al2 = (ArrayList) pred.get(w);
                            // A strictly shorter path replaces every earlier predecessor of w.
                            al2.clear();
                            al2.add(v);
                            pred.set(w, al2);
                        }
                    }
                }

                //in edges
                if (!directed) {
                    for (Edge edge = v.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                        Node w = edge.source();

                        if (!processed.getBool(w)) {
                            double tentD = dist.getDouble(v) + ec.getDouble(edge);
                            double currentTentD = tentDist.getDouble(w);

                            if (tentD == Double.POSITIVE_INFINITY) {
                                throw new ArithmeticException("Distance between " + s +
                                        " and " + v + " overflows double");
                            }

                            // This is the same tie rule as for out-edges. In an undirected search
                            // an in-edge is walked backwards, from its target v to its source w.
                            if (Math.abs(tentD - currentTentD) < INSIGNIFICANT_DIFFERENCE) {
                                ArrayList al2 = (ArrayList) pred.get(w);
                                al2.add(v);
                                pred.set(w, al2);
                            } else if (tentD < currentTentD) {
                                tentDist.setDouble(w, tentD);
                                if (!dijk.contains(w)) {
                                    dijk.insert(w, tentDist.getDouble(w));
                                } else {
                                    dijk.decreasePriority(w, tentDist.getDouble(w));
                                }

                                ArrayList al2 = (ArrayList) pred.get(w);
                                al2.clear();
                                al2.add(v);
                                pred.set(w, al2);
                            }
                        }
                    }
                }
            } //end phase two

            //phase three
            //now count the dependencies
            while (!stack.isEmpty()) {
                Node w = (Node) stack.pop();
                ArrayList al = (ArrayList) pred.get(w);
                for (int i = al.size(); i != 0; i--) {
                    Node v = (Node) al.get(i - 1);
                    // The same accumulation as in the unweighted case. The stack holds nodes in
                    // settle order, so popping it yields non-increasing distance and delta(w) is
                    // complete here.
                    double deltar = delta.getDouble(v) + sigma.getDouble(v) * (1 + delta.getDouble(w)) / sigma.getDouble(w);
                    if (deltar == Double.POSITIVE_INFINITY) throw new ArithmeticException("Centrality index of " + v
                            + " too high");
                    delta.setDouble(v, deltar);
                }
                // The source itself gets no credit. Nodes the search never settled are not on the
                // stack and receive nothing for this s.
                if (w != s) {
                    double val = ns.getDouble(w) + delta.getDouble(w);
                    if (val == Double.POSITIVE_INFINITY) throw new ArithmeticException("Centrality index of " + w +
                            " too high");
                    ns.setDouble(w, val);
                }
            }

        } //end for all nodes

        g.disposeNodeMap(sigma);
        g.disposeNodeMap(delta);
        g.disposeNodeMap(pred);
        g.disposeNodeMap(tentDist);
        g.disposeNodeMap(dist);
        g.disposeNodeMap(processed);
    }

    /**
     * Adds the edge-betweenness centrality of every edge of the given graph to the values stored in es.
     * Uses breadth-first search to calculate paths between nodes.
     * Ignores any edge weights present on the graph being analysed.
     * @param g graph
     * @param es edge values the centrality is added to
     * @param directed whether edges are only followed from source to target
     * @throws ArithmeticException If the number of paths overflows double
     */
    protected static void addEdgeScoresUnweighted(Graph g,
            EdgeMap es, boolean directed) {
        // With no edges there is nothing to score.
        if (g.edgeCount() == 0) return;
        int n = g.nodeCount();
        Embedding sigma = ArrayFactory.createDoubleNodeMap(new double[n]);
        Embedding d = ArrayFactory.createIntNodeMap(new int[n]);
        Embedding pred = ArrayFactory.createObjectNodeMap(new ArrayList[n]);
        EdgeMap delta = ArrayFactory.createDoubleEdgeMap(new double[g.edgeCount()]);
        Embedding vertDelta = ArrayFactory.createDoubleNodeMap(new double[n]);


        for (NodeCursor vc = g.nodes(); vc.ok(); vc.next()) {
            Node s = vc.node();

            //nodes in order of non-decreasing distance from s
            Stack stack = new Stack();

            //reset the edge dependencies to 0
            for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
                delta.setDouble(ec.edge(), 0);
            }

            for (NodeCursor vcTemp = g.nodes(); vcTemp.ok(); vcTemp.next()) {
                Node t = vcTemp.node();
                pred.set(t, new ArrayList());
                vertDelta.setDouble(t, 0);

                if (t != s) {
                    sigma.setDouble(t, 0);
                    d.setInt(t, -1);
                } else { //t = s
                    sigma.setDouble(t, 1);
                    d.setInt(t, 0);
                }
            }

            VertexQueue2 queue = new VertexQueue2(n);
            queue.enqueue(s);
            while (!queue.isEmpty()) {
                Node v = (Node) queue.dequeue(); //dequeue
                stack.push(v);

                //out edges
                for (Edge edge = v.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                    Node w = edge.target();

                    //found for the first time?
                    if (d.getInt(w) < 0) {
                        queue.enqueue(w);
                        d.setInt(w, d.getInt(v) + 1);
                    }

                    //shortest path to w via v?
                    if (d.getInt(w) == d.getInt(v) + 1) {
                        if (sigma.getDouble(w) + sigma.getDouble(v) > Double.MAX_VALUE)
                            throw new ArithmeticException("Number of Paths between " + s +
                                    " and " + w + " overflows double");
                        sigma.setDouble(w, sigma.getDouble(w) + sigma.getDouble(v));
                        ArrayList al = (ArrayList) pred.get(w);
                        al.add(edge);
                        pred.set(w, al);
                    }
                }

                //in edges
                if (!directed) {
                    for (Edge edge = v.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                        //for undirected graphs, in-vertices are out-vertices
                        Node w = edge.source();

                        //found for the first time?
                        if (d.getInt(w) < 0) {
                            queue.enqueue(w);
                            d.setInt(w, d.getInt(v) + 1);
                        }

                        //shortest path to w via v?
                        if (d.getInt(w) == d.getInt(v) + 1) {
                            if (sigma.getDouble(w) + sigma.getDouble(v) > Double.MAX_VALUE)
                                throw new ArithmeticException("Number of Paths between " + s +
                                        " and " + w + " overflows double");
                            sigma.setDouble(w, sigma.getDouble(w) + sigma.getDouble(v));
                            ArrayList al = (ArrayList) pred.get(w);
                            al.add(edge);
                            pred.set(w, al);
                        }
                    }
                }
            }

            while (!stack.isEmpty()) {
                Node w = (Node) stack.pop();
                ArrayList al = (ArrayList) pred.get(w);
                // The list is walked backwards, which for summation gives the same result as
                // forwards.
                for (int i = al.size() - 1; i >= 0; i--) {
                    Edge e = (Edge) al.get(i);
                    Node v = e.opposite(w);
                    // vertDelta is the node dependency used to split flow across edges. For
                    // example, with sigma(v) = 1, sigma(w) = 2 and vertDelta(w) = 1, the edge gets
                    // 1/2 * 2 = 1.
                    vertDelta.setDouble(v, vertDelta.getDouble(v) + (sigma.getDouble(v) / sigma.getDouble(w)) * (vertDelta.getDouble(w) + 1));
                    // The edge share is written, not added. Each edge appears in only one
                    // predecessor list per source, so it receives its share once per source s.
                    delta.setDouble(e, (sigma.getDouble(v) / sigma.getDouble(w)) * (vertDelta.getDouble(w) + 1));
                    es.setDouble(e, es.getDouble(e) + delta.getDouble(e));
                }
            }

        } //end for all vertices

        //release the temporary maps
        g.disposeNodeMap(sigma);
        g.disposeNodeMap(pred);
        g.disposeNodeMap(d);
        g.disposeEdgeMap(delta);
        g.disposeNodeMap(vertDelta);
    }

    /**
     * Adds the edge-betweenness centrality of every edge of the given weighted graph to the values
     * stored in es.
     * Uses Dijkstra's algorithm to calculate paths between nodes.
     * @param g graph
     * @param es edge values the centrality is added to
     * @param ec edge costs
     * @param directed whether edges are only followed from source to target
     * @throws ArithmeticException If an edge weight, a distance or the number of paths overflows double
     */
    protected static void addEdgeScoresWeighted(Graph g,
            EdgeMap es, ArcCosts ec, boolean directed) {
        // With no edges no edge scores exist, so the method returns before allocating the maps.
        if (g.edgeCount() == 0) return;
        int n = g.nodeCount();
        Embedding sigma = ArrayFactory.createDoubleNodeMap(new double[n]);
        Embedding dist = ArrayFactory.createDoubleNodeMap(new double[n]);
        Embedding pred = ArrayFactory.createObjectNodeMap(new ArrayList[n]);

        //temporary
        Embedding vertDelta = ArrayFactory.createDoubleNodeMap(new double[n]);
        /*
         * Dijkstra's algorithm keeps track of each node's tentative shortest
         * distance.
         */
        Embedding tentDist = ArrayFactory.createDoubleNodeMap(new double[n]);
        Embedding processed = ArrayFactory.createBooleanNodeMap(new boolean[n]);

        Embedding delta = ArrayFactory.createDoubleNodeMap(new double[n]);
        EdgeMap edgeDelta = ArrayFactory.createDoubleEdgeMap(new double[g.edgeCount()]);
        DijkstraQueue dijk = new DijkstraQueue(g);


        for (NodeCursor vc = g.nodes(); vc.ok(); vc.next()) {
            Node s = vc.node();

            //nodes in the order in which they are settled
            Stack stack = new Stack();
            //reset the edge dependencies to 0
            for (EdgeCursor ec2 = g.edges(); ec2.ok(); ec2.next()) {
                edgeDelta.setDouble(ec2.edge(), 0);
            }

            // The per-source state is reset. s starts processed, with distance 0 and one path to
            // itself.
            for (NodeCursor vcTemp = g.nodes(); vcTemp.ok(); vcTemp.next()) {
                Node v = vcTemp.node();
                pred.set(v, new ArrayList());
                vertDelta.setDouble(v, 0);
                delta.setDouble(v, 0);

                if (v != s) {
                    processed.setBool(v, false);
                    sigma.setDouble(v, 0);
                    dist.setDouble(v, Double.MAX_VALUE);
                    tentDist.setDouble(v, Double.MAX_VALUE);
                } else { //v = s
                    sigma.setDouble(v, 1);
                    dist.setDouble(v, 0);
                    processed.setBool(v, true);
                }
            }

            dijk.clear(); //clear

            //initialise pred with the edges leaving s
            for (Edge edge = s.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                Node t = edge.target();
                double c = ec.getDouble(edge);
                if (c == Double.POSITIVE_INFINITY) throw new ArithmeticException("Edge weight between "
                        + s + " and " + t + " overflows double");
                initFromSource(t, edge, c, tentDist, pred, dijk);
            }

            if (!directed) { //in-edges
                for (Edge edge = s.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                    Node t = edge.source();
                    initFromSource(t, edge, ec.getDouble(edge), tentDist, pred, dijk);
                }
            }

            //phase two
            stack.push(s);
            while (!dijk.isEmpty()) {
                Node v = dijk.removeMin();
                stack.push(v);

                dist.setDouble(v, tentDist.getDouble(v));
                processed.setBool(v, true);

                //count the shortest paths to v via its predecessor edges
                ArrayList al = (ArrayList) pred.get(v);
                for (int i = al.size() - 1; i >= 0; i--) {
                    Node t = ((Edge) al.get(i)).opposite(v);
                    sigma.setDouble(v, sigma.getDouble(v) + sigma.getDouble(t));
                }
                if (sigma.getDouble(v) == Double.POSITIVE_INFINITY) throw new ArithmeticException("Number of Paths between " + s +
                        " and " + v + " overflows double");

                for (Edge edge = v.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                    Node w = edge.target();
                    if (!processed.getBool(w)) {
                        double tentD = dist.getDouble(v) + ec.getDouble(edge);
                        double currentTentD = tentDist.getDouble(w);

                        if (tentD == Double.POSITIVE_INFINITY)
                            throw new ArithmeticException("Distance between " + s +
                                    " and " + v + " overflows double");

                        /*
                         * if currentTentD is basically equal to tentD, then both
                         * paths are optimal enough and the edge is added to the
                         * pred list. Otherwise, if tentD is less than currentTentD,
                         * w is relaxed and the edge becomes its only predecessor.
                         */
                        if (Math.abs(tentD - currentTentD) < INSIGNIFICANT_DIFFERENCE) {
                            //add to the pred list
                            ArrayList al2 = (ArrayList) pred.get(w);
                            al2.add(edge);
                            pred.set(w, al2);
                        } else if (tentD < currentTentD) {
                            //relax
                            tentDist.setDouble(w, tentD);
                            if (!dijk.contains(w)) {
                                dijk.insert(w, tentDist.getDouble(w));
                            } else {
                                dijk.decreasePriority(w, tentDist.getDouble(w));
                            }

                            ArrayList al2 = (ArrayList) pred.get(w);
                            al2.clear();
                            al2.add(edge);
                            pred.set(w, al2);
                        }
                    }
                }

                //in edges
                if (!directed) {
                    for (Edge edge = v.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                        Node w = edge.source();

                        if (!processed.getBool(w)) {
                            double tentD = dist.getDouble(v) + ec.getDouble(edge);
                            double currentTentD = tentDist.getDouble(w);

                            if (tentD == Double.POSITIVE_INFINITY) {
                                throw new ArithmeticException("Distance between " + s +
                                        " and " + v + " overflows double");
                            }

                            // This is the undirected counterpart of the out-edge tie test. The
                            // edge is stored as it is, and opposite() recovers v later.
                            if (Math.abs(tentD - currentTentD) < INSIGNIFICANT_DIFFERENCE) {
                                ArrayList al2 = (ArrayList) pred.get(w);
                                al2.add(edge);
                                pred.set(w, al2);
                            } else if (tentD < currentTentD) {
                                tentDist.setDouble(w, tentD);
                                if (!dijk.contains(w)) {
                                    dijk.insert(w, tentDist.getDouble(w));
                                } else {
                                    dijk.decreasePriority(w, tentDist.getDouble(w));
                                }

                                ArrayList al2 = (ArrayList) pred.get(w);
                                al2.clear();
                                al2.add(edge);
                                pred.set(w, al2);
                            }
                        }
                    }
                }
            } //end phase two

            //phase three: accumulate the dependencies along the predecessor edges
            while (!stack.isEmpty()) {
                Node w = (Node) stack.pop();
                ArrayList al = (ArrayList) pred.get(w);
                for (int i = al.size() - 1; i >= 0; i--) {
                    Edge e = (Edge) al.get(i);
                    Node v = e.opposite(w);
                    // The node dependency of v grows by the share of paths through e. w has
                    // already been popped and its delta is final.
                    delta.setDouble(v, delta.getDouble(v) + (sigma.getDouble(v) / sigma.getDouble(w)) * (delta.getDouble(w) + 1));
                    // The share of e for source s is sigma(v)/sigma(w) * (delta(w) + 1). It is
                    // added to es straight away on the next line.
                    edgeDelta.setDouble(e, (sigma.getDouble(v) / sigma.getDouble(w)) * (delta.getDouble(w) + 1));
                    es.setDouble(e, es.getDouble(e) + edgeDelta.getDouble(e));
                }
            }

        } //end for all nodes

        g.disposeNodeMap(sigma);
        g.disposeNodeMap(vertDelta);
        g.disposeNodeMap(pred);
        g.disposeNodeMap(tentDist);
        g.disposeNodeMap(dist);
        g.disposeNodeMap(processed);
        g.disposeEdgeMap(edgeDelta);
        g.disposeNodeMap(delta);

    }

    /**
     * Adds the vertex-betweenness centrality and the edge-betweenness centrality in one pass to
     * the corresponding values for the given graph.
     * Ignores any edge weights present on the graph being analysed.
     * @param g graph to be analysed
     * @param ns node values the centrality is added to
     * @param es edge values the centrality is added to
     * @param directed whether edges are only followed from source to target
     * @throws ArithmeticException If centrality information or number of paths overflows double
     */
    protected static void addVertexAndEdgeScoresUnweighted(Graph g,
            Embedding ns, EdgeMap es, boolean directed) {
        // With no edges both node and edge scores would gain zero, so the method returns early.
        if (g.edgeCount() == 0) return;
        int n = g.nodeCount();
        Embedding sigma = ArrayFactory.createDoubleNodeMap(new double[n]);
        Embedding d = ArrayFactory.createIntNodeMap(new int[n]);
        Embedding pred = ArrayFactory.createObjectNodeMap(new ArrayList[n]);
        Embedding delta = ArrayFactory.createDoubleNodeMap(new double[n]);
        EdgeMap edgeDelta = ArrayFactory.createDoubleEdgeMap(new double[g.edgeCount()]);
        Embedding vertDelta = ArrayFactory.createDoubleNodeMap(new double[n]);


        for (NodeCursor vc = g.nodes(); vc.ok(); vc.next()) {
            Node s = vc.node();

            //nodes in order of non-decreasing distance from s
            Stack stack = new Stack();

            //reset the edge dependencies to 0
            for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
                edgeDelta.setDouble(ec.edge(), 0);
            }

            for (NodeCursor vcTemp = g.nodes(); vcTemp.ok(); vcTemp.next()) {
                Node t = vcTemp.node();
                pred.set(t, new ArrayList());
                delta.setDouble(t, 0);
                vertDelta.setDouble(t, 0);

                if (t != s) {
                    sigma.setDouble(t, 0);
                    d.setInt(t, -1);
                } else { //t = s
                    sigma.setDouble(t, 1);
                    d.setInt(t, 0);
                }
            }

            VertexQueue2 queue = new VertexQueue2(n);
            queue.enqueue(s);
            while (!queue.isEmpty()) {
                Node v = (Node) queue.dequeue(); //dequeue
                stack.push(v);

                //out edges
                for (Edge edge = v.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                    Node w = edge.target();

                    //found for the first time?
                    if (d.getInt(w) < 0) {
                        queue.enqueue(w);
                        d.setInt(w, d.getInt(v) + 1);
                    }

                    //shortest path to w via v?
                    if (d.getInt(w) == d.getInt(v) + 1) {
                        if (sigma.getDouble(w) + sigma.getDouble(v) > Double.MAX_VALUE)
                            throw new ArithmeticException("Number of Paths between " + s +
                                    " and " + w + " overflows double");
                        sigma.setDouble(w, sigma.getDouble(w) + sigma.getDouble(v));
                        ArrayList al = (ArrayList) pred.get(w);
                        al.add(edge);
                        pred.set(w, al);
                    }
                }

                //in edges
                if (!directed) {
                    for (Edge edge = v.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                        //for undirected graphs, in-vertices are out-vertices
                        Node w = edge.source();

                        //found for the first time?
                        if (d.getInt(w) < 0) {
                            queue.enqueue(w);
                            d.setInt(w, d.getInt(v) + 1);
                        }

                        //shortest path to w via v?
                        if (d.getInt(w) == d.getInt(v) + 1) {
                            if (sigma.getDouble(w) + sigma.getDouble(v) > Double.MAX_VALUE)
                                throw new ArithmeticException("Number of Paths between " + s +
                                        " and " + w + " overflows double");
                            sigma.setDouble(w, sigma.getDouble(w) + sigma.getDouble(v));
                            ArrayList al = (ArrayList) pred.get(w);
                            al.add(edge);
                            pred.set(w, al);
                        }
                    }
                }
            }

            while (!stack.isEmpty()) {
                Node w = (Node) stack.pop();
                ArrayList al = (ArrayList) pred.get(w);
                for (int i = al.size() - 1; i >= 0; i--) {
                    Edge e = (Edge) al.get(i);
                    Node v = e.opposite(w);
                    // This running value feeds the node scores in ns. vertDelta below computes the
                    // same quantity, by the same formula, for the edge shares.
                    double deltav = delta.getDouble(v) + sigma.getDouble(v) * (1 + delta.getDouble(w)) / sigma.getDouble(w);
                    if (deltav == Double.POSITIVE_INFINITY) throw new ArithmeticException("Centrality index of " +
                            v + " too high");
                    delta.setDouble(v, deltav);
                    vertDelta.setDouble(v, vertDelta.getDouble(v) + (sigma.getDouble(v) / sigma.getDouble(w)) * (vertDelta.getDouble(w) + 1));
                    edgeDelta.setDouble(e, (sigma.getDouble(v) / sigma.getDouble(w)) * (vertDelta.getDouble(w) + 1));
                    es.setDouble(e, es.getDouble(e) + edgeDelta.getDouble(e));
                }

                // The node score skips the source. Edge scores above are added for every popped
                // node, including s, whose predecessor list is empty.
                if (w != s) {
                    double val = ns.getDouble(w) + delta.getDouble(w);
                    if (val == Double.POSITIVE_INFINITY) throw new ArithmeticException("Centrality index of " + w +
                            " too high");
                    ns.setDouble(w, val);
                }
            }

        } //end for all vertices

        //release the temporary maps
        g.disposeNodeMap(sigma);
        g.disposeNodeMap(delta);
        g.disposeNodeMap(pred);
        g.disposeNodeMap(d);
        g.disposeEdgeMap(edgeDelta);
        g.disposeNodeMap(vertDelta);
    }

    /**
     * Adds the vertex-betweenness centrality and the edge-betweenness centrality in one pass
     * to the corresponding values for the given weighted graph.
     * Uses Dijkstra's algorithm to calculate paths.
     * @param g the graph to be analysed
     * @param ns node values the centrality is added to
     * @param es edge values the centrality is added to
     * @param ec weight function
     * @param directed whether edges are only followed from source to target
     * @throws ArithmeticException If an edge weight, a distance, centrality information or number of
     * paths overflows double
     */
    protected static void addVertexAndEdgeScoresWeighted(Graph g, Embedding ns,
            EdgeMap es, ArcCosts ec, boolean directed) {
        // With no edges every score stays unchanged.
        if (g.edgeCount() == 0) return;
        int n = g.nodeCount();
        Embedding sigma = ArrayFactory.createDoubleNodeMap(new double[n]);
        Embedding dist = ArrayFactory.createDoubleNodeMap(new double[n]);
        Embedding pred = ArrayFactory.createObjectNodeMap(new ArrayList[n]);
        Embedding delta = ArrayFactory.createDoubleNodeMap(new double[n]);
        /*
         * Dijkstra's algorithm keeps track of each node's tentative shortest
         * distance.
         */
        Embedding tentDist = ArrayFactory.createDoubleNodeMap(new double[n]);
        Embedding processed = ArrayFactory.createBooleanNodeMap(new boolean[n]);
        EdgeMap edgeDelta = ArrayFactory.createDoubleEdgeMap(new double[g.edgeCount()]);
        Embedding vertDelta = ArrayFactory.createDoubleNodeMap(new double[n]);
        DijkstraQueue dijk = new DijkstraQueue(g);


        for (NodeCursor vc = g.nodes(); vc.ok(); vc.next()) {
            Node s = vc.node();

            //nodes in the order in which they are settled
            Stack stack = new Stack();
            //reset the edge dependencies to 0
            for (EdgeCursor ec2 = g.edges(); ec2.ok(); ec2.next()) {
                edgeDelta.setDouble(ec2.edge(), 0);
            }

            // The same per-source reset, covering both the node and the edge dependency maps.
            for (NodeCursor vcTemp = g.nodes(); vcTemp.ok(); vcTemp.next()) {
                Node v = vcTemp.node();
                pred.set(v, new ArrayList());
                delta.setDouble(v, 0);
                vertDelta.setDouble(v, 0);

                if (v != s) {
                    processed.setBool(v, false);
                    sigma.setDouble(v, 0);
                    dist.setDouble(v, Double.MAX_VALUE);
                    tentDist.setDouble(v, Double.MAX_VALUE);
                } else { //v = s
                    sigma.setDouble(v, 1);
                    dist.setDouble(v, 0);
                    processed.setBool(v, true);
                }
            }

            dijk.clear(); //clear

            //initialise pred with the edges leaving s
            for (Edge edge = s.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                Node t = edge.target();
                double c = ec.getDouble(edge);
                if (c == Double.POSITIVE_INFINITY) throw new ArithmeticException("Edge weight between "
                        + s + " and " + t + " overflows double");
                initFromSource(t, edge, c, tentDist, pred, dijk);
            }

            if (!directed) { //in-edges
                for (Edge edge = s.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                    Node t = edge.source();
                    initFromSource(t, edge, ec.getDouble(edge), tentDist, pred, dijk);
                }
            }

            //phase two
            stack.push(s);
            while (!dijk.isEmpty()) {
                Node v = dijk.removeMin();
                stack.push(v);

                dist.setDouble(v, tentDist.getDouble(v));
                processed.setBool(v, true);

                //count the shortest paths to v via its predecessor edges
                ArrayList al = (ArrayList) pred.get(v);
                for (int i = al.size() - 1; i >= 0; i--) {
                    Node t = ((Edge) al.get(i)).opposite(v);
                    sigma.setDouble(v, sigma.getDouble(v) + sigma.getDouble(t));
                }
                if (sigma.getDouble(v) == Double.POSITIVE_INFINITY) throw new ArithmeticException("Number of Paths between " + s +
                        " and " + v + " overflows double");

                for (Edge edge = v.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                    Node w = edge.target();
                    if (!processed.getBool(w)) {
                        double tentD = dist.getDouble(v) + ec.getDouble(edge);
                        double currentTentD = tentDist.getDouble(w);

                        if (tentD == Double.POSITIVE_INFINITY)
                            throw new ArithmeticException("Distance between " + s +
                                    " and " + v + " overflows double");

                        /*
                         * if currentTentD is basically equal to tentD, then both
                         * paths are optimal enough and the edge is added to the
                         * pred list. Otherwise, if tentD is less than currentTentD,
                         * w is relaxed and the edge becomes its only predecessor.
                         */
                        if (Math.abs(tentD - currentTentD) < INSIGNIFICANT_DIFFERENCE) {
                            //add to the pred list
                            ArrayList al2 = (ArrayList) pred.get(w);
                            al2.add(edge);
                            pred.set(w, al2);
                        } else if (tentD < currentTentD) {
                            //relax
                            tentDist.setDouble(w, tentD);
                            if (!dijk.contains(w)) {
                                dijk.insert(w, tentDist.getDouble(w));
                            } else {
                                dijk.decreasePriority(w, tentDist.getDouble(w));
                            }

                            ArrayList al2 = (ArrayList) pred.get(w);
                            al2.clear();
                            al2.add(edge);
                            pred.set(w, al2);
                        }
                    }
                }

                //in edges
                if (!directed) {
                    for (Edge edge = v.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                        Node w = edge.source();

                        if (!processed.getBool(w)) {
                            double tentD = dist.getDouble(v) + ec.getDouble(edge);
                            double currentTentD = tentDist.getDouble(w);

                            if (tentD == Double.POSITIVE_INFINITY) {
                                throw new ArithmeticException("Distance between " + s +
                                        " and " + v + " overflows double");
                            }

                            // In-edges of v are treated as out-edges when the graph is undirected.
                            // The same margin decides between adding a predecessor and relaxing.
                            if (Math.abs(tentD - currentTentD) < INSIGNIFICANT_DIFFERENCE) {
                                ArrayList al2 = (ArrayList) pred.get(w);
                                al2.add(edge);
                                pred.set(w, al2);
                            } else if (tentD < currentTentD) {
                                tentDist.setDouble(w, tentD);
                                if (!dijk.contains(w)) {
                                    dijk.insert(w, tentDist.getDouble(w));
                                } else {
                                    dijk.decreasePriority(w, tentDist.getDouble(w));
                                }

                                ArrayList al2 = (ArrayList) pred.get(w);
                                al2.clear();
                                al2.add(edge);
                                pred.set(w, al2);
                            }
                        }
                    }
                }
            } //end phase two

            //phase three
            //now count the dependencies

            for (; !stack.isEmpty(); ) {
                Node w = (Node) stack.pop();
                ArrayList al = (ArrayList) pred.get(w);
                for (int i = al.size() - 1; i >= 0; i--) {
                    Edge e = (Edge) al.get(i);
                    Node v = e.opposite(w);
                    // The node dependency is accumulated for ns. The edge share on the following
                    // lines uses vertDelta, which is updated by the same formula.
                    double deltar = delta.getDouble(v) + sigma.getDouble(v) * (1 + delta.getDouble(w)) / sigma.getDouble(w);
                    if (deltar == Double.POSITIVE_INFINITY) throw new ArithmeticException("Centrality index of " + v +
                            " too high");
                    delta.setDouble(v, deltar);

                    // vertDelta is built by the same rule as delta above and is used only for the
                    // edge shares.
                    vertDelta.setDouble(v, vertDelta.getDouble(v) + (sigma.getDouble(v) / sigma.getDouble(w)) * (vertDelta.getDouble(w) + 1));
                    edgeDelta.setDouble(e, (sigma.getDouble(v) / sigma.getDouble(w)) * (vertDelta.getDouble(w) + 1));
                    es.setDouble(e, es.getDouble(e) + edgeDelta.getDouble(e));
                }

                // Only nodes other than s add their dependency to ns.
                if (w != s) {
                    double val = ns.getDouble(w) + delta.getDouble(w);
                    if (val == Double.POSITIVE_INFINITY) throw new ArithmeticException("Centrality index of " + w +
                            " too high");
                    ns.setDouble(w, val);
                }
            }

        } //end for all nodes

        g.disposeNodeMap(sigma);
        g.disposeNodeMap(delta);
        g.disposeNodeMap(pred);
        g.disposeNodeMap(tentDist);
        g.disposeNodeMap(dist);
        g.disposeNodeMap(processed);
        g.disposeEdgeMap(edgeDelta);
        g.disposeNodeMap(vertDelta);

    }
}
