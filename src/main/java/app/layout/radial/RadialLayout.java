/*
 * Lays out a tree radially around a chosen root in two passes. After checking that the graph is a
 * tree, layout picks a root and turns edges to point away from it. It also gives every node a
 * NodeInfo in an array indexed by node index. layoutSubtree then works bottom-up: it widens
 * children until their angular extents fit the parent's span, rotates each child's outline into
 * the parent's frame and takes a convex hull as the parent's outline. placeNodes then works
 * top-down from the root at the origin, turning stored offsets into absolute positions. The turned
 * edges are reversed at the end. The tree and nodeInfos fields are shared by all helpers and are
 * only valid after layout sets them.
 */
package app.layout.radial;

import graph.base.BaseGraph;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.ItemIterator;
import graph.base.ItemList;
import graph.base.ListCell;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NotATreeException;
import graph.centrality.TreeUtils;
import graph.geom.GeometryUtils;
import layout.geom.Point;
import layout.edge.Graph;
import layout.edge.AbstractLayouter;
import graph.layout.LayoutUtils;
import graph.util.Logger2;

import java.util.Arrays;
import java.util.Comparator;

public class RadialLayout extends AbstractLayouter {

    /**
     * Spans are in degrees. The 360 root default can only come from this initializer, because both
     * span setters clamp to 1..359.
     */
    private double childSpan = 340;
    private double rootSpan = 360;
    
    /**
     * Added to the parent's node radius to give each child's starting distance from its parent;
     * setNodeDistance does not clamp it.
     */
    private double nodeDistance = 40;
    
    private boolean useAveragedSize = false;
    /**
     * Growth per round in balanceChildren: each child's radius is multiplied by 1 + spreadFactor,
     * so with 0.5 a radius of 100 becomes 150, then 225.
     */
    private double spreadFactor = 0.5;
        
    private byte rootStrategy = RadialLayout.ROOT_STRATEGY_DEFAULT;
        
    /**
     * Chooses between sorting edges by actual position angle and the alternating order by angular
     * size in sortChildren.
     */
    private boolean sortByAngle = false;
    
    public boolean isSortByAngle() {
        return sortByAngle;
    }

    public void setSortByAngle(boolean sortByAngle) {
        this.sortByAngle = sortByAngle;
    }
    
    public void setRootStrategy(byte rootStrategy) {
        this.rootStrategy = rootStrategy;
    }
    
    public byte getRootStrategy() {
        return rootStrategy;
    }
    
    /**
     * Values are clamped to 1..359, e.g. 400 becomes 359 and 0 becomes 1.
     */
    public void setChildSpan(int span) {
        if(span < 1) {
            span = 1;
        }
        if(span > 359) {
            span = 359;
        }
        childSpan = span;
    }
    
    public void setRootSpan(int span) {
        if(span < 1) {
            span = 1;
        }
        if(span > 359) {
            span = 359;
        }
        rootSpan = span;
    }
    
    public int getRootSpan() {
        return (int)rootSpan;
    }
    
    public int getChildSpan() {
        return (int)childSpan;
    }
    
    public void setUseAveragedSize(boolean enabled) {
        useAveragedSize = enabled;
    }
    
    public boolean isUseAveragedSize() {
        return useAveragedSize;
    }
    
    /**
     * Non-positive factors become 0.05 and anything above 1 becomes 1.0, so each growth round
     * enlarges radii by 5 to 100 percent.
     */
    public void setSpreadFactor(double factor) {
        if(factor <= 0.0) {
            factor = 0.05;
        }
        if(factor > 1.0) {
            factor = 1.00;
        }
        spreadFactor = factor;
    }
    
    public double getSpreadFactor() {
        return spreadFactor;
    }
    
    public void setNodeDistance(int distance) {
        nodeDistance = distance;
    }
    
    public int getNodeDistance() {
        return (int)nodeDistance;
    }
    
    /**
     * Set by layout before any helper runs; chooseRoot, getNodeRadius and the edge ordering all
     * read it.
     */
    protected Graph tree;
    
