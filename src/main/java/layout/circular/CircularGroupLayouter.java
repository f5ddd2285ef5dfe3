/*
 * Turns the original graph into a graph of groups held by this mapper. buildGroups fills
 * representatives (original node to group node), groups (group node to member list) and edgeGroups
 * (group edge to the original edges it stands for), then sets up tracking, subgroups, helper
 * edges, per-group edge sets and a root. In value and custom modes, layoutWithWeights picks a
 * shortest-path tree over the group edges and hands the remaining edges to a PathAugmenter.
 * layoutChildren later gives each tree edge a position in edgeOrder, which sortEdges sorts by.
 * cleanUp removes the helper edges and disposes the maps held on the original graph.
 */
package layout.circular;

import graph.base.Edge;
import graph.base.Embedding;
import graph.base.EdgeMap;
import graph.base.ArcCosts;
import graph.base.NodeList;
import graph.base.Node;
import graph.base.EdgeCursor;
import graph.base.EdgeSet;
import graph.base.Graph;
import graph.base.NodeCursor;
import graph.util.PathAugmenter;
import graph.util.ArrayFactory;
import graph.util.OrderTracker;
import graph.util.Logger2;
import graph.centrality.PathFinder;
import graph.centrality.Decomposer;
import graph.centrality.TreeUtils;
import graph.centrality.ComponentSplitter;
import graph.centrality.ShortestPaths;
import graph.centrality.NodeMarker;
import layout.edge.GraphMapper;

import java.util.Comparator;
import java.util.Hashtable;

/**
 * Partitions a graph into groups of nodes, builds a graph of these groups
 * and orders its nodes and edges.
 */
class CircularGroupLayouter extends GraphMapper
{
    /**
     * Groups the nodes by the values of a node marking.
     */
    public static final byte MODE_BY_VALUE    = 0;
    /**
     * Groups the nodes by biconnected components.
     */
    public static final byte MODE_COMPONENTS  = 1;
    /**
     * Groups the nodes by the values provided for {@link #CUSTOM_GROUPS_KEY}.
     */
    public static final byte MODE_CUSTOM      = 2;

    /**
     * Data provider key for the custom node groups.
     */
    public static final Object CUSTOM_GROUPS_KEY = "y.layout.circular.CircularLayouter.CIRCULAR_CUSTOM_GROUPS_DPKEY";

    /**
     * groups maps each group node to the NodeList of original nodes it holds. subgroups maps it to
     * those members that are ends of original edges between groups. representatives maps each
     * original node back to its group node. visited marks, on the original graph, the nodes
     * already put into a subgroup.
     */
    private Embedding groups, subgroups, representatives, visited;
    /**
     * Maps each group node to the EdgeSet built for it by assignEdgeGroups; it is created on first
     * use and then reused by later calls.
     */
    private Embedding nodeEdges;

    private Graph graph;
    /**
     * Maps each group edge to the EdgeSet of original edges it stands for; an edge whose two ends
     * share a group is in no such set.
     */
    private EdgeMap edgeGroups;
    /**
     * Filled by layoutChildren with, for each tree edge, the order computed for its target; read
     * by the comparator in sortEdges.
     */
    private EdgeMap edgeOrder;
    byte mode, layoutFlag;
    /**
     * Keys are the helper edges that addExtraEdges adds to the original graph, which
     * removeExtraEdges uses to pick out exactly those edges.
     */
    private Hashtable extraEdges;
    /**
     * Group edges left out of the shortest-path tree picked in layoutWithWeights.
     */
    private EdgeSet nonTreeEdges;
    /**
     * Group node chosen by findRoot, the one with the largest member list.
     */
    private Node root;
    private PathAugmenter augmenter;
    /**
     * Created in buildGroups on the original graph and representatives; the public tracking
     * methods all delegate to it, so they need buildGroups to have run.
     */
    private OrderTracker orderer;

    /**
     * Only the group map and the group edge map exist after construction; representatives, the
     * tracker and the other maps are made by buildGroups.
     */
    public CircularGroupLayouter(Graph G)
    {
        this.graph = G;
        groups = createNodeMap();
        edgeGroups = createEdgeMap();
    }

