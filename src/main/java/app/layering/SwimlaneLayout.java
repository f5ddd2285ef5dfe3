package app.layering;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import app.util.SeededRandom;
import app.edit.edge.Layer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

/**
 * Produces an ordering of the swimlanes that attempts to minimize
 * edge crossings.
 */
public class SwimlaneLayout
{

    public static final Object NODES_SWIMLANE_KEY = "NODES_SWIMLANE_ID";
    protected static final Color SWIMLANE_COLOR = new Color(185,185,185);

    /**
     * Orders the lanes to minimize crossings between edges.  Performs
     * a number of trials, the first from the current order and the
     * rest from random orders, optimizing each until no swap of
     * neighbouring lanes improves it. The best result is left in
     * x-coordinate values.
     * @param g Graph of entities and relationships
     * @param nodes Contains a list of graphical components
     */
    public static void orderSwimlanes(Graph g, NodeColors nodes, boolean initialize)
    {
        // Five trials: the current order plus four shuffled ones.
        optimizeOrder(g, nodes, initialize, 5);
    }

    /**
     * Orders the lanes to minimize crossings between edges.  Performs
     * "trials" number of trials, the first from the current order and
     * the rest from random orders, optimizing each until no swap of
     * neighbouring lanes improves it. The best result is left in
     * x-coordinate values.
     * @param g Graph of entities and relationships
     * @param nodes Contains a list of LayerRegions
     */
    public static void optimizeOrder(Graph g, NodeColors nodes, boolean initialize,
                                     int trials)
    {
        // Scratch graph with one node per lane, weighted by edge counts; emptied at the end of
        // this method.
        Graph entityRelationships = new Graph();
        EdgeMap cost = entityRelationships.createEdgeMap();
        buildEdgeCounts(entityRelationships, cost, g, nodes);
        
        // nodeOrder[p] is the lane node at position p and actualOrder[node index] is that node's
        // position; every swap keeps the two inverse to each other.
        Node[] nodeOrder = entityRelationships.getNodeArray();
        int[] actualOrder = new int[entityRelationships.nodeCount()];
        int[] minimumOrder = new int[entityRelationships.nodeCount()];
        // Starts at the maximum so the first trial's result is always recorded.
        double min = Double.MAX_VALUE;
        
        // With initialize set, a fixed seed makes the shuffles, and so the chosen order, repeat
        // between runs.
        SeededRandom random = (initialize) ? new SeededRandom(1234567L) : new SeededRandom();
        
        for(int gen = 0; gen < trials; gen++) {
            // Positions are rebuilt from nodeOrder, which the shuffle at the end of the previous
            // trial rearranged.
            for(int i = 0; i < nodeOrder.length; i++)
                actualOrder[nodeOrder[i].index()] = i;
            // Computed once per trial, then kept current by adding each accepted swap's delta.
            double current = totalCost(entityRelationships, cost, actualOrder);
            boolean improved;
            do {
                improved = false;
                // Each pass tries every neighbouring pair from left to right. Only strictly
                // negative deltas are taken and the cost is a non-negative sum of whole numbers,
                // so the loop ends.
                for(int i = 1; i < nodeOrder.length; i++) {
                    double delta =
                        crossingDelta(nodeOrder[i-1], nodeOrder[i], actualOrder, cost);
                    if(delta < 0.0) {
                        current += delta;
                        // The left lane moves right by one and the right lane left by one,
                        // matching the swap in nodeOrder below.
                        actualOrder[nodeOrder[i-1].index()]++;
                        actualOrder[nodeOrder[i].index()]--;
                        Node temp = nodeOrder[i-1];
                        nodeOrder[i-1] = nodeOrder[i];
                        nodeOrder[i] = temp;
                        improved = true;
                    }
                }
            } while(improved);
            // Strict comparison keeps the earliest trial on ties.
            if(min > current) {
                // Copied element by element because the next trial rewrites actualOrder.
                for(int i = 0; i < actualOrder.length; i++) {
                    minimumOrder[i] = actualOrder[i];
                }
                min = current;
            }
            random.shuffle(nodeOrder);
        }

        // getX is read before it is overwritten, mapping each region's old lane to its best
        // position; regions that shared a lane stay together.
        Iterator it = nodes.nodeIterator();
        while(it.hasNext()) {
            LayerRegion node = (LayerRegion)it.next();
            node.setX(minimumOrder[node.getX()]);
        }

        // Dispose of the temporary graph
        entityRelationships.disposeEdgeMap(cost);
        entityRelationships.clear();
    }

