/*
 * Keeps four per-edge maps in step when an edge is split into pieces or pieces are merged into one
 * edge. Each value is handled as a pair: the edge's own entry and the entry of its reverse edge,
 * found through the shared crossing map. propagateGroup copies an edge's group, reverse and cost
 * values onto every piece, and mergeGroup copies them from the pieces onto one target. The
 * boundary flag alone is placed only on the end pieces, or combined across pieces with OR. The
 * split callbacks do nothing.
 */
package layout.orthogonal.mixed;

import app.layout.orthogonal.Face;
import app.layout.orthogonal.GraphMap;
import app.layout.orthogonal.FlowStateListener;
import graph.base.Edge;
import graph.base.EdgeMap;

public class GroupEdgeHandler implements FlowStateListener {
    private EdgeMap inGroupFlags;
    private EdgeMap boundaryFlags;
    private EdgeMap reverseFlags;
    private EdgeMap costValues;
    private GraphMap crossMap;

    public GroupEdgeHandler(final GraphMap crossMap, final EdgeMap inGroupFlags, final EdgeMap reverseFlags, final EdgeMap boundaryFlags, final EdgeMap costValues) {
        this.inGroupFlags = inGroupFlags;
        this.reverseFlags = reverseFlags;
        this.boundaryFlags = boundaryFlags;
        this.costValues = costValues;
        this.crossMap = crossMap;
    }

    /**
     * Copies the group, reverse and cost values of edge onto every piece, and the reverse edge's
     * group and reverse flags onto each piece's reverse; both directions get the same cost. All
     * values are read before any write.
     */
    public void propagateGroup(final Edge edge, final Edge[] edges) {
        final boolean inGroup = this.inGroupFlags.contains(edge);
        final boolean reverse = this.reverseFlags.contains(edge);
        final boolean boundary = this.boundaryFlags.contains(edge);
        final int cost = this.costValues.getInt(edge);
        final Edge opposite = this.crossMap.getReverse(edge);
        // With no reverse edge, both opposite flags count as false.
        final boolean oppositeInGroup = opposite != null && this.inGroupFlags.contains(opposite);
        final boolean oppositeReverse = opposite != null && this.reverseFlags.contains(opposite);
        final int oppositeBoundary = opposite != null && this.boundaryFlags.contains(this.crossMap.getReverse(edge)) ? 1 : 0;
        // After the loop this holds the reverse of the final piece, or null when edges is empty.
        Edge last = null;

        for (int index = 0; index < edges.length; ++index) {
            final Edge member = edges[index];
            last = this.crossMap.getReverse(member);
            this.inGroupFlags.set(member, inGroup);
            this.inGroupFlags.set(last, oppositeInGroup);
            this.reverseFlags.set(member, reverse);
            this.reverseFlags.set(last, oppositeReverse);
            this.costValues.set(member, cost);
            this.costValues.set(last, cost);
        }

        // The boundary flag is not spread over all pieces. The reverse side's flag goes only to
        // the reverse of the last piece, and the edge's own flag only to the first piece, so the
        // flag stays at the two outer ends of the chain.
        if (oppositeBoundary != 0) {
            this.boundaryFlags.set(last, true);
        }

        // An empty edges array with the boundary flag set throws ArrayIndexOutOfBoundsException
        // here.
        if (boundary) {
            this.boundaryFlags.set(edges[0], true);
        }

    }

    /**
     * The boundary flag of target is set if any piece has it, and that of target's reverse if any
     * piece's reverse has it; true values already present are never cleared. All other values come
     * from the first piece alone, so edges must not be empty.
     */
    public void mergeGroup(final Edge[] edges, final Edge target) {
        int boundaryFound = 0;
        int reverseFound = 0;

        for (int index = 0; index < edges.length; ++index) {
            final Edge member = edges[index];
            final Edge memberOpposite = this.crossMap.getReverse(member);
            if (this.boundaryFlags.contains(member)) {
                boundaryFound = 1;
            }

            if (this.boundaryFlags.contains(memberOpposite)) {
                reverseFound = 1;
            }
        }

        if (boundaryFound != 0) {
            this.boundaryFlags.set(target, true);
        }

        if (reverseFound != 0) {
            this.boundaryFlags.set(this.crossMap.getReverse(target), true);
        }

        final boolean inGroup = this.inGroupFlags.contains(edges[0]);
        final boolean reverse = this.reverseFlags.contains(edges[0]);
        final int cost = this.costValues.getInt(edges[0]);
        final Edge opposite = this.crossMap.getReverse(edges[0]);
        final boolean oppositeInGroup = this.inGroupFlags.contains(opposite);
        final boolean oppositeReverse = this.reverseFlags.contains(opposite);
        final Edge targetOpposite = this.crossMap.getReverse(target);
        this.inGroupFlags.set(target, inGroup);
        this.inGroupFlags.set(targetOpposite, oppositeInGroup);
        this.reverseFlags.set(target, reverse);
        this.reverseFlags.set(targetOpposite, oppositeReverse);
        this.costValues.set(target, cost);
        this.costValues.set(targetOpposite, cost);
    }

    /**
     * Split notifications need no action here; values move only through propagateGroup and
     * mergeGroup.
     */
    public void beforeSplit(final Edge edge, final Face[] faces, final Face[] leftFaces) {
    }

    public void afterSplit(final Edge edge, final Face[] faces, final Face[] rightFaces) {
    }
}