    public void restoreAll()
    {
        orderer.restoreAll();
    }

    public void finishTracking()
    {
        orderer.finish();
    }

    public void markNode(Node n)
    {
        orderer.addNode(n);
    }

    public void unmarkNode(Node n)
    {
        orderer.removeNode((Object)n);
    }

    /**
     * Reads representatives, which exists from buildGroups until cleanUp disposes it.
     */
    public Node getRootOf(Node n)
    {
        return (Node)representatives.get(n);
    }

    NodeList getGroup(Node n)
    {
        return (NodeList)groups.get(n);
    }


    void setGroup(Node n, NodeList group)
    {
        groups.set(n, group);
    }


    NodeList getSubgroup(Node n)
    {
        return (NodeList)subgroups.get(n);
    }

    public void assignEdgeGroups()
    {
        // For each group node in turn, stamps its members with the group number c in nodeGroups.
        // It then collects every edge met at a member whose target carries the same stamp, and
        // stores the set under the group node in nodeEdges.
        NodeCursor nc, ncsub;
        EdgeCursor ec;
        EdgeSet groupEdges;

        // collect the edges inside each group
        if(nodeEdges == null)
            nodeEdges = createNodeMap();
        
        Node curNode;
        NodeList group;
        // Numbers start at 1 so that the zero left in unstamped entries never equals a group
        // number; stamps of earlier groups stay in the array but are smaller than c, so they never
        // match either.
        int c = 1;
        Edge ce;
        int nodeGroups[] = new int[graph.nodeCount() + 1];

        for(nc = nodes(); nc.valid(); nc.next(), c++)
        {
            curNode = nc.node();

            group = getGroup(curNode);

            for(ncsub = group.cursor(); ncsub.valid(); ncsub.next())
            {
                curNode = ncsub.node();
                nodeGroups[curNode.index()] = c;
            }

            groupEdges = new EdgeSet();
            for(ncsub = group.cursor(); ncsub.valid(); ncsub.next())
            {
                curNode = ncsub.node();
                int curNodeGrp = nodeGroups[curNode.index()];

                for(ec = curNode.edges(); ec.valid(); ec.next())
                {
                    ce = ec.edge();
                    int gr = nodeGroups[ce.target().index()];
                    if(gr == curNodeGrp)
                        groupEdges.append(ce);
                }
            }

            // nc.node() is read again because curNode has been moved to a member node by the inner
            // loops.
            nodeEdges.set(nc.node(), groupEdges);
        }
    }

    // collect, for each group node, the nodes incident to its group edges
    void findPathsBetweenGroups()
    {
        EdgeCursor ec, ecsub;
        NodeCursor nc;
        EdgeSet es;
        NodeList group;

        // Both maps are made anew on each call; visited lives on the original graph because it
        // marks original nodes.
        subgroups = createNodeMap();
        visited = graph.createNodeMap();

        Node curNode;
        for(nc = nodes(); nc.valid(); nc.next())
        {
            curNode = nc.node();
            group = new NodeList();
            subgroups.set(curNode, group);
        }

        Edge ce;
        Node curNode1, curNode2;
        ec = edges();
        // Walks every group edge and then each original edge it stands for, adding both ends to
        // the subgroup of their own group node; visited keeps a node that ends several such edges
        // from being added twice.
        while(ec.valid())
        {
            ce = ec.edge();
            es = getEdgeGroup(ce);

            ecsub = es.cursor();
            while(ecsub.valid())
            {
                ce = ecsub.edge();
                curNode1 = ce.source();
                curNode2 = ce.target();
                if(!visited.contains(curNode1))
                {
                    group = getSubgroup((Node)representatives.get(curNode1));
                    group.add(curNode1);
                    visited.set(curNode1, true);
                }
                if(!visited.contains(curNode2))
                {
                    group = getSubgroup((Node)representatives.get(curNode2));
                    group.add(curNode2);
                    visited.set(curNode2, true);
                }
                ecsub.next();
            }
            ec.next();
        }
    }