    /**
     * Builds a graph with one node per lane and one edge per pair of
     * connected lanes, weighted by the number of edges between them.
     */
    private static void buildEdgeCounts(Graph entityRelationships, EdgeMap cost, Graph g,
                                        NodeColors nodes) {
        // One scratch node per lane 0..maxX-1, and lane i is node i of the node array, so every
        // region's x must be below maxX.
        int maxX = nodes.getMaxX();
        for(int i = 0; i < maxX; i++) {
            entityRelationships.createNode();
        }
        
        Node[] nodeArray = entityRelationships.getNodeArray();
        // Indexed by (lower lane, higher lane), so edges in either direction between the same two
        // lanes share one weighted edge.
        Edge[][] edgeArray = new Edge[maxX][maxX];
        
        EdgeCursor it = g.edges();
        while(it.ok()) {
            Edge e = it.edge();
            int x_from = nodes.getNode(e.source()).getX();
            int x_to = nodes.getNode(e.target()).getX();
            // Edges inside one lane do not depend on the lane order and are left out.
            if(x_from != x_to) {
                int j = Math.min(x_from, x_to);
                int k = Math.max(x_from, x_to);
                // Example: three edges between lanes 2 and 0 give one edge from node 0 to node 2
                // with cost 3.
                if(edgeArray[j][k] == null) {
                    Edge h = entityRelationships.createEdge(nodeArray[j], nodeArray[k]);
                    edgeArray[j][k] = h;
                    cost.setInt(h, 1);
                } else {
                    Edge h = edgeArray[j][k];
                    cost.setInt(h, cost.getInt(h) + 1);
                }
            }
            it.next();
        }
    }
    
    /**
     * Change of the total cost when two neighbouring lanes swap places.
     */
    private static double crossingDelta(Node fromNode, Node toNode,
                                        int[] actualOrder, ArcCosts cost) {
        // Assumes toNode sits directly right of fromNode: fromNode moves to fromOrder+1 and toNode
        // to toOrder-1. The edge between the two is skipped because their distance stays one.
        // Example: a cost-2 edge from fromNode at 3 to a lane at 6 adds 2 * ((4-6)^2 - (3-6)^2) =
        // -10.
        int delta = 0;
        int fromOrder = actualOrder[fromNode.index()];
        int toOrder = actualOrder[toNode.index()];
        EdgeCursor cursor;
        Edge e;
        cursor = fromNode.edges();
        while(cursor.ok()) {
            e = cursor.edge();
            int connectingOrder = actualOrder[e.opposite(fromNode).index()];
            if(connectingOrder != toOrder) {
                delta += cost.getInt(e) * (
                    squaredDistance(fromOrder+1, connectingOrder)
                    - squaredDistance(fromOrder, connectingOrder));
            }
            cursor.next();
        }
        cursor = toNode.edges();
        while(cursor.ok()) {
            e = cursor.edge();
            int connectingOrder = actualOrder[e.opposite(toNode).index()];
            if(connectingOrder != fromOrder) {
                delta += cost.getInt(e) * (
                    squaredDistance(toOrder-1, connectingOrder)
                    - squaredDistance(toOrder, connectingOrder));
            }
            cursor.next();
        }
        return delta;
    }

    /**
     * Sum over the edges of their weight times the squared distance
     * between the lanes they join.
     */
    private static double totalCost(Graph entityRelationships, ArcCosts cost, int[] actualOrder) {
        // Only out-edges are walked, so each lane pair counts once. Example: cost 3 between
        // positions 1 and 4 adds 3 * 9 = 27.
        double sum = 0.0;
        NodeCursor it = entityRelationships.nodes();
        while(it.ok()) {
            Node currentNode = it.node();
            int currentOrder = actualOrder[currentNode.index()];
            EdgeCursor edgeit = currentNode.outEdges();
            while(edgeit.ok()) {
                Edge h = edgeit.edge();
                int my_y = actualOrder[h.opposite(currentNode).index()];
                sum += cost.getInt(h) * squaredDistance(currentOrder, my_y);
                edgeit.next();
            }
            it.next();
        }
        return sum;
    }
    
