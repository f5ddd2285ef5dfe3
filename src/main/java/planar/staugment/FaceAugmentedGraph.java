package planar.staugment;

import graph.base.Edge;
import graph.base.EdgeMap;
import graph.base.EdgeSet;
import graph.base.Embedding;
import graph.base.Graph;
import graph.base.Node;
import graph.base.EdgeCursor;
import graph.base.NodeCursor;
import graph.base.NodeList;
import graph.util.MarkerBase;
import app.layout.orthogonal.ComponentCursor;
import app.layout.orthogonal.Face;
import app.layout.orthogonal.FaceMap;
import app.layout.orthogonal.GraphMap;

import java.util.Vector;

/**
 * Builds its own graph whose nodes are rank slots of the faces of original. Edges inside a face
 * cost 0. Edges crossing an edge of original cost 1, 10 or HEAVY_EDGE_COST. The outer face gets
 * two slot chains, left and right.
 */
public class FaceAugmentedGraph extends GraphMap
{
    /**
     * The cost for crossing a heavy edge.
     */
    public static final double HEAVY_EDGE_COST = 100d;

    /**
     * Rank of each node of the embedding graph, filled by assignLevels.
     */
    private Embedding nodeRank;

    private GraphMap original;

    private Graph embeddingGraph;

    //map from Faces to vectors of Nodes: Every Face gets assigned a vector of nodes of corresponding rank.
    private FaceMap faceVectors;

    //Edge map containing the augment graph's edge costs
    private EdgeMap edgeCosts;

    //Face map containing the original embedding's face's minimum ranks.
    private FaceMap faceMinRank;

    //every face maps to its entry node in the augmented graph
    private FaceMap faceEntryNodes;

    //Every edge of the augment graph maps to the edge of the
    //original graph it crosses.
    private EdgeMap mirroredEdges;

    //The outer face is stored as two vectors of nodes. One for the left side,
    //one for the right one, according to the direction the paths containing 
    //a newly inserted edge 'e' cross that face.
    private Vector leftOuterFace, rightOuterFace;

    private final Embedding nodeLabels;

    private Orientation orientation;
    
    private EdgeMap heavyEdgeMarks = null;

    private EdgeMap lightEdgeMarks = null;

	protected int levelCount = 0;

    public FaceAugmentedGraph(GraphMap original, Orientation orientation)
    {
        // The augment graph starts new and empty; original is only read and updated.
        super(new Graph());
        this.original = original;
        this.embeddingGraph = original.getGraph();
        this.orientation = orientation;
        nodeRank = embeddingGraph.createNodeMap();

        leftOuterFace = new Vector();
        rightOuterFace = new Vector();
        // Node labels, edge costs and mirrored edges live on the augment graph; face maps live on
        // original. restoreGraph destroys each on its own owner.
        nodeLabels = super.getGraph().createNodeMap();
        edgeCosts = super.getGraph().createEdgeMap();
        faceVectors = original.createFaceMap();
        faceEntryNodes = original.createFaceMap();
        mirroredEdges = super.getGraph().createEdgeMap();
    }

    public void setHeavyEdgeMarks(EdgeMap edgeMarks)
    {
        this.heavyEdgeMarks = edgeMarks;
    }

    public void setLightEdgeMarks(EdgeMap edgeMarks)
    {
        this.lightEdgeMarks = edgeMarks;
    }