    EdgeSet getNodeEdges(Node n)
    {
        return (EdgeSet)nodeEdges.get(n);
    }

    // =========================================================================
    EdgeSet getEdgeGroup(Edge n)
    {
        return (EdgeSet)edgeGroups.get(n);
    }

    void setEdgeGroup(Edge n, EdgeSet group)
    {
        edgeGroups.set(n, group);
    }

    // =========================================================================
    public void buildGroups(byte mode)
    {
        // Each mode fills representatives, groups and edgeGroups, and the steps after the switch
        // rely on that order. The tracker is built on representatives, subgroups read edgeGroups,
        // addExtraEdges calls orderer.track so it must follow the tracker, and layoutFromRoot
        // picks the root from the finished groups. An unknown mode builds no groups.
        this.mode = mode;
        representatives = graph.createNodeMap();
        switch(mode)
        {
            case MODE_BY_VALUE:
            {
                // Node values come from NodeMarker in a temporary map, which is disposed once
                // grouping has read it.
                Embedding marks = graph.createNodeMap();
                NodeMarker.mark(graph, marks);
                layoutByValues((ArcCosts)marks);
                graph.dispose(marks);
                break;
            }
            case MODE_COMPONENTS:
                groupByBiconnectedComponents();
                break;
            case MODE_CUSTOM:
                // Custom groups come from the data provider registered on the original graph under
                // CUSTOM_GROUPS_KEY.
                layoutByValues(graph.getDataProvider(CUSTOM_GROUPS_KEY));
                break;
            default:
                break;
        }
        orderer = new OrderTracker(graph, representatives);
        findPathsBetweenGroups();
        addExtraEdges();
        assignEdgeGroups();
        layoutFromRoot();
    }

    protected void layoutByValues(final ArcCosts costs)
    {
        // Grouping must come first, since layoutWithWeights weighs each group edge by the size of
        // its edge group.
        groupByValues(costs);
        layoutWithWeights();
    }

    void groupByValues(final ArcCosts costs)
    {
        // Nodes sharing a non-null value join one group node, found through nodeGroups by the
        // value's equals and hashCode. A node with a null value gets a group node of its own.
        // Example: a and b with value 5 and c with none give two group nodes, {a, b} and {c}.
        Hashtable nodeGroups = new Hashtable();
        NodeCursor nc;
        EdgeSet newGroup;

        Object orderValue;
        Node newGroupNode;
        EdgeCursor ec;

        for(nc = graph.nodes(); nc.valid(); nc.next())
        {
            Node curNode = nc.node();

            orderValue = costs.get(curNode);

            // The null case is kept out of nodeGroups because Hashtable does not accept null keys.
            if(orderValue != null)
            {
                // check if we know the order
                if(!nodeGroups.containsKey(orderValue))
                {
                    // if not, create a new group for it
                    newGroupNode = createNode();
                    nodeGroups.put(orderValue, newGroupNode);
                    NodeList newGroupList = new NodeList();
                    groups.set(newGroupNode, newGroupList);
                    newGroupList.add(curNode);
                    representatives.set(curNode, newGroupNode);
                }
                else
                {
                    // otherwise, add the node to the existing group
                    newGroupNode = (Node)nodeGroups.get(orderValue);
                    ((NodeList)groups.get(newGroupNode)).add(curNode);
                    representatives.set(curNode, newGroupNode);
                }
            }
            else
            {
                // if we do not have an order, put it in a group on its own
                newGroupNode = createNode();
                NodeList newGroupList = new NodeList();
                groups.set(newGroupNode, newGroupList);
                newGroupList.add(curNode);
                representatives.set(curNode, newGroupNode);
            }
        }

        Edge ce;
        Node curNode1, curNode2;
        ec = graph.edges();

        // Edges whose ends share a group are skipped. The others are merged onto one group edge
        // per pair found by edgeTo, so in the example above, edges a→c and b→c both land in the
        // edge group of the single edge from {a, b} to {c}.
        while(ec.valid())
        {
            ce = ec.edge();
            curNode1 = (Node)representatives.get(ce.source());
            curNode2 = (Node)representatives.get(ce.target());

            if(curNode1 == curNode2)
            {
                // nothing to do
            }
            else
            {
                Edge ce2 = curNode1.edgeTo(curNode2);
                if(ce2 == null)
                {
                    ce2 = createEdge(curNode1, curNode2);
                    newGroup = new EdgeSet();
                    newGroup.add(ce);
                    setEdgeGroup(ce2, newGroup);
                }
                else
                {
                    getEdgeGroup(ce2).add(ce);
                }
            }

            ec.next();
        }
    }

