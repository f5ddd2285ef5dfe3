/*
 * Radial placement that, once configured with a target angle per edge, packs each placed node's
 * children into its span so that they land near those angles. placeChildren repeats a packing pass
 * in out-edge order, records forward shifts, and pays for a child's backward request by lowering
 * earlier shifts. It stops when the children fit and every position lies within sectorAngle of its
 * target; otherwise it widens child distances by the spread factor and retries. isPlaced decides
 * whether a node uses this logic or the base class's, and getSpan follows the same split.
 */
package layout.circular;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.ListCell;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.layout.radial.RadialBase;

import java.util.Comparator;

class AngleAdjuster extends RadialBase {

    Embedding embedding;
    /**
     * Target angle of each child edge; an edge without an entry leaves its target unplaced.
     */
    EdgeMap edgeAngles;
    EdgeMap distances;
    /**
     * False until configure runs, and while it is false isPlaced returns false for every node.
     */
    boolean configured = false;
    /**
     * Largest allowed gap between a child's position and its target angle; placeChildren raises it
     * by 10 whenever a distance overflows, and the raise persists on the instance.
     */
    double sectorAngle = 90;

    public EdgeMap getDistances() {
        return distances;
    }

    public void setDistances(EdgeMap distances) {
        this.distances = distances;
    }

    public boolean isSorted() {
        return sorted;
    }

    @Override
    protected void sortChildren(final Node n) {
        // Once sorted is set, children keep their current order; otherwise, with sorting by angle
        // on, they are ordered by ascending value in the distances map, e.g. 5, 12, 30.
        if (sorted) {
            return;
        }
        if (isSortByAngle()) {
            n.sortOutEdges(new Comparator() {
                public int compare(Object o, Object o1) {
                    double d1 = distances.getDouble(o);
                    double d2 = distances.getDouble(o1);
                    return (d1 > d2) ? 1 : ((d1 < d2) ? -1 : 0);
                }
            });
        } else {
            super.sortChildren(n);
        }
    }

    public void setSorted(boolean sorted) {
        this.sorted = sorted;
    }

    void setSectorAngle(double sectorAngle) {
        this.sectorAngle = sectorAngle;
    }

    double getSectorAngle() {
        return sectorAngle;
    }

    void configure(EdgeMap edgeAngles, Embedding emb) {
        this.embedding = emb;
        this.edgeAngles = edgeAngles;
        this.configured = true;
    }

    private boolean sorted = false;

