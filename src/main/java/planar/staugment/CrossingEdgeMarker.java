package planar.staugment;

import app.layout.orthogonal.Face;
import app.layout.orthogonal.FlowStateListener;
import app.layout.orthogonal.GraphMap;
import graph.base.Edge;
import graph.base.EdgeMap;

/**
 * Takes care of marking edges that have been added over
 * another edge or multiple edges.
 *
 */
public class CrossingEdgeMarker implements FlowStateListener
{


    private EdgeMap inFaceMarks;

    private EdgeMap outerMarks;

    private EdgeMap leftMarks;

    private EdgeMap rightMarks;

    private EdgeMap rootMarks;

    private GraphMap graph;


    /**
     * The five maps are bound by position, not by parameter name. The first map becomes
     * inFaceMarks, the second outerMarks, the third leftMarks, the fourth rightMarks and the fifth
     * rootMarks. PlanarEmbedder passes edgeCapacity, cycleMarks, isInitialEdge, augmentMarks and
     * leftFaceMarks in that order.
     */
    public CrossingEdgeMarker(GraphMap graph, EdgeMap faceMarks,
        EdgeMap cycleMarks, EdgeMap newEdgeMarks,
        EdgeMap leftFaceMarks, EdgeMap rootMarks)
    {
        inFaceMarks = faceMarks;
        outerMarks = cycleMarks;
        leftMarks = newEdgeMarks;
        rightMarks = leftFaceMarks;
        this.rootMarks = rootMarks;
        this.graph = graph;
    }

    /**
     * Copies the markers of the start edge and its mirror edge
     * to all edges of the path and their mirror edges.
     */
    public void propagateMarks(Edge start, Edge[] path)
    {

        // read the markers of the start edge
        boolean faceMarksRoot = inFaceMarks.getFlag(start);
        boolean cycleMarksRoot = outerMarks.getFlag(start);
        boolean newEdgeMarksRoot = leftMarks.getFlag(start);
        boolean leftFaceMarksRoot = rightMarks.getFlag(start);
        boolean priorityMarksRoot = rootMarks.getFlag(start);

        // get the mirror edge
        Edge mirror = graph.getMirrorEdge(start);

        // mirror has different markers
        boolean faceMarksMirror = mirror != null &&
                                  inFaceMarks.getFlag(mirror);
        // Without a mirror every mirror flag reads false, so the mirrors of the path edges are
        // then cleared rather than copied.
        boolean cycleMarksMirror = mirror != null &&
                                   outerMarks.getFlag(mirror);
        boolean leftFaceMarksMirror = mirror != null &&
                                      rightMarks.getFlag(mirror);
        boolean priorityMarksMirror = mirror != null &&
                                      rootMarks.getFlag(mirror);

        Object currentNode = null;

        // mark all edges of the path
        for (int i = 0; i < path.length; i++) {

            // set marker
            Edge currentEdge = path[i];
            // Each path edge and its mirror are written independently of the others, so an empty
            // path changes nothing.
            Edge currentMirror = graph.getMirrorEdge(currentEdge);
            inFaceMarks.set(currentEdge, faceMarksRoot);
            inFaceMarks.set(currentMirror, faceMarksMirror);


            // set left face flag
            rightMarks.set(currentEdge, leftFaceMarksRoot);
            rightMarks.set(currentMirror, leftFaceMarksMirror);

            // set crossed slope flag
            outerMarks.set(currentEdge, cycleMarksRoot);
            outerMarks.set(currentMirror, cycleMarksMirror);


            // set priority root
            rootMarks.set(currentEdge, priorityMarksRoot);
            rootMarks.set(currentMirror, priorityMarksMirror);

            // set new edge marker
            leftMarks.set(currentEdge, newEdgeMarksRoot);
            // The mirror gets the start edge's own flag, not its mirror's, so both directions of
            // every path edge end up equal in this map.
            leftMarks.set(currentMirror, newEdgeMarksRoot);

        }
    }

    /**
     * Copies the flags of path[0] and its mirror onto end and its mirror. Only the first element
     * of path is read, and path must hold at least one edge.
     */
    public void propagateMarksReversed(Edge[] path, Edge end)
    {
        // copy marker form the root edge
        boolean faceMarksRoot = inFaceMarks.getFlag(path[0]);
        boolean newEdgeMarksRoot = leftMarks.getFlag(path[0]);
        boolean leftFaceMarksRoot = rightMarks.getFlag(path[0]);
        boolean cycleMarksRoot = outerMarks.getFlag(path[0]);
        boolean priorityMarksRoot = rootMarks.getFlag(path[0]);

        // get the mirror edge
        Edge mirror = graph.getMirrorEdge(path[0]);

        // get the mirror marks
        boolean faceMarksMirror = inFaceMarks.getFlag(mirror);
        boolean leftFaceMarksMirror = rightMarks.getFlag(mirror);
        boolean cycleMarksMirror = outerMarks.getFlag(mirror);
        boolean priorityMarksMirror = rootMarks.getFlag(mirror);

        Edge mirrorEnd = graph.getMirrorEdge(end);

        // mark in face
        inFaceMarks.set(end, faceMarksRoot);
        inFaceMarks.set(mirrorEnd, faceMarksMirror);

        // set left face marker
        outerMarks.set(end, cycleMarksRoot);
        outerMarks.set(mirrorEnd, cycleMarksMirror);

        // set right edge marker
        rightMarks.set(end, leftFaceMarksRoot);
        rightMarks.set(mirrorEnd, leftFaceMarksMirror);

        // set left edge marker
        leftMarks.set(end, newEdgeMarksRoot);
        // As in propagateMarks, both directions take the root edge's value for this map.
        leftMarks.set(mirrorEnd, newEdgeMarksRoot);

        // set crossed slope marks
        rootMarks.set(end, priorityMarksRoot);
        rootMarks.set(mirrorEnd, priorityMarksMirror);
    }

    /**
     * No flow state events change any flag here; flags move only through the two propagate
     * methods.
     */
    public void beforeEdgeRemove(Edge e, Face[] f1, Face[] f2)
    {
        // nothing to be done
    }


    public void afterEdgeInsert(Edge newEdge, Face[] f1, Face[] f2)
    {
        // nothing to be done
    }


}
