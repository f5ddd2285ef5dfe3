/*
 * Builds a layout graph that mirrors the nodes and edges of a GraphView, takes their layouts and
 * labels from a LayoutResult, and later writes the computed layout back. Each local node and edge
 * keeps the source key it was made for, and graphObjects maps the keys back, so the wrapped data
 * providers, the adapter from createAdapter and applyLayout all translate between local items and
 * source keys. synchronize adds and removes local items to follow later changes in the source
 * graph.
 */
package layout.edge;

import graph.base.ArcCosts;
import graph.base.BaseGraph;
import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeMap;
import graph.base.Embedding;
import layout.base.GraphView;
import graph.base.Node;
import graph.base.NodeCursor;
import layout.geom.Point;
import layout.util.GraphCopier;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Layout graph that mirrors a {@link GraphView} and writes the computed layout
 * back through a {@link LayoutResult}.
 */

public class WrappingGraphMapper extends Graph {

    /**
     * Local node to source key; edgeKeys does the same for edges.
     */
    private Embedding nodeKeys;
    private EdgeMap edgeKeys;
    private Embedding nodeData;
    private EdgeMap edgeData;
    private Embedding nodePorts;
    private EdgeMap edgePorts;
    private Map portOwners = new HashMap();
    private Map edgePortOwners = new HashMap();
    /**
     * Source key to local node or edge; nodes and edges share this one map.
     */
    private Map graphObjects;

    private GraphView sourceGraph;
    private LayoutResult layoutAdapter;

    public WrappingGraphMapper(Graph source) {
        // The single graph serves both as the mirrored view and as the result that receives the
        // layout.
        this(source, source);
    }

    public WrappingGraphMapper(GraphView sourceGraph, LayoutResult layoutAdapter) {
        this.sourceGraph = sourceGraph;
        this.layoutAdapter = layoutAdapter;
        nodeData = createNodeMap();
        nodePorts = createNodeMap();
        edgeData = createEdgeMap();
        edgePorts = createEdgeMap();
        nodeKeys = createNodeMap();
        edgeKeys = createEdgeMap();
        graphObjects = new HashMap();
        // Nodes must exist before edges, because createEdge finds its end nodes through
        // graphObjects by the source graph's end keys.
        createNodes(sourceGraph);
        createEdges(sourceGraph);
        wrapDataProviders(sourceGraph);
    }

    /**
     * Data provider that hands the source graph's provider the source key of a local node or edge.
     * Keys that are neither pass through unchanged; an item with no recorded key yields null, 0 or
     * false without calling the delegate.
     */
    class KeyResolvingMap implements ArcCosts {

        ArcCosts delegate;

        KeyResolvingMap(ArcCosts delegate) {
            this.delegate = delegate;
        }

        public Object getObject(Object key) {
            key = resolveKey(key);
            if (key != null) {
                return delegate.getObject(key);
            }
            return null;
        }

        public int getInt(Object key) {
            key = resolveKey(key);
            if (key != null) {
                return delegate.getInt(key);
            }
            return 0;
        }

        public double getDouble(Object key) {
            key = resolveKey(key);
            if (key != null) {
                return delegate.getDouble(key);
            }
            return 0;
        }

        public boolean getBoolean(Object key) {
            key = resolveKey(key);
            if (key != null) {
                return delegate.getBoolean(key);
            }
            return false;
        }
        
        Object resolveKey(Object key) {
            if (key instanceof Node) {
                return nodeKeys.getObject((Node) key);
            } else if (key instanceof Edge) {
                return edgeKeys.getObject((Edge) key);
            }
            return key;
        }
    }

    private void wrapDataProviders(GraphView graph) {
        Object[] dpKeys = graph.getDataProviderKeys();
        for (int i = 0; i < dpKeys.length; i++) {
            ArcCosts delegate = graph.getDataProvider(dpKeys[i]);
            // Every provider of the source graph is registered here under the same key, wrapped so
            // lookups with local items reach the source data.
            addDataProvider(dpKeys[i], new KeyResolvingMap(delegate));
        }
    }

    private void createEdges(GraphView graph) {
        for (Iterator it = graph.edgeObjects(); it.hasNext();) {
            Object key = it.next();
            createEdge(key);
        }
    }

