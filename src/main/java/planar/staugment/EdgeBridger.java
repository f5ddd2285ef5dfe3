/*
 * Connects pairs of nodes that sit next to each other in the rotation around a marked node.
 * collectSpans must run first: for each node marked in nodeMarks it records, in pairs, the targets
 * of consecutive edges whose reverse passes the filter. bridgeSpans then replays those pairs from
 * last to first. For each pair it either flags an existing edge or inserts a new edge with label
 * DIRECTION_NONE that splits the face both nodes share. The EdgeLabels, filter and flag maps
 * belong to the caller and are written in place.
 */
package planar.staugment;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import graphlib.layout.planar.Face;
import graphlib.layout.planar.GraphMap;

import java.util.ArrayList;

public class EdgeBridger {

    /**
     * Ordered node pair; getFrom is the earlier neighbour in the rotation and getTo the next one.
     */
    class NodePair {
        private Node from, to;

        public NodePair(Node from, Node to) {
            this.from = from;
            this.to   = to;
        }

        public Node getFrom() {
            return from;
        }

        public Node getTo() {
            return to;
        }
    }

    /**
     * Node map read with getBool; collectSpans scans only the nodes mapped to true.
     */
    private Embedding nodeMarks;

    /**
     * contains from,to Node-pairs collected by collectSpans
     */
    private ArrayList pairs;
    /**
     * maps regular nodes to edge-handles
     */
    private EdgeLabels edgeLabels;

    /**
     * filter maps edges to TRUE/FALSE, with TRUE denoting the edges
     * that are followed when collecting spans
     */
    private EdgeMap edgeFilter;

    /**
     * flag maps edges to TRUE/FALSE, with TRUE set for every edge
     * that bridges a collected span
     */
    private EdgeMap edgeFlags;

    /**
     * Creates a new instance of EdgeBridger
     */
    public EdgeBridger(Embedding nodeMarks, EdgeLabels edgeLabels,
            EdgeMap filter, EdgeMap flag)
    {
        this.nodeMarks = nodeMarks;
        this.edgeLabels = edgeLabels;
        this.edgeFilter = filter;
        this.edgeFlags = flag;

        pairs = new ArrayList();
    }

    /**
     * Walks each node of the map's graph. For a marked node whose out handle exists and whose
     * reverse passes the filter, the cursor is first moved onto that handle, and the rotation is
     * then walked once around back to it. Each further edge whose reverse passes the filter yields
     * the pair (previous target, its target). Starting at a handle to a with filtered edges to b
     * and c after it, the pairs (a, b) and (b, c) are added. Pairs accumulate across calls because
     * the list is never cleared.
     */
    public void collectSpans(GraphMap map) {
        NodeCursor nc = map.getGraph().nodes();
        while (nc.ok()) {
            Node current = nc.node();
            if (nodeMarks.getBool(current)) {
                EdgeCursor ec = current.edges();
                Edge end = edgeLabels.getOutHandle(current);

                if ((end != null) && edgeFilter.getBool(map.getReverse(end))) {
                    // make sure ec is pointing at the right reference
                    while (ec.ok() && (ec.edge() != end)) {
                        ec.cyclicNext();
                    }
                    Node previous = end.target();
                    ec.cyclicNext();
                    while (ec.edge() != end) {
                        Edge p2 = ec.edge();
                        if (edgeFilter.getBool(map.getReverse(p2))) {
                            Node reference = previous;
                            previous = p2.target();
                            pairs.add(new NodePair(reference, previous));
                        }
                        ec.cyclicNext();
                    }
                }
            }
            nc.next();
        }
    }


    /**
     * Handles pairs from last to first. An existing edge from getFrom to getTo is only flagged.
     * Otherwise the last filtered edge at each end is found (old at node1, old2 at node2), and
     * oldf is taken as the reverse of the edge just before old in node1's rotation. A bridge is
     * added only if neither end has an unfiltered forward-labelled edge and both filtered edges
     * border the same face.
     */
    public void bridgeSpans(GraphMap map) {
        Graph g = map.getGraph();

        for (int i = pairs.size()-1; i >= 0; i--) {
            NodePair nodePair = (NodePair) pairs.get(i);
            Node node1 = nodePair.getFrom();
            Node node2 = nodePair.getTo();
            Edge currentEdge = node1.getEdgeTo(node2);
            if (currentEdge == null) {
                Edge old = null;
                Edge oldf = null;
                boolean hasForwardEdges = false;
                EdgeCursor ec = node1.edges();
                while (ec.ok()) {
                    Edge adjacent = ec.edge();
                    if (edgeFilter.getBool(adjacent)) {
                        old = adjacent;
                        // Steps back to read the neighbouring edge, then forward again, so the
                        // following next() continues from the same position; at the first edge
                        // cyclicPrev wraps to the last one.
                        ec.cyclicPrev();
                        oldf = map.getReverse(ec.edge());
                        ec.cyclicNext();
                    } else if (edgeLabels.getLabel(adjacent) ==
                               StAugmentor.DIRECTION_FORWARD)
                        hasForwardEdges = true;
                    ec.next();
                }
                Edge old2 = null;
                ec = node2.edges();
                while (ec.ok()) {
                    Edge p2 = ec.edge();
                    if (edgeFilter.getBool(p2))
                        old2 = p2;
                    else if (edgeLabels.getLabel(p2) == StAugmentor.DIRECTION_FORWARD)
                        hasForwardEdges = true;
                    ec.next();
                }
                Face f1 = map.faceOf(map.getReverse(old2));
                Face f2 = map.faceOf(old);
                // Requiring f1 == f2 keeps the new edge inside the single face that splitFace is
                // given.
                if (!hasForwardEdges && (f1 == f2)) {
                    Edge newEdge = g.createEdge(node1, node2);
                    // The reverse edge is registered before splitFace, which is passed the reverse
                    // of old2 as one of its boundary edges.
                    edgeFlags.setBool(newEdge, true);
                    edgeLabels.setLabel(newEdge, StAugmentor.DIRECTION_NONE);
                    map.createReverseEdge(newEdge);
                    map.splitFace(f1, newEdge, oldf, map.getReverse(old2));
                }
            } else
                edgeFlags.setBool(currentEdge, true);
        }
    }

}
