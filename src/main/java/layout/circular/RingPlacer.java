package layout.circular;

import graph.base.ItemIterator;
import graph.base.Embedding;
import graph.base.NodeList;
import graph.base.Node;
import graph.base.ItemList;
import layout.edge.Graph;
import B.G.s;
import layout.geom.Point;

import java.util.Comparator;

/**
 * A radial ring placer.
 * Nodes are assigned to evenly spread candidate points on a circle around
 * a center point.
 */
class RingPlacer implements s {
    /** The center point for placement. */
    private Point center = new Point();

    /** Determines whether radius is calculated automatically. */
    boolean autoRadius = true;

    /** If set, the placement is only computed and not applied to the graph. */
    boolean unordered = false;

    /** Added to the radius of the circle of candidate points. */
    double gap = 0;

    /** The radius to use for layouts with autoRadius off. */
    private double fixedRadius;

    /**
     * The radius used by the last layout run.
     */
    double radius;

    /**
     * The nodes placed by the last layout run; unless unordered is set, they
     * are ordered by their angle to the center.
     */
    private NodeList placedNodes;

    /** An optional boolean node map that marks nodes as taken. */
    private Embedding taken;

    public Point getCenter() {
        return center;
    }

    public void setCenter(Point center) {
        this.center = center;
    }

    boolean getAutoRadius() {
        return autoRadius;
    }

    void setAutoRadius(boolean autoRadius) {
        this.autoRadius = autoRadius;
    }

    public double getGap() {
        return gap;
    }

    public void setGap(double gap) {
        this.gap = gap;
    }

    void setFixedRadius(double radius) {
        this.fixedRadius = radius;
    }

    public NodeList getPlacedNodes() {
        return placedNodes;
    }

    public double getRadius() {
        return radius;
    }

    public void setUnordered(boolean unordered) {
        this.unordered = unordered;
    }

    /**
     * Candidate points on the circle of radius t around (mx, my), starting at
     * angle 0 and refining the angular spacing by repeated halving.
     */
    private ItemList candidatePoints(Graph g, double t, double mx, double my) {
        ItemList rl = new ItemList();
        rl.add(polarPoint(mx, my, t, 0, 0));
        int nodeCount = g.Å()
                .length;
        // Each round adds the midpoints between earlier angles, so any prefix of the list is
        // roughly evenly spread. For 3 nodes, i takes the values 1, 2 and 4, which gives 8 points,
        // at least twice the node count.
        for (int i = 1; i < 2 * nodeCount; i = i << 1) {
            for (int j = 1; j < 2 * i; j += 2) {
                rl.add(polarPoint(mx, my, t, j, i));
            }
        }
        return rl;
    }

    /**
     * Computes the angle at (x1, y1) between the directions to (x2, y2)
     * and (x3, y3).
     */
    private double angleBetween(double x1, double y1, double x2, double y2,
            double x3, double y3) {
        double x11 = x2 - x1;
        double y11 = y2 - y1;
        double x22 = x3 - x1;
        double y22 = y3 - y1;

        double scalar = x11 * x22 + y11 * y22;
        double product = Math.sqrt(x11 * x11 + y11 * y11)
                * Math.sqrt(x22 * x22 + y22 * y22);
        // If either direction has length zero, the angle is 0. Otherwise it lies in [0, PI].
        return product == 0.0 ? 0.0 : Math.acos(scalar / product);
    }

    /**
     * Picks the node with the smallest penalized distance to mp. Nodes that lie toward the center
     * (cx, cy) as seen from mp get almost no penalty.
     */
    private Node nearestFreeNode(Point mp, Graph g, Node[] nodes,
            Embedding placed, double cx, double cy) {
        Node cs = null;
        double dist = Double.MAX_VALUE;
        double angle = Double.MAX_VALUE;
        for (int i = 0; i < nodes.length; i++) {
            Node current = nodes[i];
            double x = g.S(current);
            double y = g.O(current);
            double rt = angleBetween(mp.x, mp.y, x, y, cx, cy);
            double t = penalizedDistance(mp.x, mp.y, x, y, rt);
            if (t < dist) {
                dist = t;
                cs = current;
            }
        }
        return cs;
    }

    private double distanceTo(Graph g, Node v, Point mp) {
        return mp.B(g.S(v), g.O(v));
    }

    /**
     * Returns the distance between (x1, y1) and (x2, y2), increased steeply
     * with the angle rt.
     */
    double penalizedDistance(double x1, double y1, double x2, double y2,
            double rt) {
        double t = Point.A(x1, y1, x2, y2);
        // For rt = PI / 4 the distance doubles; for rt = PI / 2 it is multiplied by 257. A node at
        // the point itself always scores 0.
        return t == 0 ? t : t * (1 + Math.pow(4 * rt / Math.PI, 8));
    }

