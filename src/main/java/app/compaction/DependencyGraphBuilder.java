package app.compaction;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.ItemIterator;
import graph.base.ItemList;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.util.Logger2;
import graphkit.layout.ortho.shape.ShapeGraph;
import graphkit.layout.ortho.shape.Side;
import app.layout.orthogonal.ComponentCursor;
import app.layout.orthogonal.Face;

import java.util.Iterator;
import java.util.Vector;

/**
* Computes a Dependency Graph.<br>
* <p>
* A Dependency Graph is a directed bipartite Graph.<br>
* Each node of this Graph represents a sequence either of vertical or
* horizontal Edges.
* </p>
* <p>
* The nodes of the Dependency Graph are the left&amp; right Segments.
* </p>
*/
public class DependencyGraphBuilder
{
    // --------------------------------------------------------------
    // Fields
    // --------------------------------------------------------------

    ////
    // Reference to orthogonal shape model
    ////
    protected ShapeGraph model;

    ////
    // Horizontal segments
    ////
    protected SegmentList leftSegments;

    ////
    // Vertical segments
    ////
    protected SegmentList rightSegments;

    ////
    // Graph data structure storing the dependencies
    ////
    protected Graph graph;

    ////
    // Symbol Table to assign dependency graph nodes to segments
    ////
    protected Embedding symbolTable;

    // --------------------------------------------------------------
    // Public methods
    // --------------------------------------------------------------

    /**
    * Creates a builder for the given left/right segments and
    * links the bounds of every segment to the segments of the other list.
    */
    public DependencyGraphBuilder(SegmentList left, SegmentList right)
    {
        leftSegments = left;
        rightSegments = right;

        // Both lists must be complete here, because every segment is linked to the segments of the
        // other list that hold its first and last member nodes.
        linkSegments();
    }

    public void setModel(ShapeGraph g)
    {
        model = g;
    }

    ////
    // Reveal dependencies from the Dependency graph
    ////

    /**
    * Returns the dependencies of the Dependency Graph
    * in an array of type Segment[2].
    */
    public ItemList getDependencies()
    {
        ItemList dependencies = new ItemList();

        EdgeCursor ec = graph.edges();

        while (ec.isValid()) {
            // Each dependency is returned as a pair, with the left segment (source) first and the
            // right segment (target) second.
            Edge e = ec.edge();

            Segment from = lookupSegment(e.source());
            Segment to = lookupSegment(e.target());

            Segment[] dep = new Segment[2];
            dep[0] = from;
            dep[1] = to;

            dependencies.add(dep);

            ec.next();
        }

        return dependencies;
    }

    ////
    // Computation of Dependecies
    ////

    /**
    * Computes the dependencies
    */
    public void computeDependencies()
    {
        // creates a graph to store the dependencies
        graph = new Graph();
        // Nodes must get their segments through assignSymbols before lookupSegment can be used;
        // getDependencies relies on this mapping.
        symbolTable = graph.createNodeMap();

        // assigne a node to evey segment to store it in the dep. graph
        assignSymbols(leftSegments);
        assignSymbols(rightSegments);

        Logger2.log(this, 3, "-->> All Pair longest path");

        //  all-pair path analysis
        leftSegments.computeLongestPaths();
        rightSegments.computeLongestPaths();

        Logger2.log(this, 3, "-->> Init Dependency Graph");

        // init strongest constraints
        initDependencyMatrix();

        Logger2.log(this, 5, describeDependencies());
    }

    ////
    // Utility Methods
    ////

    /**
    * Returns the Segment associated with the Dependency Graph node.
    */
    protected Segment lookupSegment(Node w)
    {
        return(Segment) symbolTable.get(w);
    }

    /**
    * Returns if there is a candidate for two segments.<br>
    * There is a candiate if <br>
    * - one of the left segments start/ends adjacent to the left segment, or<br>
    * - othre of the right segments start/ends adjacent to the right segment.
    */
    protected boolean hasCandidate(Segment v, Segment h)
    {
        // The four checks are the inverse of the four tests in possibleSeparations; each looks for
        // an existing path through a neighbour of v or h.
        return
            (leftSegments.hasPath(v, h.getPrev()) || leftSegments.hasPath(h.getNext(), v)) ||
            (rightSegments.hasPath(h, v.getPrev()) || rightSegments.hasPath(v.getNext(), h));
    }