    void groupByBiconnectedComponents()
    {
        // Every articulation point becomes a one-node group, and every other biconnected component
        // becomes a group of its non-articulation nodes. A component that is a single edge between
        // two articulation points instead becomes a group edge between their groups. groupNodes
        // maps both articulation nodes and component edge sets to their group nodes.
        Embedding articulationPoints = graph.createNodeMap();
        // compIndex is backed by an int array indexed by edge index; biconnectedComponents writes
        // component numbers into it and returns how many there are.
        EdgeMap compIndex = ArrayFactory.createEdgeMap(new int[graph.edgeCount()]);
        int compCount = ComponentSplitter.biconnectedComponents(graph, compIndex, articulationPoints);
        EdgeSet[] components = ComponentSplitter.componentEdgeLists(graph, compIndex, compCount);
        Hashtable groupNodes = new Hashtable();
        // Indexed by node index; it keeps a node met at several edges of a component from being
        // added to the group more than once.
        boolean[] assigned = new boolean[graph.nodeCount()];
        NodeCursor nc;
        EdgeCursor ec;
        Node curNode, groupNode;
        NodeList group;
        EdgeSet comp, edgeGroup;
        Edge ce;

        // every articulation point forms a group of its own
        for(nc = graph.nodes(); nc.valid(); nc.next())
        {
            curNode = nc.node();
            if(articulationPoints.contains(curNode))
            {
                groupNode = createNode();
                group = new NodeList();
                group.add(curNode);
                groups.set(groupNode, group);
                groupNodes.put(curNode, groupNode);
                representatives.set(curNode, groupNode);
            }
        }

        for(int i = 0; i < components.length; i++)
        {
            comp = components[i];
            // A single-edge component with at most one articulation end falls through and becomes
            // a group of its non-articulation end or ends.
            if(comp.size() == 1)
            {
                ce = comp.firstEdge();
                if(articulationPoints.contains(ce.source()) && articulationPoints.contains(ce.target()))
                {
                    // a single edge between two articulation points
                    Edge groupEdge = createEdge((Node)groupNodes.get(ce.source()), (Node)groupNodes.get(ce.target()));
                    edgeGroup = new EdgeSet();
                    edgeGroup.add(ce);
                    setEdgeGroup(groupEdge, edgeGroup);
                    continue;
                }
            }

            groupNode = createNode();
            group = new NodeList();
            for(ec = comp.cursor(); ec.valid(); ec.next())
            {
                ce = ec.edge();
                Node curNode1 = ce.source();
                if(!assigned[curNode1.index()] && !articulationPoints.contains(curNode1))
                {
                    group.add(curNode1);
                    assigned[curNode1.index()] = true;
                    representatives.set(curNode1, groupNode);
                }
                Node curNode2 = ce.target();
                if(!assigned[curNode2.index()] && !articulationPoints.contains(curNode2))
                {
                    group.add(curNode2);
                    assigned[curNode2.index()] = true;
                    representatives.set(curNode2, groupNode);
                }
            }
            groups.set(groupNode, group);
            // Keyed by the component's EdgeSet; components turned directly into a group edge above
            // get no entry, which the compNode null test below relies on.
            groupNodes.put(comp, groupNode);
        }

        // connect each component group to the groups of its articulation points
        EdgeSet[] edgeComponent = new EdgeSet[graph.edgeCapacity()];
        // edgeComponent, sized by edgeCapacity, maps an edge index to its component's EdgeSet; a
        // component's entries are filled just before its edges are examined, which is all the
        // comparison with comp needs.
        Node[] ends = new Node[2];
        for(int i = 0; i < components.length; i++)
        {
            comp = components[i];
            Node compNode = (Node)groupNodes.get(comp);
            if(compNode != null)
            {
                for(ec = comp.cursor(); ec.valid(); ec.next())
                {
                    edgeComponent[ec.edge().index()] = comp;
                }
                for(ec = comp.cursor(); ec.valid(); ec.next())
                {
                    ends[0] = ec.edge().source();
                    ends[1] = ec.edge().target();
                    for(int k = 0; k < 2; k++)
                    {
                        Node end = ends[k];
                        Node endGroup = (Node)groupNodes.get(end);
                        // For each articulation end, a group edge from the component group to the
                        // articulation group is created only while endGroup.edgeTo(compNode) finds
                        // none. Its edge set holds the end's edges inside this component that lead
                        // to non-articulation nodes, and is empty when there are none.
                        if(articulationPoints.contains(end) && endGroup.edgeTo(compNode) == null)
                        {
                            edgeGroup = new EdgeSet();
                            for(EdgeCursor ecsub = end.adjacentEdges(); ecsub.valid(); ecsub.next())
                            {
                                ce = ecsub.edge();
                                if(!articulationPoints.contains(ce.opposite(end)) && edgeComponent[ce.index()] == comp)
                                {
                                    edgeGroup.add(ce);
                                }
                            }
                            setEdgeGroup(createEdge(compNode, endGroup), edgeGroup);
                        }
                    }
                }
            }
        }
        graph.dispose(articulationPoints);
    }