    /**
     * Rebuilds ranks and slot edges for inserting e. e is added to insertEdges for the duration of
     * the call and removed at the end.
     */
    public void insertEdge(Edge e, EdgeSet insertEdges)
    {
        //Preparations...
        Graph augmentGraph = super.getGraph();

        //Append 'e' to the vector of insertEdges
        insertEdges.add(e);

        //hide edges and assign levels
        EdgeCursor insertEdgesCursor = insertEdges.cursor();
        while (insertEdgesCursor.hasNext())
        {
            // Every edge still to be inserted, e included, is hidden while ranks are computed so
            // it cannot affect levels. Each is shown again right after.
            embeddingGraph.hideEdge(insertEdgesCursor.current());
            insertEdgesCursor.next();
        }

        levelCount = assignLevels(nodeRank);

        insertEdgesCursor = insertEdges.cursor();
        while (insertEdgesCursor.hasNext())
        {
            embeddingGraph.showEdge(insertEdgesCursor.current());
            insertEdgesCursor.next();
        }

        //Create FaceMap for face's minimum rank
        faceMinRank = original.createFaceMap();

        leftOuterFace.clear();
        rightOuterFace.clear();

        //OK, now initialize Faces and Outer Face
        ComponentCursor faceCursor = original.faces();
        while (faceCursor.hasNext())
        {
            Face curFace = faceCursor.current();

            //Retrieve the current Face's minimum and maximum rank.
            int minRank = Integer.MAX_VALUE;
            // A face with no edges keeps minRank at MAX_VALUE and maxRank at 0.
            int maxRank = 0;

            //Iterate through edges. edge is the current edge.
            EdgeCursor edgeCursor = curFace.edges();
            while (edgeCursor.hasNext())
            {
                Edge edge = edgeCursor.current();
                Node source = edge.source();
                Node target = edge.target();
                // Minimum over sources, maximum over targets. A face spanning ranks 2 to 5 gets 3
                // slots, for ranks 2, 3 and 4.
                minRank = Math.min(minRank, getNodeRank(source));
                maxRank = Math.max(maxRank, getNodeRank(target));
                edgeCursor.next();
            }

            faceMinRank.put(curFace, minRank);

            //Now init current face's vector.
            if (curFace == original.getOuterFace())
            {
                //creating left and right outer face nodes
                for (int j = 0; j < (maxRank - minRank); j++)
                {
                    // Each outer rank gets a left and a right slot, labelled LO and RO plus the
                    // rank.
                    Node node = augmentGraph.newNode();
                    leftOuterFace.add(node);
                    nodeLabels.set(node, "LO" + (minRank + j));
                    Node node2 = augmentGraph.newNode();
                    rightOuterFace.add(node2);
                    nodeLabels.set(node2, "RO" + (minRank + j));
                }
            }
            else
            {
                // new Vector throws IllegalArgumentException when maxRank is below minRank, as for
                // a face without edges. The outer face branch just creates no nodes in that case.
                Vector traceVector = new Vector((maxRank - minRank));
                for (int j = 0; j < (maxRank - minRank); j++)
                {
                    Node node = augmentGraph.newNode();
                    nodeLabels.set(node, minRank + j);
                    traceVector.addElement(node);
                }
                this.setFaceVector(curFace, traceVector);
            }

            faceCursor.next();
        }

        //Now we can add all edges to the augment graph
        faceCursor = original.faces();
        while (faceCursor.hasNext())
        {
            Face curFace = faceCursor.current();

            if (!curFace.equals(original.getOuterFace()))
            {
                //only non-outer faces!
                Vector faceVector = this.getFaceVector(curFace);
                // Neighbouring slots of one face are joined at cost 0, so moving between ranks
                // inside a face is free.
                for (int i = 1; i < faceVector.size(); i++)
                {
                    Edge newEdge = augmentGraph.newEdge(
                        (Node) faceVector.elementAt(i - 1),
                        (Node) faceVector.elementAt(i));
                    this.setEdgeCost(newEdge, 0);
                }
            }
            faceCursor.next();
        }

        for (int i = 1; i < leftOuterFace.size(); i++)
        {
            Edge newEdge = augmentGraph.newEdge(
                (Node) leftOuterFace.elementAt(i - 1),
                (Node) leftOuterFace.elementAt(i));
            this.setEdgeCost(newEdge, 0);
        }

        for (int i = 1; i < rightOuterFace.size(); i++)
        {
            Edge newEdge = augmentGraph.newEdge(
                (Node) rightOuterFace.elementAt(i - 1),
                (Node) rightOuterFace.elementAt(i));
            this.setEdgeCost(newEdge, 0);
        }

        EdgeCursor embeddingEdges = embeddingGraph.edges();
        while (embeddingEdges.hasNext())
        {
            Edge curEdge = embeddingEdges.current();
            Edge mirrEdge = original.getMirrorEdge(embeddingEdges.current());
            Face leftFace = original.getFace(curEdge);
            Face rightFace = original.getFace(mirrEdge);

            Vector leftVector = this.getOuterFaceVector(curEdge);
            Vector rightVector = this.getOuterFaceVector(mirrEdge);
            if (leftVector == null)
                leftVector = leftOuterFace;
            if (rightVector == null)
                rightVector = rightOuterFace;

            // Slot indices are shifted by each face's minimum rank.
            int fromIndex = faceMinRank.getRank(leftFace);
            int toIndex = faceMinRank.getRank(rightFace);

            int fromNode =
                Math.min(
                    nodeRank.getInt(curEdge.source()),
                    nodeRank.getInt(curEdge.target()));
            int toNode =
                Math.max(
                    nodeRank.getInt(curEdge.source()),
                    nodeRank.getInt(curEdge.target()));

            // One crossing edge for each rank step the original edge spans. Ranks 3 and 6 give
            // levels 3, 4 and 5; with a left face minimum of 2 they use left slots 1, 2 and 3.
            for (int j = fromNode; j < toNode; j++)
            {
                Edge newEdge =
                    augmentGraph.newEdge(
                        (Node) leftVector.elementAt(j - fromIndex),
                        (Node) rightVector.elementAt(j - toIndex));
                // Light marks take precedence over heavy ones and are read for this direction
                // only. A heavy mark on either direction counts.
                if (lightEdgeMarks != null && lightEdgeMarks.getFlag(curEdge))
                {
                    this.setEdgeCost(newEdge, 1);
                }
                else if ((heavyEdgeMarks != null) && (heavyEdgeMarks.getFlag(curEdge) || heavyEdgeMarks.getFlag(mirrEdge)))
                {
                    this.setEdgeCost(newEdge, HEAVY_EDGE_COST);
                }
                else
                {
                    this.setEdgeCost(newEdge, 10);
                }
                // Links the crossing edge back to the original edge it crosses.
                this.setMirroredEdge(newEdge, curEdge);
            }

            embeddingEdges.next();
        }

        //We can already update the original graph.
        original.update();

        //Finally maintain the list of edges still to be inserted: Remove 'e'.
        insertEdges.remove(e);

    }