    /**
    * Returns the possible separations for two segments.
    * <p>
    * There are max. 4 separations for two two segments.
    * </p>
    */
    public Vector possibleSeparations(Segment v, Segment h)
    {
        Vector vector = new Vector(4); // at most 4 separations

        // Each separation is offered only if the opposite path does not already exist, since
        // adding it would then close a cycle in that segment list. Zero to four constraints
        // result.
        if (!leftSegments.hasPath(h.getPrev(), v)) {
            vector.addElement(new Constraint(v, h.getPrev(), leftSegments));
        }

        if (!leftSegments.hasPath(v, h.getNext())) {
            vector.addElement(new Constraint(h.getNext(), v, leftSegments));
        }

        if (!rightSegments.hasPath(v.getPrev(), h)) {
            vector.addElement(new Constraint(h, v.getPrev(), rightSegments));
        }

        if (!rightSegments.hasPath(h, v.getNext())) {
            vector.addElement(new Constraint(v.getNext(), h, rightSegments));
        }

        return vector;
    }

    /**
    * Tries to seperate two segments.<br>
    * "v" belongs to the left segments, "h" to the right segments.
    * <p>
    * If exactly one separation is possible, it is applied to the
    * segments and true is returned.<br>
    * Otherwise, false is returned.
    * </p>
    */
    protected boolean trySeparate(Segment v, Segment h)
    {
        Vector vector = possibleSeparations(v, h);

        switch(vector.size()) {
        // Only an unambiguous choice is applied, so an edge with two or more possible separations
        // stays in the graph for a later pass or caller.
        case 1:

            ((Constraint) vector.firstElement()).apply();
            return true;

        case 0:
            // There is no break here, so this falls through to the default branch and also returns
            // false; no constraint is applied when no separation exists.
            System.err.println("ERROR: No Possibilities to separate Segments: " + v + " " + h);

        default: // more than one
            return false;
        }
    }

    ////
    // Some additional initialization methods
    ////

    /**
    * Initiates and fills the Dependency Matrix.
    * <p>
    * For every face of the probleme, all relations between horizontal
    * and vertical segments are built. This results in n(f)^2 algorithm.<br>
    * The Dependency Matrix consists of cells which indicate
    * if there is some dependency between horizontal/vertical segment or not.
    * For this, a n*m int matrix is created.
    * </p>
    */
    private void initDependencyMatrix()
    {
        IntMatrix matrix = new IntMatrix(leftSegments.size(), rightSegments.size());

        Logger2.log(this, 3, "Init Dependency Matrix");

        ////
        // Create Dependency Matrix
        //
        ItemList h = new ItemList();
        ItemList v = new ItemList();
        boolean[] found_v = new boolean[rightSegments.size()];
        boolean[] found_h = new boolean[leftSegments.size()];
        ComponentCursor fi = model.faces();
        while (fi.isValid()) {
            Face f = fi.face();

            // reset all visited flags
            h.clear();
            v.clear();
            // The flags are cleared for each face, so a segment is listed once per face but may be
            // listed again for other faces.
            for (int j = 0; j < found_v.length; j++) {
                found_v[j] = false;
            }
            for (int i = 0; i < found_h.length; i++) {
                found_h[i] = false;
            }

            EdgeCursor ei = f.edges();
            while (ei.isValid()) {
                Edge e = ei.edge();

                // Only edge sources are looked up. On a closed face walk, every node on the face
                // is the source of some face edge.
                Segment vs = rightSegments.getSegment(e.source());

                if (!found_v[vs.getIndex()]) {
                    found_v[vs.getIndex()] = true;
                    v.add(vs);
                }

                Segment hs = leftSegments.getSegment(e.source());
                if (!found_h[hs.getIndex()]) {
                    found_h[hs.getIndex()] = true;
                    h.add(hs);
                }

                ei.next();
            }

            // set dependencies
            for (Segment curH : h.toArray(new Segment[0])) {
                for (Segment curV : v.toArray(new Segment[0])) {
                    // Every left segment on the face depends on every right segment on the same
                    // face. Writing 1 again for a pair seen on another face changes nothing.
                    matrix.set(curH.getIndex(), curV.getIndex(), 1);
                }
            }

            fi.next();
        }

        ////
        // Clear the entries of segment pairs that share a node
        //
        NodeCursor wi = model.getGraph().nodes();
        while (wi.isValid()) {
            Node node = wi.node();

            // Segments that meet at a model node are connected by that node and need no
            // separation, even when they share a face.
            matrix.set(leftSegments.getSegment(node).getIndex(), rightSegments.getSegment(node).getIndex(), 0);

            wi.next();
        }

        ////
        // Create Dep. Graph
        //
        EdgeCursor eci = graph.edges();
        // Edges are removed from the last one backwards. This empties any edges left in the graph
        // before the matrix is turned into new edges.
        eci.toLast();

        // remove all edges from the graph
        while (eci.isValid()) {
            Edge e = eci.edge();

            graph.removeEdge(e);

            eci.prev();
        }

        // fill edges from matrix
        for (Iterator hi = leftSegments.iterator(); hi.hasNext(); ) {
            Segment h2 = (Segment) hi.next();

            for (Iterator vi = rightSegments.iterator(); vi.hasNext(); ) {
                Segment v2 = (Segment) vi.next();

                // if dependency, create edge in dependency graph
                if (matrix.get(h2.getIndex(), v2.getIndex()) == 1) {
                    graph.createEdge(h2.getAnchor(), v2.getAnchor());
                }
            }
        }

        ////
        // Drop dependencies of segment pairs that are already
        // ordered by a path in one of the segment lists
        //
        EdgeCursor ei = graph.edges();
        while (ei.isValid()) {
            Edge e = ei.edge();

            Segment hs = lookupSegment(e.source());
            Segment vs = lookupSegment(e.target());

            // A pair that is already ordered through a neighbouring segment needs no separation
            // constraint, so its edge is dropped before the separation passes.
            if (hasCandidate(hs, vs)) {
                graph.removeEdge(e);
            }

            ei.next();
        }

        Logger2.log(this, 3, "Check for simple Extensions");

        // apply unique separations until none is left
        boolean one_succ = true;
        // Applying one constraint can extend the paths in a segment list and leave a pair with
        // only one option, so passes repeat until a whole pass applies nothing.
        while (one_succ) {
            one_succ = false;

            ei = graph.edges();

            while (ei.isValid()) {
                Edge e = ei.edge();

                Segment hs = lookupSegment(e.source());
                Segment vs = lookupSegment(e.target());

                if (trySeparate(hs, vs)) {
                    one_succ = true;
                    // The edge is removed before ei.next() is called, which relies on the cursor
                    // still stepping forward from a removed edge.
                    graph.removeEdge(e);
                }

                ei.next();
            }
        }
    }

