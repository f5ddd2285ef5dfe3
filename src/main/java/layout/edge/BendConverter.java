package layout.edge;

import graph.base.ArcCosts;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.ItemList;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import layout.geom.Point;
import graph.util.Measure;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Lets the core layouter treat edge bends as ordinary nodes: each bend of an edge in scope becomes
 * a small node chained by new edges, and afterwards the original edge gets its bends back from the
 * positions of those nodes.
 */
public class BendConverter implements LayoutStage {

    public static final Object SCOPE_KEY = "y.layout.BendConverter#SCOPE_DPKEY";

    private double bendSize;
    private Layouter coreLayouter;

    private Map edgeBends;
    private Map bendOwners;

    private ArcCosts headLabelData;
    private ArcCosts headLabelPositionData;

    private ArcCosts tailLabelPositionData;
    private ArcCosts tailLabelData;

    private ArcCosts edgeLabelData;

    private boolean edgeLabelsEnabled;
    private boolean headLabelsEnabled;
    private boolean tailLabelsEnabled;

    /**
     * Creates an empty BendConverter with a default bend size (1.0).
     */
    public BendConverter() {
        this(1.0);
    }

    public BendConverter(double bendSize) {
        if (bendSize < 0) {
            throw new IllegalArgumentException("Size must be non-negative");
        }
        this.bendSize = bendSize;
        this.edgeLabelsEnabled = true;
        this.headLabelsEnabled = true;
        this.tailLabelsEnabled = true;
    }

    public boolean canLayout(Graph graph) {
        // Without a core layouter there is nothing to run, so any graph is accepted.
        return coreLayouter == null ? true : coreLayouter.canLayout(graph);
    }

    public void doLayout(Graph graph) {
        // The three steps must stay in this order and must not be split: restoreEdges reads state
        // that only convertBends sets up.
        if (coreLayouter != null) {
            convertBends(graph);
            coreLayouter.doLayout(graph);
            restoreEdges(graph);
        }
    }

    protected void convertBends(Graph graph) {
        this.edgeBends = new HashMap();
        this.bendOwners = new HashMap();

        // If no scope data is registered, every edge is converted; otherwise only edges for which
        // it returns true.
        ArcCosts sdp = graph.getDataProvider(BendConverter.SCOPE_KEY);

        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            if (sdp == null || sdp.getBoolean(edge)) {

                PolylineLayout pl = graph.getEdgeLayout(edge);

                // Edges without bends are left as they are, so edgeBends holds only edges that
                // were split.
                if (pl.pointCount() > 0) {

                    NodeList bends = new NodeList();
                    edgeBends.put(edge, bends);

                    Node currentInBend = edge.source();

                    for (int i = 0, j = pl.pointCount(); i < j; i++) {
                        Point p = pl.getPoint(i);

                        Node bend = graph.createNodeInstance();
                        NodeLayout bendData = graph.getNodeLayout(bend);

                        bends.add(bend);

                        bendData.setSize(bendSize, bendSize);
                        // Centers the bend node on the bend point; for example a size of 4 at (10,
                        // 20) puts the node's corner at (8, 18).
                        bendData.setLocation(p.x - bendSize * 0.5, p.y - bendSize * 0.5);

                        Edge ne = graph.createEdge(currentInBend, bend);
                        bendOwners.put(ne, edge);

                        currentInBend = bend;
                    }

                    Edge ne = graph.createEdge(currentInBend, edge.target());
                    bendOwners.put(ne, edge);

                    graph.getEdgeLayout(ne).setTargetPoint(pl.getTargetPoint());
                    // The first segment always enters the first bend node, so the original source
                    // and target points end up on the outer segments.
                    graph.getEdgeLayout(bends.firstNode().firstInEdge()).setSourcePoint(pl.getSourcePoint());

                    configureBends(graph, edge, bends);

                    // The original edge is hidden, not removed, so restoreEdges can unhide it and
                    // keep its identity.
                    graph.hideEdge(edge);
                }
            }
        }

        headLabelData = graph.getDataProvider(Direction.SOURCE_KEY);
        if (headLabelData != null && isHeadLabelsEnabled()) {
            // For a segment the wrapper answers with the owner's data only if the segment's source
            // is not a bend node; segments between bends get null, so the data is applied once per
            // original edge.
            Measure headLabelDataProvider = new Measure() {
                @Override
                public Object getObject(Object dataHandle) {
                    Object owner = bendOwners.get(dataHandle);
                    if (owner == null) {
                        return headLabelData.getObject(dataHandle);
                    } else {
                        Edge edge = (Edge) dataHandle;
                        if (isSourceFree(edge, bendOwners)) {
                            return headLabelData.getObject(owner);
                        } else {
                            return null;
                        }
                    }
                }
            };

            graph.addDataProvider(Direction.SOURCE_KEY, headLabelDataProvider);
        }