    protected void setFaceEntryNode(Face f, Node n)
    {
        faceEntryNodes.put(f, n);
    }

    protected Node getFaceEntryNode(Face f)
    {
        return (Node) faceEntryNodes.get(f);
    }

    protected Edge getMirroredEdge(Edge edge)
    {
        return (Edge) mirroredEdges.get(edge);
    }

    protected void setMirroredEdge(Edge edge, Edge mirrorOf)
    {
        mirroredEdges.set(edge, mirrorOf);
    }

    public void setAllEdgeCosts(double a)
    {
        EdgeCursor cursor = this.getGraph().edges();
        while (cursor.hasNext())
        {
            edgeCosts.set(cursor.current(), a);
            cursor.next();
        }
    }

    protected EdgeMap getEdgeCosts()
    {
        return this.edgeCosts;
    }

    protected double getEdgeCost(Edge e)
    {
        return edgeCosts.getCost(e);
    }

    protected void setEdgeCost(Edge e, double a)
    {
        edgeCosts.set(e, a);
    }

    protected void setNodeLabel(Node n, Object a)
    {
        nodeLabels.set(n, a);
    }

    protected Object getNodeLabel(Node n)
    {
        return nodeLabels.get(n);
    }

    protected int getFaceMinRank(Face f)
    {
        return faceMinRank.getRank(f);
    }