    public Edge createEdge(Object key) {
        Edge edge = createEdge((Node) graphObjects.get(sourceGraph.getSource(key)),
                (Node) graphObjects.get(sourceGraph.getTarget(key)));
        edgeKeys.set(edge, key);
        graphObjects.put(key, edge);
        // Edge labels get new objects: each is a fresh EdgeLayout carrying the source label's
        // size, model parameter, path and flags, and is registered as owned by this edge.
        edgeData.set(edge, new DefaultPolyline(layoutAdapter.getEdgeLayout(key)));
        EdgePort[] ports = layoutAdapter.getEdgeLabels(key);
        EdgePort[] p = new EdgePort[ports.length];
        for (int i = 0; i < p.length; i++) {
            EdgeLayout el = new EdgeLayout();
            el.setSize(ports[i].getSize());
            el.setModelParameter(ports[i].getModelParameter());
            el.setPath(ports[i].getPath());
            el.setFlags(ports[i].getFlags());
            p[i] = el;
            edgePortOwners.put(p[i], edge);
        }
        edgePorts.set(edge, p);
        return edge;
    }

    @Override
    protected GraphCopier.CopyFactory createCallbacks() {
        return new GraphCopier.CopyFactory() {
            public Node copyNode(BaseGraph g, Node v) {
                // The factory passes each copied node or edge itself as the key, so the copy's
                // items are keyed by the original graph's items.
                return createNode(v);
            };

            public Edge copyEdge(BaseGraph g, Node v, Node w, Edge e) {
                return createEdge(e);
            }

            public BaseGraph createGraph() {
                // A copy wraps a fresh empty GraphMapper, which acts as both its view and its
                // result.
                return new WrappingGraphMapper(new GraphMapper());
            }

            public void afterCopy(BaseGraph g1, BaseGraph g2, Map m1, Map m2) {
            }

            public void beforeCopy(BaseGraph g1, BaseGraph g2) {
            }
        };
    }

    private void createNodes(GraphView graph) {
        for (Iterator it = graph.nodeObjects(); it.hasNext();) {
            Object key = it.next();
            createNode(key);
        }
    }

    /**
     * Registers the node under the key in both directions, stores a DefaultNodeLayout built from
     * the result's layout for the key, and records each of its labels as owned by the node.
     */
    public Node createNode(Object key) {
        Node node = createNodeInstance();
        graphObjects.put(key, node);
        nodeKeys.set(node, key);
        nodeData.set(node, new DefaultNodeLayout(layoutAdapter.getNodeLayout(key)));
        // Unlike edge labels, node labels go into a new array but remain the layout result's own
        // objects.
        LabelLayout[] pts = layoutAdapter.getNodeLabels(key);
        LabelLayout[] p = new LabelLayout[pts.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = pts[i];
            portOwners.put(p[i], node);
        }
        nodePorts.set(node, p);
        return node;
    }
    
    /**
     * Nodes are synchronized first so that edges created afterwards find their end nodes.
     */
    public void synchronize() {
        syncNodes();
        syncEdges();
    }