    private static double squaredDistance(int x, int y)
    {
        // Squared, so one edge across three lanes costs 9 while three edges across one lane cost
        // 3.
        return Math.pow(Math.abs(x-y),2);
    }
    
    /**
     * Constructs a renderer based on the supplied parameters. This
     * renderer draws a background layer showing each entity's
     * swimlane in the diagram.
     * @param canvas canvas to create the layer on
     * @param nodes regions of the lanes
     * @param positions position matrix of the layout
     */
    public static Layer createRenderer(layout.edge.Graph canvas, NodeColors nodes, layout.geom.Point[][] positions) {
        return new SwimlaneRenderer(canvas, nodes, positions);
    }

    /** The same for a grid of region corners given as node layouts: a corner is a layout's location. */
    public static Layer createRenderer(layout.edge.Graph canvas, NodeColors nodes, layout.edge.NodeLayout[][] corners) {
        return createRenderer(canvas, nodes, cornerPoints(corners));
    }

    static layout.geom.Point[][] cornerPoints(layout.edge.NodeLayout[][] corners) {
        layout.geom.Point[][] points = new layout.geom.Point[corners.length][];
        for (int x = 0; x < corners.length; x++) {
            points[x] = new layout.geom.Point[corners[x].length];
            for (int y = 0; y < corners[x].length; y++) {
                points[x][y] = new layout.geom.Point(corners[x][y].getX(), corners[x][y].getY());
            }
        }
        return points;
    }

    /**
     * Renders each entity's swimlane
     */
    static class SwimlaneRenderer implements Layer
    {
        final Color borderColor = Color.LIGHT_GRAY;
        layout.edge.Graph view;
        NodeColors nodes;
        layout.geom.Point[][] positions;

        public SwimlaneRenderer(layout.edge.Graph view, NodeColors nodes, layout.geom.Point[][] positions) {
            this.view = view;
            this.nodes = nodes;
            this.positions = positions;
        }

        /**
         * Determines which portion of the background will be affected
         * by rendering the swimlane layer.
         * @return the bounding box of the graph.
         */
        @Override
        public Rectangle getBounds() {
            // Covers the whole graph, not a single lane.
            return view.getBounds();
        }

        /**
         * Retrieves the matrix of current positions determined by
         * the layout method for the diagram nodes.
         * @return node positions
         */
        public layout.geom.Point[][] getPositions() {
            return positions;
        }

        /**
         * Render the background along the background graphics context.
         * Each swimlane is filled with its color between two of its
         * corners and outlined.
         * @param g the background graphics context
         */
        @Override
        public void paint(Graphics2D g) {
            Iterator it = nodes.nodeIterator();
            while(it.hasNext()) {
                LayerRegion node = (LayerRegion)it.next();
                Point[] corners = node.getCorners();
                // corners[0] and corners[2] are taken as opposite corners of the region and index
                // the position matrix as [x][y].
                layout.geom.Point pt1 = positions[corners[0].x][corners[0].y];
                layout.geom.Point pt2 = positions[corners[2].x][corners[2].y];
                
                double x, y, width, height;
                // Min and max give a non-negative width and height whatever order the corners come
                // in.
                x = Math.min(pt1.x, pt2.x);
                width = Math.max(pt1.x, pt2.x) - x;
                y = Math.min(pt1.y, pt2.y);
                height = Math.max(pt1.y, pt2.y) - y;
                Rectangle2D.Double rect = new Rectangle2D.Double(x, y, width, height);
                g.setColor(node.getColor());
                g.fill(rect);
                // The outline is drawn after the fill so the fill does not cover it.
                g.setColor(borderColor);
                g.draw(rect);
            }
        }
        
    }
}