    protected int getNodeRank(Node n)
    {
        return nodeRank.getInt(n);
    }

    private Vector getFaceVector(Face f)
    {
        return (Vector) faceVectors.get(f);
    }

    private void setFaceVector(Face f, Vector v)
    {
        faceVectors.put(f, v);
    }

    /**
     * Retrieves the vector of the face of the given edge. For the
     * outer face the left outer face vector is returned if the edge
     * has direction 1, the right one otherwise.
     * @param curEdge Edge of original graph.
     * @return the vector the edge's crossing is inserted into.
     */
    protected Vector getOuterFaceVector(Edge curEdge)
    {
        // Only inner faces own a vector, so a face without one is treated as the outer face.
        Vector tmp = this.getFaceVector(original.getFace(curEdge));
        if (tmp == null)
        {
            if (orientation.getDirection(curEdge) == 1)
                tmp = leftOuterFace;
            else
                tmp = rightOuterFace;
        }
        return tmp;
    }

    protected Vector getLeftOuterFace()
    {
        return this.leftOuterFace;
    }

    protected Vector getRightOuterFace()
    {
        return this.rightOuterFace;
    }

    protected boolean isOuterFace(Vector v)
    {
        // Vector.equals compares elements, not identity, so any empty vector matches while the
        // outer chains are empty.
        return (v.equals(leftOuterFace) || v.equals(rightOuterFace));
    }

    protected Vector getOppositeOuterFace(Vector v)
    {
        if (v.equals(leftOuterFace))
        {
            return rightOuterFace;
        }
        if (v.equals(rightOuterFace))
        {
            return leftOuterFace;
        }
        throw new RuntimeException(
            "given vector equals neither the left nor the right outer face vector!");
    }

    /**
     * Assigns a level to all reachable nodes and returns
     * the highest level.
     */
    int assignLevels(Embedding levels)
    {

        // subgraph of current
        final Graph subgraph = embeddingGraph;

        // the marker for edges with direction 1
        MarkerBase marker = new MarkerBase()
        {
            @Override
            public boolean test(Object obj)
            {
                // Only direction-1 edges count for reachability.
                return (orientation.getDirection((Edge) obj) == 1);
            }
        };

        // get all reachable nodes
        NodeList reachable = Reachability.findReachable(subgraph, marker);

        // current level
        int currentLevel = 0;

        // unmark all nodes
        NodeCursor nc = reachable.nodes();
        while (nc.hasNext())
        {
            // Set to -1 first, so reachable nodes not yet levelled add nothing to a neighbour's
            // maximum.
            levels.set(nc.current(), -1);
            nc.next();
        }

        // level assignment
        nc = reachable.nodes();
        while (nc.hasNext())
        {

            // get current
            Node current = nc.current();

            // maximum level of the adjacent nodes
            int adjLevel = -1;

            NodeCursor af = current.adjacentFaces();
            while (af.hasNext())
            {
                adjLevel = Math.max(adjLevel, levels.getInt(af.current()));
                af.next();
            }

            // build max of all adjacent levels + 1
            levels.set(current, adjLevel + 1);
            // A node whose neighbours are all unlevelled gets 0. The result is 0 when nothing is
            // reachable.
            currentLevel = Math.max(currentLevel, adjLevel + 1);

            nc.next();
        }

        return currentLevel;
    }

    /**
     * Releases the maps and restores the graph.
     */
    @Override
    public void restoreGraph()
    {
        // faceMinRank is created by insertEdge, so it exists only after that has run.
        Graph augGraph = super.getGraph();
        embeddingGraph.destroyNodeMap(nodeRank);
        augGraph.destroyEdgeMap(edgeCosts);
        original.destroyFaceMap(faceVectors);
        original.destroyFaceMap(faceMinRank);
        augGraph.destroyEdgeMap(mirroredEdges);
        super.restoreGraph();
    }
}
