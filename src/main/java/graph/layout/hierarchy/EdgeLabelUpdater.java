package graph.layout.hierarchy;

import graph.base.Edge;
import graph.base.EdgeMap;
import app.layout.orthogonal.Face;
import app.layout.orthogonal.FlowStateListener;
import app.layout.orthogonal.GraphMap;

/**
 * Keeps five edge label maps consistent when edges of the planar graph are
 * replaced by other edges. The labels of an edge and of its opposite edge are
 * copied to the replacing edges and to their opposite edges. The third labels
 * are taken from the edge itself for both directions.
 *
 * @see graph.layout.hierarchy.ParallelEdgeMerger
 * @see app.layout.orthogonal.GraphMap
 */
public class EdgeLabelUpdater implements FlowStateListener {

    /**
     * The first label map.
     */
    private EdgeMap firstLabels;

    /**
     * The second label map.
     */
    private EdgeMap secondLabels;

    /**
     * The third label map.
     */
    private EdgeMap thirdLabels;

    /**
     * The fourth label map.
     */
    private EdgeMap fourthLabels;

    /**
     * The fifth label map.
     */
    private EdgeMap fifthLabels;

    /**
     * The planar graph, used to look up opposite edges.
     */
    private GraphMap planarGraph;

    /**
     * Creates a new EdgeLabelUpdater that keeps the given label maps up to date.
     * @param planarGraph The planar graph information structure.
     * @param firstLabels The first label map.
     * @param secondLabels The second label map.
     * @param thirdLabels The third label map.
     * @param fourthLabels The fourth label map.
     * @param fifthLabels The fifth label map.
     */
    public EdgeLabelUpdater(GraphMap planarGraph, EdgeMap firstLabels, EdgeMap secondLabels,
                            EdgeMap thirdLabels, EdgeMap fourthLabels, EdgeMap fifthLabels) {
        // Callers depend on the position of each map. Only the third map receives one shared value
        // for both directions of an edge.
        this.firstLabels = firstLabels;
        this.secondLabels = secondLabels;
        this.thirdLabels = thirdLabels;
        this.fourthLabels = fourthLabels;
        this.fifthLabels = fifthLabels;
        this.planarGraph = planarGraph;
    }

    /**
     * Copies the labels of edge e to every edge in edges, and the labels of the
     * opposite edge of e to the opposite edges of those edges.
     * @param e The edge the labels of which are copied.
     * @param edges The edges that receive the labels of e.
     */
    public void applyEdgeLabels(Edge e, Edge[] edges) {
        // All labels of e and its opposite are read before any write. The copy stays correct even
        // when edges contains e or the opposite of e.
        boolean l_first = firstLabels.getBool(e);
        boolean l_second = secondLabels.getBool(e);
        boolean l_third = thirdLabels.getBool(e);
        boolean l_fourth = fourthLabels.getBool(e);
        boolean l_fifth = fifthLabels.getBool(e);

        Edge e_opposite = planarGraph.opposite(e);
        // When e has no opposite edge, the opposite-side labels are taken as false.
        boolean l_first_op = (e_opposite != null && firstLabels.getBool(e_opposite));
        boolean l_second_op = (e_opposite != null && secondLabels.getBool(e_opposite));
        boolean l_fourth_op = (e_opposite != null && fourthLabels.getBool(e_opposite));
        boolean l_fifth_op = (e_opposite != null && fifthLabels.getBool(e_opposite));

        Object EDGE = null;

        for(int i = 0; i < edges.length; i++) {
            Edge e_i = edges[i];
            Edge e_i_op = planarGraph.opposite(e_i);

            // update first labels
            firstLabels.set(e_i, l_first);
            firstLabels.set(e_i_op, l_first_op);

            // update fourth labels
            fourthLabels.set(e_i, l_fourth);
            fourthLabels.set(e_i_op, l_fourth_op);

            // update second labels
            secondLabels.set(e_i, l_second);
            secondLabels.set(e_i_op, l_second_op);
            // update fifth labels
            fifthLabels.set(e_i, l_fifth);
            fifthLabels.set(e_i_op, l_fifth_op);

            // update third labels
            thirdLabels.set(e_i, l_third);
            // The third label of e goes to both directions of every replacing edge. The third
            // label of the opposite of e is never read.
            thirdLabels.set(e_i_op, l_third);
        }
    }

    /**
     * Copies the labels of the <b>first</b> edge in the edges array to the edge e,
     * and the labels of the opposite edge of that first edge to the opposite edge of e.
     * @param edges The edges; only the first one is read.
     * @param e The edge that receives the labels.
     */
    public void applyEdgeLabelsReversed(Edge[] edges, Edge e) {

        // labels of the first edge
        boolean l_first = firstLabels.getBool(edges[0]);
        boolean l_third = thirdLabels.getBool(edges[0]);
        boolean l_fourth = fourthLabels.getBool(edges[0]);
        boolean l_second = secondLabels.getBool(edges[0]);
        boolean l_fifth = fifthLabels.getBool(edges[0]);

        // labels of the opposite of the first edge
        Edge e_opposite = planarGraph.opposite(edges[0]);
        boolean l_first_op = firstLabels.getBool(e_opposite);
        boolean l_fourth_op = fourthLabels.getBool(e_opposite);
        boolean l_second_op = secondLabels.getBool(e_opposite);
        boolean l_fifth_op = fifthLabels.getBool(e_opposite);

        // the opposite of the receiving edge
        Edge e_merged = planarGraph.opposite(e);

        // An empty edges array fails on edges[0] before anything is written. All values are read
        // before any write, so e may be edges[0] or its opposite. The third label of edges[0] goes
        // to both directions of e.
        firstLabels.set(e, l_first);
        firstLabels.set(e_merged, l_first_op);
        secondLabels.set(e, l_second);
        secondLabels.set(e_merged, l_second_op);
        fourthLabels.set(e, l_fourth);
        fourthLabels.set(e_merged, l_fourth_op);
        thirdLabels.set(e, l_third);
        thirdLabels.set(e_merged, l_third);
        fifthLabels.set(e, l_fifth);
        fifthLabels.set(e_merged, l_fifth_op);

    }

    /**
     * Empty interface implementation.
     */
    public void onEdgeAdded(Edge e, Face[] f1, Face[] f2) {}

    /**
     * Empty interface implementation.
     */
    public void onEdgeRemoved(Edge e, Face[] f1, Face[] f2) {}
}