    @Override
    protected void placeChildren(Node source) {

        if (!isPlaced(source)) {
            super.placeChildren(source);
            return;
        }

        double spreadFactor = getSpreadFactor();
        double span = getSpan(source);

        double sectorAngle = this.sectorAngle;

        EdgeSet outEdges = new EdgeSet(source.outEdges());

        while (true) {

            // The packing window is centered on 180; e.g. a span of 120 gives 120 to 240.
            double maxAngle = (360 - span) / 2 + span;
            double minAngle = maxAngle - span;

            // determine span
            sumOffsets(source);

            double startAngle = (360 - span) / 2;

            ListCell bwConflict = null;
            NodeInfo bwConflictInfo = null;
            // back-propagate movements and determine exact span
            for (ListCell cell = outEdges.firstCell(); cell != null; cell = cell.next()) {
                Edge e = (Edge) cell.value();
                Node nt = e.target();
                NodeInfo nt_info = getNodeInfo(nt);

                double targetAngle = edgeAngles.getDouble(e);

                double angle = startAngle + nt_info.before;
                double distance = targetAngle - angle;
                // A child that wants to move forward but would reach past maxAngle either moves
                // only up to the end, when it fits there packed, or turns its overshoot into a
                // doubled backward request.
                if (distance >= 0 && targetAngle + nt_info.after >= maxAngle) {
                    if (startAngle + nt_info.size() <= maxAngle) {
                        distance = maxAngle - startAngle - nt_info.size();
                    } else {
                        distance = -2 * ((targetAngle + nt_info.after) - maxAngle);
                    }
                }

                // Shifts are reset in each round so an earlier round leaves nothing behind.
                nt_info.shift = 0;
                if (distance >= 0) {
                    nt_info.shift = distance;
                    bwConflict = cell;
                    bwConflictInfo = nt_info;
                } else {
                    double delta;
                    // A backward move takes half the request, capped at half of before plus after;
                    // e.g. a request of -30 with before and after of 10 each moves back 10, not
                    // 15.
                    if (distance < -(nt_info.after + nt_info.before)) {
                        delta = (nt_info.after + nt_info.before) / 2;
                    } else {
                        delta = distance / -2;
                    }
                    startAngle -= delta;
                    // If moving back leaves the child straddling maxAngle, delta is recomputed so
                    // the child ends exactly at maxAngle.
                    if (startAngle <= maxAngle && startAngle + nt_info.size() > maxAngle) {
                        double origin = startAngle + delta;
                        delta = origin + nt_info.size() - maxAngle;
                        startAngle = origin - delta;
                    }

                    // The move is paid for by earlier forward shifts, newest first; each shift
                    // smaller than what remains is used up and zeroed.
                    while (bwConflict != null) {

                        if (!(delta > bwConflictInfo.shift)) {
                            break;
                        }
                        delta -= bwConflictInfo.shift;
                        bwConflictInfo.shift = 0;
                        // scan for next conflict
                        bwConflict = bwConflict.previous();
                        if (bwConflict == null) {
                            bwConflictInfo = null;
                            break;
                        }
                        bwConflictInfo = getNodeInfo(((Edge) bwConflict.value()).target());
                    }

                    // What remains lowers the last shift reached; with no shifts left the
                    // remainder is undone, so a child with no earlier shifts cannot move back.
                    if (bwConflict != null) {
                        bwConflictInfo.shift -= delta;
                    } else {
                        startAngle += delta;
                    }
                }
                startAngle += nt_info.size();
            }

            // The children fit, so positions are recomputed as packed start plus shift plus
            // before, and the loop ends only when the worst gap to a target angle is at most
            // sectorAngle.
            if (startAngle <= maxAngle) {
                // all children fit into the span
                double maxPositionError = 0;
                startAngle = (360 - span) / 2;
                EdgeCursor ec = source.outEdges();
                // replace nodes - and check for out-of-sector
                while (ec.ok()) {
                    Edge e = ec.edge();
                    Node nt = e.target();
                    double targetAngle = edgeAngles.getDouble(e);
                    NodeInfo nt_info = getNodeInfo(nt);
                    double position = startAngle + nt_info.shift + nt_info.before;
                    if (maxPositionError < Math.abs(position - targetAngle)) {
                        maxPositionError = Math.abs(position - targetAngle);
                    }
                    startAngle += nt_info.size();
                    ec.next();
                }
                if (maxPositionError <= this.sectorAngle) {
                    break;
                }

            }

            boolean broken = false;
            // expand nodes
            NodeCursor nc = source.successors();
            while (nc.ok()) {
                Node nt = nc.node();
                NodeInfo nt_info = getNodeInfo(nt);
                // Otherwise each child's distance grows by the spread factor, e.g. 100 becomes 120
                // with a factor of 0.2; an infinite result falls back to the node distance and
                // widens the sector by 10.
                double nd = nt_info.distance * (1 + spreadFactor);
                if (Double.isInfinite(nd)) {
                    nd = getNodeDistance();
                    broken = true;
                }
                nt_info.distance = nd;
                nc.next();
            }

            // expand sector
            if (broken) {
                this.sectorAngle += 10;
            }
        }
    }

    @Override
    protected double getSpan(Node n) {

        // Unplaced nodes keep the base span; placed ones take the root span at in-degree zero and
        // the child span otherwise.
        if (!isPlaced(n)) {
            return super.getSpan(n);
        }

        if (n.inDegree() == 0) {
            return getRootSpan();
        } else {
            return getChildSpan();
        }

    }

    boolean isPlaced(Node n) {
        // A node counts as placed only after configure, when it has some edge and its first
        // in-edge has a target angle.
        if (configured && n.degree() != 0) {
            Edge parentEdge = n.firstInEdge();
            if (parentEdge == null || edgeAngles.get(parentEdge) == null) {
                return false;
            }
            return true;
        }
        return false;
    }
}