    // =========================================================================
    // = Group ordering to fit group edges to their ends
    // =========================================================================
    protected void layoutWithWeights()
    {
        // compute the weights
        EdgeMap weights = createEdgeMap();

        // Weighs each group edge by 1/q², with q the size of its edge group, so edges standing for
        // many original edges are cheap: q = 2 gives 0.25 and q = 1 gives 1. q * q is int
        // arithmetic but the division is double, so an empty edge group gives positive infinity
        // rather than an exception.
        EdgeCursor ec = edges();

        while(ec.valid())
        {
            Edge ce = ec.edge();
            int q = getEdgeGroup( ce ).size();
            weights.set(ce, (double)(1. / (q * q) ));

            ec.next();
        }

        // Edges of the tree returned by ShortestPaths.computeTree are flagged in non_ordered by
        // edge index; every unflagged edge goes into nonTreeEdges, which the new PathAugmenter
        // receives.
        EdgeSet tree = ShortestPaths.computeTree(this, weights);
        boolean[] non_ordered = new boolean[edgeCount()];

        this.nonTreeEdges = new EdgeSet();
        Edge ce;
        ec = tree.cursor();

        while(ec.valid())
        {
            ce = ec.edge();
            non_ordered[ce.index()] = true;
            ec.next();
        }

        ec = edges();
        while(ec.valid())
        {
            ce = ec.edge();
            if(non_ordered[ce.index()] == false)
                nonTreeEdges.add(ce);

            ec.next();
        }

        augmenter = new PathAugmenter(this);
        augmenter.setEdges(nonTreeEdges);

        dispose(weights);
    }

    void addExtraEdges()
    {
        // Only in components mode: for each group edge standing for more than one original edge,
        // anchor is the first member of the target group. For the edges made by
        // groupByBiconnectedComponents this is the articulation point. The far ends of its edges
        // are chained in the original graph wherever no edge joins them yet. Example: edges a–x,
        // a–y, a–z give x–y and y–z.
        extraEdges = new Hashtable();
        if(mode == MODE_COMPONENTS)
        {
            EdgeCursor ec = edges();
            while(ec.valid())
            {
                Edge ce = ec.edge();
                EdgeSet es = getEdgeGroup(ce);
                if(es.size() > 1)
                {
                    // connect the far ends of consecutive grouped edges
                    EdgeCursor ecsub = es.cursor();
                    Node anchor = getGroup(ce.target()).firstNode();
                    Node prevNode = ecsub.edge().opposite(anchor);
                    ecsub.next();
                    while(ecsub.valid())
                    {
                        Node nextNode = ecsub.edge().opposite(anchor);
                        if(prevNode.edgeTo(nextNode) == null)
                        {
                            Edge extra = graph.createEdge(prevNode, nextNode);
                            extraEdges.put(extra, Boolean.TRUE);
                        }
                        prevNode = nextNode;
                        ecsub.next();
                    }
                }
                ec.next();
            }
        }
        // Runs in every mode and needs orderer, which buildGroups creates before calling this
        // method.
        orderer.track(representatives);
    }

