/*
 * Finds a path of nodes through a graph and extends it into an order of nodes. layout gathers leaf
 * edges depending on the enabled and active flags, runs findCenter, then removes the gathered
 * edges from G. findCenter takes nodes from a degree-keyed queue and adds edges among a taken
 * node's neighbors when fewer than degree - 1 are found. It then lists the nodes along a diameter
 * path and hands the list to rebalance, which inserts further nodes next to an already positioned
 * neighbor.
 */
package layout.circular;

import graph.base.Edge;
import graph.base.Embedding;
import graph.base.EdgeMap;
import graph.base.ListCell;
import graph.base.NodeList;
import graph.base.Node;
import graph.base.EdgeCursor;
import graph.base.EdgeSet;
import graph.base.Graph;
import graph.base.NodeCursor;
import graph.util.PathAugmenter;
import graph.util.Measure;
import graph.util.queue.NodeQueue;
import graph.centrality.ComponentSplitter;
import graph.centrality.Layouter;
import graph.centrality.PathFinder;

class TreeCenterLayouter implements Layouter
{
    // =========================================================================
    // = Layout procedure
    // =========================================================================
    Graph graph;
    /**
     * setActive(true) also sets enabled and setEnabled(false) also clears active, so active is
     * never true while enabled is false.
     */
    boolean active = false, enabled = false;

    public TreeCenterLayouter()
    {
    }

    public NodeCursor layout(Graph G)
    {
        this.graph = G;

        // With both flags false, the edges from findLeafEdges plus the one from findLeafEdge are
        // gathered; with only enabled set, just findLeafEdges; with active set, nothing. The
        // gathered edges stay in G while findCenter runs and are removed afterwards.
        EdgeSet removeThese = new EdgeSet();
        if (!isActive())
            removeThese = ComponentSplitter.findLeafEdges(G);

        if (!isEnabled())
            removeThese.append(ComponentSplitter.findLeafEdge(G));

        NodeList result = findCenter();

        while (!removeThese.isEmpty())
        {
            G.removeEdge(removeThese.pollFirst());
        }

        return result.cursor();
    }

    public void setEnabled(boolean e)
    {
        this.enabled = e;
        if (!enabled) //deactivate
            this.active = false;
    }

    public boolean isActive()
    {
        return this.active;
    }