    @Override
    public void layout(Graph G) {
        // The check happens before any field or graph state is touched, so a non-tree leaves the
        // graph unchanged.
        if(!TreeUtils.isTree(G)) {
            throw new NotATreeException("Graph is not a tree");
        }
                
        tree = G;
        // Must follow the assignment of tree, since every root strategy reads that field.
        Node root = chooseRoot();
        // Edges returned here were turned to lead away from the root; they are turned back once
        // layout finishes.
        EdgeSet m_edges = TreeUtils.queueEdges(G, root);

        LayoutUtils.clearLayout(G);

        // One record per node. The array is sized by the node count at this point, so node indices
        // are expected to stay below it.
        nodeInfos = new NodeInfo[G.nodeCount()];
        NodeCursor cursor = G.nodes();
        while (cursor.valid()) {
            Node n = cursor.node();
            if(n != root) {
                // parents() finds the parent only because queueEdges has already turned edges away
                // from the root. The child's initial radius is nodeDistance plus the parent's node
                // radius.
                Node parent = n.parents().node();
                setNodeInfo(n, new NodeInfo(nodeDistance + getNodeRadius(parent)));
            } else {
                setNodeInfo(n, new NodeInfo(nodeDistance));
            }
            cursor.next();
        }
        
        // Order matters: offsets are computed bottom-up first. The root is then pinned at the
        // origin, and placeNodes turns offsets into positions from there.
        layoutSubtree(root);
        G.setPosition(root, 0, 0);
        placeNodes(root);
        
        // Each edge turned by queueEdges is reversed back, restoring the caller's edge directions.
        while(!m_edges.isEmpty()) {
            G.reverseEdge(m_edges.pop());
        }       
    }
    
    @Override
    public boolean isApplicable(Graph G) {
        return TreeUtils.isTree(G);
    }

    /**
     * Values for setRootStrategy; chooseRoot treats any other value like the default.
     */
    public static final byte ROOT_STRATEGY_DEFAULT = 0;
    public static final byte ROOT_STRATEGY_FIRST = 1;
    public static final byte ROOT_STRATEGY_SECOND = 2;
    
    /**
     * A record containing geometric info about a single node in the
     * layout: its angle, its convex hull, and its positioning point
     *
     */
    public static class NodeInfo {

        public double leftAngle;
        public double rightAngle;
        /**
         * Added to the child's total angle and to its rotation offset in layoutSubtree.
         */
        public double extraAngle;
        /**
         * Distance from the parent to the left edge of this node's outline. It starts from
         * nodeDistance and grows in balanceChildren.
         */
        public double radius;
        
        /**
         * Before rotation, the node centre inside its own outline. After layoutSubtree, the centre
         * relative to the parent. After placeNodes, that offset rotated into world direction.
         */
        double offsetX, offsetY;
        
        /**
         * Convex outline of the node and its subtree, shifted so its minimum corner is at the
         * origin.
         */
        ItemList outline;

        NodeInfo(double radius) {
            this.radius = radius;
            this.outline = new ItemList();
        }
        
        /**
         * The full angular width a child claims around its parent, used for placement and for the
         * alternating edge order.
         */
        public double totalAngle() {
            return leftAngle + rightAngle + extraAngle;
        }
    }

    protected NodeInfo getNodeInfo(Node n) {
        return nodeInfos[n.index()];
    }

    /**
     * Choose a root node of the tree.
     * @return the root node
     */
    protected Node chooseRoot() {
        switch (rootStrategy) {
            case ROOT_STRATEGY_DEFAULT:
                return TreeUtils.center(tree);
            case ROOT_STRATEGY_FIRST:
                return TreeUtils.firstCenter(tree);
            case ROOT_STRATEGY_SECOND:
                return TreeUtils.secondCenter(tree);
            default:
                return TreeUtils.center(tree);
        }
    }