    EdgeSet placeComponent(Embedding nodeMap, EdgeSet[] es_array)
    {
        // find the largest by edge count
        EdgeSet i = null;
        // Returns the set with the most edges; esize starts at -1 so even an empty set can win,
        // ties keep the earlier set, and an empty array gives null.
        int esize = -1;
        int k;
        EdgeSet l;
        for(k = 0; k < es_array.length; k++)
        {
            l = es_array[k];
            if(l.size() > esize)
            {
                i = l;
                esize = l.size();
            }
        }
        return i;
    }

    // =========================================================================
    // Output routines
    // =========================================================================
    void printGraph()
    {
        Logger2.log("   Nodes " + new NodeList(graph.nodes()));
        Logger2.log("   Edges " + new EdgeSet(graph.edges()));
    }

    void printTree()
    {
        Node curNode;
        NodeCursor nc, ncsub;

        // Logs each group node with its members, then each group edge with the original edges it
        // stands for.
        nc = nodes();
        while(nc.valid())
        {
            curNode = nc.node();
            Logger2.print("node " + curNode + ", subnodes-> [");
            for(ncsub = getGroup(curNode).cursor(); ncsub.valid(); ncsub.next())
            {
                Logger2.print(" " + ncsub.node());
            }
            Logger2.log("]");
            nc.next();
        }

        EdgeCursor ec, ecsub;
        EdgeSet groupEdges;

        ec = edges();
        while(ec.valid())
        {
            Edge ce = ec.edge();
            Logger2.print("edge " + ce + ", subedges-> [");
            groupEdges = getEdgeGroup(ce);

            for(ecsub = groupEdges.cursor(); ecsub.valid(); ecsub.next())
            {
                Logger2.print(" " + ecsub.edge());
            }
            Logger2.log("]");
            ec.next();
        }
    }

    // =========================================================================
    // Post-layout fixes
    // =========================================================================
    void removeExtraEdges()
    {
        EdgeCursor ec = graph.edges();
        while(ec.valid())
        {
            if(extraEdges.containsKey(ec.edge()))
                graph.removeEdge(ec.edge());
            ec.next();
        }
    }

    void cleanUp()
    {
        // After this, representatives and visited are gone, so getRootOf and anything else reading
        // them needs buildGroups to run again.
        removeExtraEdges();
        graph.dispose(representatives);
        graph.dispose(visited);
    }

    // =========================================================================
    // Finds the group node with the largest group as root and makes it the
    // root of the tree.
    // =========================================================================
    protected void findRoot()
    {
        Node curNode, priNode;
        NodeCursor nc;
        priNode = null;
        // Starting at -1 lets the first group node win even when its group is empty; ties keep the
        // earlier node, and with no group nodes root stays null.
        int priDegree = -1;
        for(nc = nodes(); nc.valid(); nc.next())
        {
            curNode = nc.node();
            if(getGroup(curNode).size() > priDegree)
            {
                priNode = curNode;
                priDegree = getGroup(curNode).size();
            }
        }

        root = priNode;
    }

    public Node getRoot()
    {
        return root;
    }

    // =========================================================================
    // The group graph as the radial layout reads it
    // =========================================================================
    /** Builds the groups: a sequence mode of the radial layout is a grouping mode. */
    public void setMode(byte mode)
    {
        // Each call runs the whole buildGroups sequence again.
        buildGroups(mode);
    }

    /** The nodes of the group of group node n. */
    public NodeList childrenOf(Node n)
    {
        return getGroup(n);
    }

    /** The original edges that group edge e stands for. */
    public EdgeSet edgeSetOf(Edge e)
    {
        return getEdgeGroup(e);
    }