    public void setActive(boolean p)
    {
        this.active = p;
        if (this.active) //activate
            this.enabled = true;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    // =========================================================================
    // = Path finding and rebalancing procedure
    // =========================================================================
    NodeList findCenter()
    {
        // With fewer than three nodes, all of them are returned in graph order, and neither the
        // path search nor rebalance runs.
        if (graph.nodeCount() < 3)
        {
            return new NodeList(graph.nodes());
        }

        NodeCursor nc;
        EdgeCursor ec;

        Integer degInt;

        Embedding remDegree = graph.createNodeMap();
        Embedding discovered = graph.createNodeMap();

        // marks the edges created here
        EdgeMap newEdges = graph.createEdgeMap();
        // create a node queue
        NodeQueue tq = new NodeQueue(graph, new DegreeMeasure(), 0, getMaxDegree(graph));
        
        Node curNode;
        // np counts down from nodeCount and the loop stops once it reaches 3, so nodeCount - 3
        // nodes are taken, and none when there are exactly three.
        int np, r = graph.nodeCount();

        EdgeSet compEdges = new EdgeSet();

        Edge ce;
        Node curNodeITh, n, t;
        EdgeSet newEdge = new EdgeSet();
        PathAugmenter augmenter = new PathAugmenter(graph);

        // remove the nodes in the order of the queue
        for (np = r; np > 3; np--)
        {
            compEdges = new EdgeSet();
            curNode = tq.take();

            // np doubles as a round stamp: it drops by one each round, so remDegree equals np only
            // for neighbors of the node taken in this round, and discovered is reset for just
            // those.
            degInt = new Integer(np);
            nc = curNode.neighbors();
            while (nc.valid())
            {
                curNodeITh = nc.node();
                remDegree.set(curNodeITh, degInt);
                discovered.set(curNodeITh, false);
                nc.next();
            }

            // collect the edges between the neighbors
            nc = curNode.neighbors();
            while (nc.valid())
            {
                t = nc.node();
                ec = t.edges();
                while (ec.valid())
                {
                    ce = ec.edge();
                    // Only edges whose ends are both neighbors of the current node are collected;
                    // discovered marks the nodes these edges touch.
                    if (remDegree.getInt(ce.source()) == np && remDegree.getInt(ce.target()) == np)
                    {
                        compEdges.add(ce);
                        discovered.set(ce.source(), true);
                        discovered.set(ce.target(), true);
                    }

                    ec.next();
                }
                nc.next();
            }

            // too few edges between the neighbors: add new ones
            if (compEdges.size() < (curNode.degree() - 1))
            {
                n = null;
                nc = curNode.neighbors();
                while (nc.valid())
                {
                    t = nc.node();
                    if (remDegree.getInt(t) == np && !discovered.contains(t))
                    {
                        if (n == null)
                            n = t;
                        else
                        {
                            // connect two undiscovered neighbors
                            ce = graph.createEdge(n, t);
                            newEdges.set(ce, true);
                            compEdges.add(ce);
                            n = null;
                        }
                    }
                    nc.next();
                }

                // connect the remaining undiscovered neighbor
                if (n != null)
                {
                    nc = curNode.neighbors();

                    while (nc.valid())
                    {
                        t = nc.node();
                        if (n != t && t.edgeTo(n) == null)
                        {
                            ce = graph.createEdge(n, t);
                            newEdges.set(ce, true);
                            compEdges.add(ce);
                            break;
                        }
                        nc.next();
                    }
                }

                if (compEdges.size() < (curNode.degree() - 1))
                {
                    // Starting at Integer.MAX_VALUE makes the first neighbor bestSelect at once.
                    int count = Integer.MAX_VALUE;
                    Node bestSelect = null;
                    nc = curNode.neighbors();
                    while (nc.valid())
                    {
                        t = nc.node();
                        if (t.degree() < count)
                        {
                            bestSelect = t;
                            count = t.degree();
                        }
                        nc.next();
                    }

                    // if even that does not work, connect the
                    // neighbor of lowest degree to the others
                    nc = curNode.neighbors();
                    while (nc.valid())
                    {
                        t = nc.node();
                        if (bestSelect.edgeTo(t) == null && bestSelect != t)
                        {
                            ce = graph.createEdge(bestSelect, t);
                            newEdges.set(ce, true);
                            compEdges.add(ce);
                            if (compEdges.size() >= (curNode.degree() - 1))
                                break;
                        }
                        nc.next();
                    }
                }
            }

            nc = curNode.neighbors();

            // Neighbors get lowered queue keys, and both ends of each edge created here are
            // inserted again, because their degrees changed.
            while (nc.valid())
                {  // update the queue priorities
                tq.decrease(nc.node());
                nc.next();
            }

            ec = compEdges.cursor();
            while (ec.valid())
            {
                ce = ec.edge();
                if (newEdges.getBoolean(ce))
                {  // re-queue the ends of new edges
                    tq.insert(ce.source());
                    tq.insert(ce.target());
                }
                ec.next();
            }

            // newEdge gathers the compEdges of every round, both existing edges and created ones;
            // newEdges tells the two kinds apart.
            newEdge.addAll(compEdges);

            augmenter.addNode(curNode);
        } // end for

        augmenter.reset();

        tq.dispose();

        ec = newEdge.cursor();
        while (ec.valid())
        {
            ce = ec.edge();
            if(ce.hidden() != null)
            {
                if (newEdges.getBoolean(ce))
                    graph.removeEdge(ce);
                else
                    graph.hideEdge(ce);
            }
            ec.next();
        }

        // The walk starts at the end of the first diameter edge not shared with the second, so
        // each opposite step moves along the path: edges (v, u) then (v, w) start at u and give u,
        // v, w. With no second edge the first edge's target is used, and when ece1 is null,
        // graph.firstNode().
        EdgeSet endPath = PathFinder.findDiameter(graph);
        NodeList resultPath = new NodeList();

        // start at the end of the first edge not shared with the second one
        Edge ece1, ece2;
        ece1 = (Edge) endPath.get(0);
        ece2 = (Edge) endPath.get(1);
        Node aimNode;
        
        if (ece2 != null && ece1.source() != ece2.source() && ece1.source() != ece2.target())
        {
            aimNode = ece1.source();
        } else
        {
            aimNode = ece1 != null ? ece1.target() : graph.firstNode();
        }

        resultPath.add(aimNode);
        for (ec = endPath.cursor(); ec.valid(); ec.next())
        {
            ce = ec.edge();
            aimNode = ce.opposite(aimNode);
            resultPath.add(aimNode);
        }

        ec = newEdge.cursor();
        while (ec.valid())
        {
            ce = ec.edge();
            if(newEdges.getBoolean(ce) == false && ce.hidden() == null)
                graph.unhideEdge(ce);
            ec.next();
        }

        graph.dispose(discovered);
        graph.dispose(newEdges);
        graph.dispose(remDegree);

        // rebalance inserts into resultPath in place, so the returned list includes the nodes it
        // adds.
        this.rebalance(resultPath);

        return resultPath;
    }

    /**
     * Returns at once when the path already has as many nodes as the graph. Otherwise each path
     * node's list cell goes into position, and each node polled from the queue is inserted at the
     * cell of its first positioned neighbor. It goes before that cell when curNode has an edge to
     * the cell's node, after it otherwise. A node with no positioned neighbor gets no cell, but
     * its unpositioned neighbors are queued either way.
     */
    void rebalance(NodeList resPath)
    {
        // check if the result is incomplete
        if (resPath.size() >= graph.nodeCount())
            return;

        Embedding position = graph.createNodeMap();
        
        for(ListCell lc = resPath.firstCell(); lc != null; lc = lc.next())
        {
            position.set((Node)lc.value(), lc);
        }
        
        // add unpositioned nodes around
        NodeQueue nq = new NodeQueue(graph, new UnplacedCounter(position), 0, 
                                        resPath.size(), new UnplacedCounter(position));
        
        while (!nq.isEmpty())
        {
            // take the first node
            Node curNode = nq.poll();

            // insert it next to a neighbor node with assigned position
            NodeCursor nc;
            ListCell lc = null;
            Node ttNode, curNeighbor;
            for (nc = curNode.neighbors(); nc.valid(); nc.next())
            {
                curNeighbor = nc.node();
                lc = (ListCell) position.get(curNeighbor);
                if (lc == null)
                    continue;

                ttNode = (Node)resPath.cellAt(lc).value();

                if (curNode.edgeTo(ttNode) != null)
                {
                    // connected to the node of that cell: insert before
                    ListCell lc2 = resPath.insertBefore(curNode, lc);
                    // Recording the new cell lets later nodes be placed next to this one.
                    position.set(curNode, lc2);
                    break;
                } else
                {
                    // otherwise: insert after
                    ListCell lc2 = resPath.insertAfter(curNode, lc);
                    position.set(curNode, lc2);
                    break;
                }
            }

            // put its neighbors into the queue
            for (nc = curNode.neighbors(); nc.valid(); nc.next())
            {
                curNeighbor = nc.node();
                if (position.get(curNeighbor) == null)
                {
                    nq.insert(curNeighbor);
                }
            }
        }
        graph.dispose(position);
        nq.dispose();
    }

    /**
     * Gives the upper key bound for the degree queue; 0 for a graph without nodes.
     */
    int getMaxDegree(Graph G)
    {
        int max = 0;
        for (NodeCursor nc = G.nodes(); nc.valid(); nc.next())
        {
            max = Math.max(max, nc.node().degree());
        }
        return max;
    }

// =============================================================================
// 	->			Private classes      				    <-
// =============================================================================
    static class DegreeMeasure extends Measure
    {
        /**
         * The queue key is the node's current degree.
         */
        @Override
        public int measure(Object o)
        {
            Node n = (Node) o;
            return n.degree();
        }
    }

    /**
     * measure returns how many neighbors of a node have an entry in placed, and isExcluded is true
     * for nodes that have no entry.
     */
    class UnplacedCounter extends Measure
    {
        Embedding placed;

        UnplacedCounter(Embedding placed)
        {
            this.placed = placed;
        }

        @Override
        public int measure(Object o)
        {
            Node n = (Node) o;
            int unplacedCount = 0;
            NodeCursor nc = n.neighbors();
            while (nc.valid())
            {
                if (placed.get(nc.node()) != null)
                    unplacedCount++;
                nc.next();
            }
            return unplacedCount;
        }

        @Override
        public boolean isExcluded(Object o)
        {
            return (placed.get((Node)o) == null);
        }
    }
}