    private void syncEdges() {
        // The key set unites the keys already mapped that the source graph still holds with those
        // now in the source graph.
        Set keys = new HashSet(edgeKeysSnapshot());
        for (Iterator it = sourceGraph.edgeObjects(); it.hasNext(); ) {
            keys.add(it.next());
        }
        for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            if (!keys.contains(getEdgeKey(edge))) {
                removeEdge(edge);
            }
        }
        for (Iterator it = keys.iterator(); it.hasNext();) {
            Object key = it.next();
            Edge edge = getEdgeByKey(key);
            // A key gets a new edge when no edge is mapped to it or its mapped edge reports no
            // graph; createEdge then overwrites the graphObjects entry for the key.
            if (edge == null || edge.getGraph() == null) {
                createEdge(key);
            }
        }
    }
    
    /**
     * Mirrors syncEdges for nodes: a missing or detached node is recreated for its key.
     */
    private void syncNodes() {
        Set keys = new HashSet(nodeKeysSnapshot());
        for (Iterator it = sourceGraph.nodeObjects(); it.hasNext(); ) {
            keys.add(it.next());
        }
        for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();
            if (!keys.contains(getNodeKey(node))) {
                removeNode(node);
            }
        }
        for (Iterator it = keys.iterator(); it.hasNext();) {
            Object key = it.next();
            Node node = getNodeByKey(key);
            if (node == null || node.getGraph() == null) {
                createNode(key);
            }
        }
    }
    
    @Override
    public NodeLayout getNodeData(Node node) {
        // An item with no stored layout gets an empty default layout on first read, so the result
        // is never null.
        NodeLayout data = (NodeLayout) nodeData.getObject(node);
        if (data == null) {
            data = new DefaultNodeLayout();
            nodeData.set(node, data);
        }
        return data;
    }

    @Override
    public PolylineLayout getEdgeData(Edge edge) {
        PolylineLayout data = (PolylineLayout) edgeData.getObject(edge);
        if (data == null) {
            data = new DefaultPolyline();
            edgeData.set(edge, data);
        }
        return data;
    }

    @Override
    public LabelLayout[] getNodePorts(Node node) {
        LabelLayout[] ports = (LabelLayout[]) nodePorts.getObject(node);
        if (ports == null) {
            ports = new LabelLayout[0];
            nodePorts.set(node, ports);
        }
        return ports;
    }

    @Override
    public EdgePort[] getEdgePorts(Edge edge) {
        EdgePort[] ports = (EdgePort[]) edgePorts.getObject(edge);
        if (ports == null) {
            ports = new EdgePort[0];
            edgePorts.set(edge, ports);
        }
        return ports;
    }

    @Override
    public Node getNodeOfPort(LabelLayout port) {
        return (Node) portOwners.get(port);
    }

    @Override
    public Edge getEdgeOfPort(EdgePort port) {
        return (Edge) edgePortOwners.get(port);
    }

    /**
     * Returns a LayoutResult view of this graph that takes source keys, resolves them through
     * graphObjects and returns this graph's own layout and label objects.
     */
    public LayoutResult createAdapter() {
        return new LayoutResult() {

            public NodeLayout getNodeLayout(Object v) {
                return getNodeData((Node) graphObjects.get(v));
            }

            public PolylineLayout getEdgeLayout(Object edge) {
                return getEdgeData((Edge) graphObjects.get(edge));
            }

            public LabelLayout[] getNodeLabels(Object v) {
                return getNodePorts((Node) graphObjects.get(v));
            }

            public EdgePort[] getEdgeLabels(Object edge) {
                return getEdgePorts((Edge) graphObjects.get(edge));
            }

            public Rectangle getBounds() {
                return WrappingGraphMapper.this.getBounds();
            }
        };
    }

    /**
     * Writes this graph's state back to the layout result by source key: node size then location,
     * edge end points and bends, and label model parameters.
     */
    public void applyLayout() {
        for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();
            Object key = nodeKeys.getObject(node);
            NodeLayout nd = getNodeData(node);
            if (nd != null) {
                NodeLayout target = layoutAdapter.getNodeLayout(key);
                target.setSize(nd.getWidth(), nd.getHeight());
                target.setLocation(nd.getX(), nd.getY());
            }
            LabelLayout[] pts = getNodePorts(node);
            if (pts != null) {
                LabelLayout[] newPorts = layoutAdapter.getNodeLabels(key);
                // The loop runs over the labels present in both the source graph and the local
                // array, indexing both with the same index.
                for (int i = 0; i < newPorts.length && i < pts.length; i++) {
                    newPorts[i].setModelParameter(pts[i].getModelParameter());
                }
            }
            
        }
        for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            Object key = edgeKeys.getObject(edge);
            PolylineLayout pd = getEdgeData(edge);
            if (pd != null) {
                PolylineLayout target = layoutAdapter.getEdgeLayout(key);
                target.setSourcePoint(pd.getSourcePoint());
                target.setTargetPoint(pd.getTargetPoint());
                // When the bend counts differ the target's bends are cleared and rebuilt;
                // otherwise each is moved in place. With 3 bends in the target and 2 here, the
                // target ends with exactly these 2.
                if (target.pointCount() != pd.pointCount()) {
                    target.clearPoints();
                    for (int i = 0; i < pd.pointCount(); i++) {
                        Point p = pd.getPoint(i);
                        target.addPoint(p.getX(), p.getY());
                    }
                } else {
                    for (int i = 0; i < pd.pointCount(); i++) {
                        Point p = pd.getPoint(i);
                        target.setPoint(i, p.getX(), p.getY());
                    }
                }
            }
            EdgePort[] pts = getEdgePorts(edge);
            if (pts != null) {
                EdgePort[] newPorts = layoutAdapter.getEdgeLabels(key);
                // As with node labels, only the first min(lengths) labels are updated; with 3
                // source labels and 2 local ones, the third keeps its model parameter.
                for (int i = 0; i < newPorts.length && i < pts.length; i++) {
                    newPorts[i].setModelParameter(pts[i].getModelParameter());
                }
            }
            
        }
    }

    public Object getNodeKey(Node node) {
        return nodeKeys.getObject(node);
    }

    public Object getEdgeKey(Edge edge) {
        return edgeKeys.getObject(edge);
    }

    /**
     * Returns null for a key never mapped; since nodes and edges share graphObjects, an edge key
     * passed here fails the cast with a ClassCastException.
     */
    public Node getNodeByKey(Object key) {
        return (Node) graphObjects.get(key);
    }

    public Edge getEdgeByKey(Object key) {
        return (Edge) graphObjects.get(key);
    }

    public GraphView getSourceGraph() {
        return sourceGraph;
    }

    public LayoutResult getLayoutAdapter() {
        return layoutAdapter;
    }
}