    /** Starts laying out the groups one at a time: every group node gets size 1 until set. */
    public void startPhase()
    {
        for(NodeCursor nc = nodes(); nc.valid(); nc.next())
            setNodeSize(nc.node(), 1, 1);
    }

    /** Ends the group layouts: the whole graph shows again. */
    public void endPhase()
    {
        restoreAll();
    }

    /**
     * A new edge map holding for each group edge the angle in degrees at which its target lies
     * around its source: the children of a group node share the circle in proportion to their
     * radii, in edge order.
     */
    public EdgeMap subgroups()
    {
        EdgeMap angles = createEdgeMap();
        for(NodeCursor nc = nodes(); nc.valid(); nc.next())
        {
            Node n = nc.node();
            // A group node's out-edges split 360 degrees by their targets' radii, and each edge
            // gets the middle of its slice: radii 1, 1 and 2 give slices 90, 90 and 180 and angles
            // 45, 135 and 270. If every target has radius 0, the division is 0/0 and the angles
            // are NaN.
            double total = 0;
            for(Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge())
                total += getRadius(e.target());
            double at = 0;
            for(Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge())
            {
                double share = 360.0 * getRadius(e.target()) / total;
                angles.setDouble(e, at + share / 2);
                at += share;
            }
        }
        return angles;
    }

    void layoutFromRoot()
    {
        // findRoot has to choose the root before TreeUtils.setRoot receives it.
        findRoot();
        TreeUtils.setRoot(this, root);
    }