    /**
     * Try to make all the children of a specified node have a similar,
     * pleasingly-even amount of space between them.
     * @param parent the parent node whose children should be homogenized
     */
    protected void balanceChildren(Node parent) {
        double span = getSpan(parent);
        double totalAngle;
        // Each round pushes every child farther out and re-measures with sumOffsets, which
        // overwrites leftAngle and rightAngle. The loop only ends once the summed angles fit
        // within the span.
        while (true) {
            totalAngle = sumOffsets(parent);
            if (totalAngle > span) {
                // boost all children until they fit into the span
                NodeCursor cursor = parent.children();
                while (cursor.valid()) {
                    Node child = cursor.node();
                    NodeInfo info = getNodeInfo(child);
                    info.radius *= (1.0 + spreadFactor);
                    cursor.next();
                }
            } else {
                break;
            }
        }

        // now, figure out how much extra angle to give each node, and
        // offset each appropriately
        double extra = ((span - totalAngle) / (2 * (parent.degree() - parent.inDegree())));
        double previous = 0;
        // Each child gets the same extra on both sides: the leftover span divided by twice the
        // child count. For example, span 340, total 240 and 5 children give 10 per side, so the
        // totals add up to exactly the span. A node with no children divides by zero and gets an
        // infinite value, which is unused because this loop then visits nothing.
        NodeCursor cursor = parent.children();
        while (cursor.valid()) {
            Node child = cursor.node();
            NodeInfo info = getNodeInfo(child);
            info.leftAngle += extra;
            info.rightAngle += extra;
            previous += info.leftAngle + info.rightAngle;
            
            cursor.next();
        }
        sortChildren(parent);
    }

    /**
     * Reorder the edges on a node, either by angle or alternating by
     * the angle they occupy.
     */
    protected void sortChildren(Node parent) {
        // Runs after the children's angles are final, so the alternating order sees the balanced
        // totals.
        if (sortByAngle) {
            sortEdgesByAngle(parent);
        } else {
            orderEdgesAlternating(parent);
        }
    }

    /**
     * Returns the direction from p1 to p2 in radians, in the range -π to π, as given by atan2.
     */
    static double angleBetween(Point p1, Point p2) {
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        return Math.atan2(dy, dx);
    }

    /**
     * Sort the edges by the angle of each target node around the parent,
     * measured from the direction towards the parent's own parent.
     */
    private void sortEdgesByAngle(final Node parent) {
        final Graph g = (Graph)parent.graph();
        final Point center = g.getPosition(parent);
        // Only a node with an in-edge has a grandparent direction to measure from; the root has
        // none.
        final Point parent_loc = parent.inDegree() > 0 ?
                g.getPosition(parent.parentEdge().source()) : null;
        // The root measures from π, the negative x direction.
        final double baseAngle = 
            parent_loc == null ? Math.PI : angleBetween(center,parent_loc);
        parent.sortEdges(new Comparator() {
            public int compare(Object arg_0, Object arg_1) {
                Point l0 = g.getPosition(((Edge)arg_0).target());
                Point l1 = g.getPosition(((Edge)arg_1).target());
                double a0 = angleBetween(center,l0);
                // Angles below the base are moved up by a full turn, so every angle is counted
                // counterclockwise starting at the base direction.
                if (a0 < baseAngle) {
                    a0 += 2 * Math.PI;
                }
                double a1 = angleBetween(center, l1);
                if (a1 < baseAngle) {
                    a1 += 2 * Math.PI;
                }
                // Returns 1 when a0 is smaller, so edges end up in descending angle order.
                return a0 < a1 ? 1 : ( a0 > a1 ? -1 : 0 );
            }
        });
    }