    /**
     * Point on the circle with center (cx, cy) and radius t at the angle
     * PI * numerator / denominator.
     */
    private Point polarPoint(double cx, double cy, double t, int numerator,
            int denominator) {
        // The angle is PI * numerator / denominator, e.g. 3 * PI / 4 for (3, 4).
        double rt = numerator == 0 ? 0 : Math.PI * numerator
                / denominator;
        double x = Math.cos(rt);
        double y = Math.sin(rt);
        return new Point(cx + (x * t), cy + (y * t));
    }

    public boolean A(Graph graph) {
        return true;
    }

    public boolean isUnordered() {
        return unordered;
    }

    public void B(Graph graph) {
        double mx = center.A();
        double my = center.B();
        // With autoRadius on, the radius is the largest node distance from the center, or 0 for an
        // empty graph.
        if (autoRadius) {
            radius = maxDistanceFrom(graph, mx, my);
        } else {
            radius = fixedRadius;
        }

        // The gap widens the candidate circle beyond the radius that is reported back.
        ItemList candidates = candidatePoints(graph, radius + gap, mx, my);
        int placedCount = 0;
        Embedding accounted = graph.¢();
        Embedding node2point = graph.¢();

        Node[] nodes = graph.Å();
        placedNodes = new NodeList();
        for (ItemIterator it = candidates.A(); it.C() && placedCount <= nodes.length; it
                .B()) {
            Point mp = (Point) it.D();

            // the node nearest to the candidate point
            Node cs = nearestFreeNode(mp, graph, nodes, accounted, mx, my);
            // A node already assigned is skipped, so each node gets at most one point: the first
            // candidate it was nearest to.
            if (cs != null && !accounted.B(cs)) {
                node2point.A(cs, mp);
                placedNodes.add(cs);

                // The taken marks go into the caller's map and stay there after this run.
                if (taken != null) {
                    taken.A(cs, true);
                }

                placedCount++;

                accounted.A(cs, true);
            }
        }

        // In unordered mode, placedNodes stays in candidate order and no coordinates are written.
        if (!unordered) {
            // write out coordinates to graph

            for (graph.base.NodeCursor no = graph.v(); no.C(); no.B()) {
                Node n = no.I();
                Point mq = (Point) node2point.D(n);

                if (mq != null) {
                    graph.B(n, mq);
                }
            }

            // Sorted by the atan2 angle of each node's assigned point, ascending from -PI.
            placedNodes.A(new Comparator() {

                public int compare(Object arg0, Object arg1) {
                    Point p1 = (Point) node2point.D(arg0);
                    Point p2 = (Point) node2point.D(arg1);

                    double phi1 = Math.atan2(p1.y,
                            p1.x);
                    double phi2 = Math.atan2(p2.y,
                            p2.x);

                    return phi1 > phi2 ? 1
                            : phi1 < phi2 ? -1 : 0;
                }
            });

            // place the nodes on a circle in their angular order
            CircleLayout cl = new CircleLayout();
            cl.setSpread(false);
            cl.setRadius(radius);

            // The circle starts at the first node's own angle, so that node stays in place.
            Node first = placedNodes.M();
            if (first != null) {
                // now compute the polar angle of the first node
                double startingPoint = Math.atan2(graph.N(first), graph
                        .U(first));

                cl.setStartAngle(startingPoint);
                cl.layoutCircle(placedNodes.N(), startingPoint);
            }
        }

        graph.A(node2point);
        graph.A(accounted);
    }

    private double maxSpan(Graph g) {
        // half of the maximum node distance
        double max = 0;
        Node[] nodes = g.Å();
        for (int i = 0; i < nodes.length; i++) {
            Node csel = nodes[i];

            Point mp = g.P(csel);
            for (int j = i + 1; j < nodes.length; j++) {
                max = Math.max(max, distanceTo(g, nodes[j], mp));
            }
        }

        return max / 2.0;
    }

    private double maxDistanceFrom(Graph g, double x, double y) {
        double maxDistance = 0d;
        for (graph.base.NodeCursor nc = g.v(); nc.C(); nc.B()) {
            Point mq = g.P(nc.I());
            maxDistance = Math.max(maxDistance, mq.B(x, y));
        }
        return maxDistance;
    }

    /**
     * Sets a boolean node map in which the placed nodes are marked.
     * @param taken a node map receiving boolean values for the placed nodes.
     */
    public void setTaken(Embedding taken) {
        this.taken = taken;
    }
}