        headLabelPositionData = graph.getDataProvider(Direction.TARGET_KEY);
        if (headLabelPositionData != null && isHeadLabelsEnabled()) {
            Measure headLabelPositionDataProvider = new Measure() {
                @Override
                public Object getObject(Object dataHandle) {
                    Object owner = bendOwners.get(dataHandle);
                    if (owner == null) {
                        return headLabelPositionData.getObject(dataHandle);
                    } else {
                        Edge edge = (Edge) dataHandle;
                        if (isTargetFree(edge, bendOwners)) {
                            return headLabelPositionData.getObject(owner);
                        } else {
                            return null;
                        }
                    }
                }
            };

            graph.addDataProvider(Direction.TARGET_KEY, headLabelPositionDataProvider);
        }

        tailLabelPositionData = graph.getDataProvider(Direction.SOURCE_GROUP_KEY);
        if (tailLabelPositionData != null && isTailLabelsEnabled()) {
            Measure tailLabelPositionDataProvider = new Measure() {
                @Override
                public Object getObject(Object dataHandle) {
                    Object owner = bendOwners.get(dataHandle);
                    if (owner == null) {
                        return tailLabelPositionData.getObject(dataHandle);
                    } else {
                        Edge edge = (Edge) dataHandle;
                        if (isSourceFree(edge, bendOwners)) {
                            return tailLabelPositionData.getObject(owner);
                        } else {
                            return null;
                        }
                    }
                }
            };

            graph.addDataProvider(Direction.SOURCE_GROUP_KEY, tailLabelPositionDataProvider);
        }

        tailLabelData = graph.getDataProvider(Direction.TARGET_GROUP_KEY);
        if (tailLabelData != null && isTailLabelsEnabled()) {
            Measure tailLabelDataProvider = new Measure() {
                @Override
                public Object getObject(Object dataHandle) {
                    Object owner = bendOwners.get(dataHandle);
                    if (owner == null) {
                        return tailLabelData.getObject(dataHandle);
                    } else {
                        Edge edge = (Edge) dataHandle;
                        if (isTargetFree(edge, bendOwners)) {
                            return tailLabelData.getObject(owner);
                        } else {
                            return null;
                        }
                    }
                }
            };

            graph.addDataProvider(Direction.TARGET_GROUP_KEY, tailLabelDataProvider);
        }