    /**
     * Reorder the edges on a node so that they alternate in the array
     * based on the angle they occupy.
     */
    private void orderEdgesAlternating(Node parent) {
        // degree counts every edge, including the parent edge, whose target is this node itself.
        Edge[] edges = new Edge[parent.degree()];
        int count = 0;
        EdgeCursor cursor = parent.edges();
        while (cursor.valid()) {
            edges[count] = cursor.edge();
            cursor.next();
            count++;
        }
        // Ascending by the target's total angle, using OffsetComparator.
        Arrays.sort(edges, new OffsetComparator());
        for (int i = 0; i < edges.length; i++) {
            tree.unroute(edges[i]);
        }
        // Even positions are routed upward and then odd positions downward, so the widest edges
        // end up in the middle. For example, 5 edges are routed in the order 0, 2, 4, 3, 1, and 4
        // edges in the order 0, 2, 3, 1.
        for (int i = 0; i < edges.length; i += 2) {
            tree.route(edges[i]);
        }
        int startAt = edges.length - 1;
        if (startAt % 2 == 0) {
            // we don't want to add the last edge in the array twice, so bump
            // the starting point by one if necessary
            startAt--;
        }
        for (int i = startAt; i > 0; i -= 2) {
            tree.route(edges[i]);
        }
    }