    // =========================================================================
    // Ordering of the edges and children
    // =========================================================================
    void sortEdges()
    {
        // Orders edges by ascending edgeOrder index; edgeOrder is created in layoutChildren, so
        // that method has to run first.
        this.groupByComponents(null, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                Edge e1 = (Edge)o1;
                Edge e2 = (Edge)o2;

                int l1 = edgeOrder.getIndex(e1);
                int l2 = edgeOrder.getIndex(e2);

                if(l1 > l2) return 1;
                if(l1 < l2) return -1;
                return 0;
            }
        });
    }

    /**
     * Checks that the group graph is a tree and records each non-root node's parent. It then
     * visits the nodes in Decomposer's order from the root, letting reorderChildren write an order
     * for every node into cc. Finally each tree edge gets its target's order in edgeOrder.
     */
    private void layoutChildren()
    {
        // the graph must be a tree
        if(!TreeUtils.isTree(this))
            throw (new IllegalArgumentException("Graph must be rooted tree!"));

        // get the parent map
        Embedding parent = createNodeMap();
        NodeCursor nc;
        Node curNode;
        for(nc = nodes(); nc.valid(); nc.next())
        {
            curNode = nc.node();
            if(curNode != this.root)
                parent.set(curNode, curNode.parentCursor().node());
        }

        // decompose the tree
        Embedding p1 = createNodeMap();
        NodeList maxSet = new NodeList();
        maxSet.add(this.root);
        NodeList[] dec = Decomposer.decompose(this, maxSet, p1);
        int i1;
        
        new NodeList(nodes());
        
        Logger2.log("Now calculating child order:");
        // The augmenter is emptied for the visits and given nonTreeEdges back once they end.
        augmenter.reset();
        OrderTracker tracker = new OrderTracker(this, parent);

        edgeOrder = createEdgeMap();
        Embedding cc = createNodeMap();
        for(i1 = 0; i1 < dec.length; i1++)
        {
            nc = dec[i1].cursor();
            while(nc.valid())
            {
                curNode = nc.node();
                tracker.track(curNode);
                Logger2.log("   Visiting node " + curNode);
                Logger2.log("   Current partition ");
                printTree();
                Logger2.log("-----------------------------------");

                reorderChildren(cc);

                nc.next();
            }
        }
        
        tracker.finish();

        augmenter.setEdges(nonTreeEdges);

        Node curNode2;
        Edge ce;
        for(nc = nodes(); nc.valid(); nc.next())
        {
            curNode = nc.node();
            for(ce = curNode.firstOutEdge(); ce != null; ce = ce.nextOutEdge())
            {
                curNode2 = ce.target();
                // Every reorderChildren pass rewrites cc for all nodes, so the orders used here
                // come from the last pass.
                edgeOrder.set(ce, cc.getInt(curNode2));
            }
        }

        dispose(cc);
    }

    private void reorderChildren(Embedding cc)
    {
        // get subcomponents
        Embedding components = createNodeMap();
        // assignComponents numbers the connected parts into components and returns how many there
        // are.
        int componentCount = ComponentSplitter.assignComponents(this, components);
        Logger2.log("    - Reordering children");
        
        OrderTracker tracker = new OrderTracker(this, components);
        
        int offset = 0;
        for(int i = 0; i < componentCount; i++)
        {
            tracker.track(new Integer(i));
            Logger2.log("    - Current Component " + i);
            printTree();
            Logger2.log("---------------------------");
            // Each component gets startOrder equal to the sum of augmenterSize() read after the
            // earlier ones: sizes 4 then 3 give starts 0 and 4.
            placeComponent(cc, offset);
            offset += augmenterSize();
        }
        
        tracker.finish();
        printTree();
        dispose(components);
    }

    private void placeComponent(Embedding cc, int startOrder)
    {
        // The diameter path found by PathFinder takes positions 0 to ccsize - 1; forward and
        // backward are the next free slots before its front and after its back.
        EdgeSet diameterEdges = PathFinder.findDiameter(this);
        NodeList diameter = PathFinder.edgesToNodes(diameterEdges);
        Logger2.log(3, "      - Found path " + diameter);

        int ccsize = diameter.size();
        int forward = -1;
        int backward = 0;
        NodeList placedNodes = new NodeList();
        
        // Both arrays are indexed by node index and sized by augmenterSize().
        boolean[] isPlaced = new boolean[augmenterSize()];
        int[] pos = new int[augmenterSize()];
        NodeCursor nc;
        Node ce;
        int rep;
        rep = 0;
        for(nc = diameter.cursor(); nc.valid(); nc.next())
        {
            ce = nc.node();
            isPlaced[ce.index()] = true;
            pos[ce.index()] = rep;
            rep++;
        }
        
        backward = ccsize;
        NodeCursor ncn;
        
        for(nc = nodes(); nc.valid(); nc.next())
        {
            ce = nc.node();
            // try to wedge it into place
            int rw = 0;
            int lw = 0;
            int conn;
            
            if(isPlaced[ce.index()])
                continue;
            
            Logger2.log(4, "      - Augmenting node " + ce);
            // A node is weighed by its placed neighbors: rw sums their distances from the front
            // slot and lw their distances from the back slot. It goes to the end with the smaller
            // sum, or to the back on a tie or with no placed neighbor. Example: on a path at 0, 1,
            // 2, a node next to position 0 has rw 1 and lw 3, so it takes -1 and forward becomes
            // -2.
            for(ncn = ce.neighbors(); ncn.valid(); ncn.next())
            {
                conn = ncn.node().index();
                if(isPlaced[conn])
                {
                    rw += (pos[conn] - forward);
                    lw += (backward - pos[conn]);
                }
            }
            
            Logger2.log("       + Weight for front is " + rw);
            Logger2.log("       + Weight for back is " + lw);
            
            if(rw < lw)
            {
                pos[ce.index()] = forward;
                forward--;
            } else
            {
                pos[ce.index()] = backward;
                backward++;
            }
            Logger2.log("       + Set to position " + pos[ce.index()]);
            isPlaced[ce.index()] = true;
            Logger2.log("       + Free positions at " + forward + " and " + backward );
                
        }
        
        for(nc = nodes(); nc.valid(); nc.next())
        {
            ce = nc.node();
            // Subtracting forward + 1 shifts the lowest used slot to 0 before startOrder is added:
            // with forward at -2, the node at -1 gets 0 and the path nodes get 1 to 3.
            cc.set(ce, (pos[ce.index()] - forward - 1) + startOrder);
            Logger2.log("      - Current order for " + ce + " is " + cc.getInt(ce));
        }
    }

}