        edgeLabelData = graph.getDataProvider(Layouter.EDGE_LABEL_KEY);
        if (edgeLabelData != null && isEdgeLabelsEnabled()) {
            Measure edgeLabelDataProvider = new Measure() {
                @Override
                public boolean getBoolean(Object dataHandle) {
                    Object owner = bendOwners.get(dataHandle);
                    // Every segment reports the edge label flag of its original edge.
                    return owner != null ?
                            edgeLabelData.getBoolean(owner) : edgeLabelData.getBoolean(dataHandle);
                }
            };
            graph.addDataProvider(Layouter.EDGE_LABEL_KEY, edgeLabelDataProvider);
        }
    }

    /**
     * Called once for each converted edge, after its chain is built and before the original edge
     * is hidden.
     */
    protected void configureBends(Graph graph, Edge edge, NodeList bends) {
        // subclasses may configure individual bend nodes here
    }

    protected void restoreEdges(Graph graph) {
        for (Iterator it = edgeBends.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();

            Edge edge = (Edge) entry.getKey();
            graph.unhideEdge(edge);

            // The points are rebuilt in order: the points of the first segment, then for each bend
            // its node center followed by the points of its outgoing segment.
            PolylineLayout pl = graph.getEdgeLayout(entry.getKey());

            NodeList bends = (NodeList) entry.getValue();
            ItemList points = new ItemList();

            Node firstBendNode = bends.firstNode();
            Node lastBendNode = bends.lastNode();

            // The end points are read before any bend node is removed, because removing a node
            // also removes its segments.
            Edge firstSegment = firstBendNode.firstInEdge();
            Edge lastSegment = lastBendNode.firstOutEdge();

            Point targetPoint = graph.getEdgeLayout(lastSegment).getTargetPoint();
            Point sourcePoint = graph.getEdgeLayout(firstSegment).getSourcePoint();

            points.appendAll(graph.getPathPoints(firstSegment));

            for (NodeCursor nc = bends.nodes(); nc.ok(); nc.next()) {
                Node bendNode = nc.node();
                NodeLayout data = graph.getNodeLayout(bendNode);
                points.add(new Point(data.getX() + 0.5 * data.getWidth(), data.getY() + 0.5 * data.getHeight()));

                points.appendAll(graph.getPathPoints(bendNode.firstOutEdge()));
                // Removing the node here is safe for the cursor's next step only because the
                // outgoing segment's points were copied just before.
                graph.removeNode(bendNode);
            }

            pl.setSourcePoint(sourcePoint);
            pl.setTargetPoint(targetPoint);

            graph.setPoints(edge, points);
        }

        // Each data provider is replaced by the one saved in convertBends, or just removed if none
        // was saved.
        graph.removeDataProvider(Layouter.EDGE_LABEL_KEY);
        if (edgeLabelData != null) {
            graph.addDataProvider(Layouter.EDGE_LABEL_KEY, edgeLabelData);
        }
        edgeLabelData = null;

        graph.removeDataProvider(PortKeys.SOURCE_KEY);
        if (headLabelData != null) {
            graph.addDataProvider(PortKeys.SOURCE_KEY, headLabelData);
        }
        headLabelData = null;

        graph.removeDataProvider(PortKeys.TARGET_KEY);
        if (headLabelPositionData != null) {
            graph.addDataProvider(PortKeys.TARGET_KEY, headLabelPositionData);
        }
        headLabelPositionData = null;

        graph.removeDataProvider(PortKeys.SOURCE_GROUP_KEY);
        if (tailLabelPositionData != null) {
            graph.addDataProvider(PortKeys.SOURCE_GROUP_KEY, tailLabelPositionData);
        }
        tailLabelPositionData = null;

        graph.removeDataProvider(PortKeys.TARGET_GROUP_KEY);
        if (tailLabelData != null) {
            graph.addDataProvider(PortKeys.TARGET_GROUP_KEY, tailLabelData);
        }
        tailLabelData = null;

        // Clearing the maps means convertBends must run again before another restoreEdges.
        bendOwners = null;
        edgeBends = null;
    }

    private boolean isSourceFree(Edge edge, Map bendOwners) {
        // A source counts as free when it is the source of the segment's original edge, not a
        // bend node.
        return edge.source() == ((Edge) bendOwners.get(edge)).source();
    }

    private boolean isTargetFree(Edge edge, Map bendOwners) {
        // A target counts as free when it is the target of the segment's original edge, not a
        // bend node.
        return edge.target() == ((Edge) bendOwners.get(edge)).target();
    }

    /**
     * Returns the layouter that is run while the bends of the converted edges
     * are represented by nodes.
     *
     * @return the <code>Layouter</code> that is called upon the converted graph.
     */
    public Layouter getCoreLayouter() {
        return coreLayouter;
    }

    /**
     * Installs the layouter that is run while the bends of the converted edges
     * are represented by nodes.
     *
     * @param layouter the Layouter that implements the core layout algorithm.
     */
    public void setCoreLayouter(Layouter layouter) {
        coreLayouter = layouter;
    }

    /**
     * Determines whether data registered under the source and target group keys
     * is passed on to the edge segments.
     *
     * @return whether the group key data is passed on to the edge segments.
     */
    public boolean isTailLabelsEnabled() {
        return tailLabelsEnabled;
    }

    /**
     * Enables or disables passing data registered under the source and target
     * group keys on to the edge segments.
     *
     * @param enable whether the group key data is passed on to the edge segments.
     */
    public void setTailLabelsEnabled(boolean enable) {
        tailLabelsEnabled = enable;
    }

    /**
     * Determines whether data registered under the source and target keys
     * is passed on to the edge segments.
     *
     * @return whether the source and target key data is passed on to the edge segments.
     */
    public boolean isHeadLabelsEnabled() {
        return headLabelsEnabled;
    }

    /**
     * Enables or disables passing data registered under the source and target
     * keys on to the edge segments.
     *
     * @param enable whether the source and target key data is passed on to the edge segments.
     */
    public void setHeadLabelsEnabled(boolean enable) {
        headLabelsEnabled = enable;
    }

    /**
     * Determines whether edge label data is passed on to the edge segments.
     *
     * @return whether edge label data is passed on to the edge segments.
     */
    public boolean isEdgeLabelsEnabled() {
        return edgeLabelsEnabled;
    }

    /**
     * Enables or disables passing edge label data on to the edge segments.
     *
     * @param enable whether edge label data is passed on to the edge segments.
     */
    public void setEdgeLabelsEnabled(boolean enable) {
        edgeLabelsEnabled = enable;
    }
}