    ////
    // Assigning Methods
    ////

    /**
    * Assigns Symbols<br>
    * Every Segment of s is assigned one node.
    */
    private void assignSymbols(SegmentList s)
    {
        for (Iterator i = s.iterator(); i.hasNext(); ) {
            Segment seg = (Segment) i.next();
            Node w = graph.createNode();
            seg.setAnchor(w);

            symbolTable.set(w, seg);
        }
    }

    ////
    // Dump dependency constraint information
    ////

    public String describeDependencies()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("Dependencies: ");

        ItemIterator iterator = getDependencies().cursor();
        while (iterator.isValid()) {
            Segment dependency[] = (Segment[]) (Segment[]) iterator.current();

            buffer.append(dependency[0] + " -> " + dependency[1] + "\n");

            iterator.next();
        }

        return buffer.toString();
    }

    // --------------------------------------------------------------
    // Setup of segments
    // --------------------------------------------------------------

    private void linkSegments()
    {
        mapSegmentBounds(leftSegments, rightSegments);
        mapSegmentBounds(rightSegments, leftSegments);
    }

    private void mapSegmentBounds(SegmentList from, SegmentList to)
    {
        for (Iterator i = from.iterator(); i.hasNext(); ) {
            Segment segment = (Segment) i.next();

            ItemIterator ei = segment.getMembers().cursor();
            // The first and last members are the segment's two ends. A segment with a single
            // member gets the same node for both links.
            Node from1 = (Node) ei.current();
            ei.toLast();
            Node to1 = (Node) ei.current();

            // The linked segments become getPrev() and getNext(), which the separation tests use.
            segment.setLinks(to.getSegment(from1), to.getSegment(to1));
        }
    }

    public static int computeDelta(ShapeGraph model, SegmentList leftSegments, SegmentList rightSegments)
    {
        int delta = 0;

        EdgeCursor ec = model.getGraph().edges();
        while (ec.isValid()) {
            Edge e = ec.edge();

            // Only RIGHT and DOWN edges are counted, so each edge adds its length once, as target
            // position minus source position. For example, positions 2 and 7 add 5.
            if (model.getSide(e).matches(Side.RIGHT)) {
                Segment left = leftSegments.getSegment(e.source());
                Segment right = leftSegments.getSegment(e.target());
                delta += right.getPosition() - left.getPosition();
            }

            if (model.getSide(e).matches(Side.DOWN)) {
                Segment left = rightSegments.getSegment(e.source());
                Segment right = rightSegments.getSegment(e.target());
                delta += right.getPosition() - left.getPosition();
            }

            ec.next();
        }

        return delta;
    }
}