    /**
     * Orders edges by their target's totalAngle, smallest first; equal totals compare as 0.
     */
    class OffsetComparator implements Comparator {
        public int compare(Object arg0, Object arg1) {
            Node child0 = ((Edge)arg0).target();
            Node child1 = ((Edge)arg1).target();
            double ofs0 = getNodeInfo(child0).totalAngle();
            double ofs1 = getNodeInfo(child1).totalAngle();
            double diff = ofs0 - ofs1;
            if (diff > 0) {
                return 1;
            } else if (diff < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    protected double getSpan(Node parent) {
        // A node with no in-edge is the root and uses rootSpan.
        if(parent.inDegree() == 0) {        
            return rootSpan;
        }
        // A node with one parent and one child is limited to 180 degrees, e.g. childSpan 340
        // becomes 180.
        if(parent.degree() == 2) {
            return Math.min(180.0, childSpan);
        }        
        return childSpan;
    }
    
    /**
     * Computes the left and right angles that each child's outline occupies
     * as seen from its reference point, and returns their sum.
     */
    protected double sumOffsets(Node parent) {
        double totalAngle = 0;
        
        double border = getNodeRadius(parent);
        EdgeCursor cursor = parent.outEdges();
        while (cursor.valid()) {
            Node child = (cursor.edge().target());
            NodeInfo info = getNodeInfo(child);
            // The reference point is where the parent sits in the child's outline frame: radius to
            // the left of the outline, level with the child's centre. Rays from there to the
            // outline's tangent points bound the child's angle.
            double refX = -info.radius;
            double refY = (double)info.offsetY;
            
            ItemList outline = info.outline;
            
            double hullSlope;
            double maxSlope;
            ListCell cell;
            Point last, q;

            hullSlope = 0;
            maxSlope = hullSlope + 1;
            cell = outline.firstCell();
            last = (Point)cell.item();
            q = null;
            // Walks forward along the outline until the ray slope from the reference point stops
            // exceeding the hull edge slope; q is then the upper tangent vertex.
            while (maxSlope > hullSlope) {
                q = last;
                cell = outline.next(cell);
                last = (Point)cell.item();
                hullSlope = (last.y() - q.y()) / (last.x() - q.x());
                maxSlope = (q.y() - refY) / (q.x() - refX);
            }
            // The tangent slope becomes an angle and is negated, so that both sides contribute a
            // positive width to the total.
            info.leftAngle = -GeometryUtils.normalizeAngle(Math.atan(maxSlope));
            
            hullSlope = 0;
            maxSlope = hullSlope - 1;
            cell = outline.firstCell();
            last = (Point)cell.item();
            // Skips the first vertices that share the first point's x, so the backward walk starts
            // beyond that vertical run.
            while (((Point)cell.next().item()).x() == last.x()) {
                cell = cell.next();
                last = (Point)cell.item();
            }
            
            // Walks backward in the same way until the ray slope is no longer below the hull
            // slope, giving the lower tangent vertex.
            while (maxSlope < hullSlope) {
                q = last;
                cell = outline.previous(cell);
                last = (Point)cell.item();
                hullSlope = (last.y() - q.y()) / (last.x() - q.x());
                maxSlope = (q.y() - refY) / (q.x() - refX);
            }
            info.rightAngle = GeometryUtils.normalizeAngle(Math.atan(maxSlope));
                        
            totalAngle += info.leftAngle + info.rightAngle;
            cursor.next();
        }
        
        return totalAngle;
    }
        
    private NodeInfo[] nodeInfos;

    void setNodeInfo(Node n, NodeInfo info) 
    {
        nodeInfos[n.index()] = info;
    }
    
    /**
     * Builds a square outline of side twice the node radius, with its centre as the offset.
     */
    void setLeafGeometry(Node n) {
        NodeInfo info = getNodeInfo(n);
        double size = 2.0 * getNodeRadius(n);
        
        ItemList outline = new ItemList();
        outline.add(new Point(0, 0));
        outline.add(new Point(0, size));
        outline.add(new Point(size, size));
        outline.add(new Point(size, 0));

        info.outline = outline;
        info.offsetX = size / 2.0;
        info.offsetY = size / 2.0;
    }

    void computeBounds(Node n) {
        // Only a node with no edges at all, a single-node tree, takes this branch. A leaf with a
        // parent edge goes through the general path below without children.
        if(n.degree() == 0) {
            setLeafGeometry(n);
            return;
        }

        NodeInfo info = getNodeInfo(n);
        
        double radius = getNodeRadius(n);

        // A square of half-width radius around the node centre, joined by the child outlines.
        // These were already rotated by layoutSubtree into this node's frame, with the node at the
        // origin.
        ItemList interior = new ItemList();
        interior.add(new Point(-radius, -radius));
        interior.add(new Point(-radius, radius));
        interior.add(new Point(radius, -radius));
        interior.add(new Point(radius, radius));
        NodeCursor cursor = n.children();
        while (cursor.valid()) {
            Node child = cursor.node();
            NodeInfo childInfo = getNodeInfo(child);
            interior.addAll(childInfo.outline);
            cursor.next();
        }

        // The hull is the new subtree outline, still centred on this node.
        ItemList b = GeometryUtils.convexHull(interior);

        // normalize offset
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        ItemIterator bc = b.iterator();
        while (bc.valid()) {
            Point p = (Point)bc.item();
            if (p.x() < minX) {
                minX = p.x();
            }
            if (p.x() > maxX) {
                maxX = p.x();
            }
            if (p.y() < minY) {
                minY = p.y();
            }
            if (p.y() > maxY) {
                maxY = p.y();
            }
            bc.next();
        }
        @SuppressWarnings("unused")
        double width = maxX - minX;
        @SuppressWarnings("unused")
        double height = maxY - minY;
        // The hull is shifted so its minimum corner lands at the origin.
        ItemList copy = new ItemList();
        bc = b.iterator();
        while (bc.valid()) {
            Point p = (Point)bc.item();
            copy.add(new Point(p.x() - minX, p.y() - minY));
            bc.next();
        }

        info.outline = copy;
        // The node centre in the shifted outline is the negated minimum, e.g. minX -30 and minY
        // -20 put it at (30, 20).
        info.offsetX = -minX;
        info.offsetY = -minY;
    }

    void layoutSubtree(Node n) {
        // A leaf with a parent edge has a nonzero degree and continues below, where it finds no
        // children.
        if (n.degree() == 0) {
            computeBounds(n);
            return;
        }

        NodeCursor cursor = n.children();
        while (cursor.valid()) {
            Node child = cursor.node();
            layoutSubtree(child);
            cursor.next();
        }
                
        // All children are finished first, so their outlines and angles are available to balance.
        balanceChildren(n);
        double totalAngle = 0;

        cursor = n.children();
        while (cursor.valid()) {
            Node child = cursor.node();
            NodeInfo info = getNodeInfo(child);
            // Children are laid clockwise starting just past half of the unused gap, which ends up
            // centred on the parent direction. For example, span 340, a first child with
            // rightAngle 10 and extraAngle 0 gives 180 - 10 - 0 - 10 = 160 degrees.
            double targetAngle = 180.0 - (360.0 - getSpan(n)) / 2.0 - totalAngle 
                                       - (info.rightAngle + info.extraAngle);
            totalAngle += info.totalAngle();
            double rad = GeometryUtils.toRadians(targetAngle);
            double s = Math.sin(rad);
            double c = Math.cos(rad);
            ItemList offset = info.outline;
            ListCell pt = offset.firstCell();
            while (pt != null) {
                Point p = (Point)pt.item();
                double x = p.x();
                double y = p.y();
                // Moving by radius puts the parent at x = 0, and subtracting offsetY puts the
                // child centre on the x axis, before rotating by targetAngle. The cells are
                // overwritten in place.
                x += info.radius;
                y -= info.offsetY;
                pt.setItem(new Point(x * c - s * y, x * s + c * y));
                pt = pt.next();
            }
            // The child centre ends up at distance offsetX + radius along the target angle, e.g.
            // 15 + 60 = 75 at 160 degrees gives about (-70.5, 25.7).
            double distance = info.offsetX + info.radius;
            info.offsetX = distance * c;
            info.offsetY = distance * s;
            cursor.next();
        }

        // The parent outline is built only after every child has been rotated into its frame.
        computeBounds(n);
    }

    void placeNodes(Node n) {
        Point location = tree.getPosition(n);
        double theta = 0;
        // theta is the direction from the parent to this node. The root keeps 0, so its children's
        // offsets are used as they are.
        if (n.inDegree() > 0) {
            Node parent = (Node)n.parents().node();
            Point parentLoc = tree.getPosition(parent);
            double dx = parentLoc.x() - location.x();
            double dy = parentLoc.y() - location.y();
            theta = Math.PI + Math.atan2(dy, dx);
        }
        NodeCursor cursor = ((Node)n).children();
        while (cursor.valid()) {
            Node child = cursor.node();
            NodeInfo info = getNodeInfo(child);
            // Offsets are overwritten with the rotated values, so this pass must run only once
            // after layoutSubtree.
            if(theta != 0) {
                // rotate the child's offset away from the parent's direction
                double c0 = Math.cos(theta);
                double s0 = Math.sin(theta);
                double x = info.offsetX * c0 - s0 * info.offsetY;
                double y = info.offsetX * s0 + c0 * info.offsetY;
                info.offsetX = x;
                info.offsetY = y;
            }
            // The child's position is its parent's position plus the rotated offset; recursion
            // then places the grandchildren from it.
            tree.setPosition(child, location.x() + info.offsetX, location.y() + info.offsetY);
            placeNodes(child);
            cursor.next();
        }
    }


    double getNodeRadius(Node n) {
        // Averaged mode uses the mean half-size, e.g. a 40 by 20 node gives 15.
        if(useAveragedSize) {
            return (tree.getWidth(n) + tree.getHeight(n)) / 4.0;
        }
        // Otherwise the radius is half the larger side times about √2, so the circle reaches the
        // box corners. A 40 by 20 node gives 28.2.
        return 1.41 * (Math.max(tree.getWidth(n), tree.getHeight(n)) / 2.0);
    }

    @SuppressWarnings("unused")
    void dumpAngles(BaseGraph g, Object msg, EdgeMap edgeMap,
                           Embedding nodeMap) {
        // Logs the node count, then each node's nodeMap entry and each of its edges' edgeMap
        // entries.
        Logger2.log(msg);
        Logger2.log((Object) ("nodes: " + g.nodeCount()));
        NodeCursor cursor = g.nodes();
        while (cursor.valid()) {
            Node node = cursor.node();
            Logger2.log((Object) (node + " inAngle: " + nodeMap.get(node)));
            EdgeCursor ec = node.edges();
            while (ec.valid()) {
                Edge e = ec.edge();
                Node n2 = e.target();
                Logger2.log((Object) (" >edge to " + n2 +
                                   " outAngle: " + edgeMap.get(e)));
                ec.next();
            }
            cursor.next();
        }
    }
}
