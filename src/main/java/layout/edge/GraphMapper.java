/*
 * Keeps node layouts, edge layouts and label arrays in graph-owned node and edge maps, creating
 * defaults on first read, plus two reverse maps from each label back to its node or edge. The copy
 * constructors first build the empty maps through this() and then let a GraphCopier, driven by the
 * factory from createCallbacks, copy the source's items into this graph. Label arrays set through
 * setNodePorts and setEdgePorts keep the reverse maps in step, so getNodeOfPort and getEdgeOfPort
 * can answer.
 */
package layout.edge;

import graph.base.Edge;
import graph.base.EdgeMap;
import graph.base.Embedding;
import graph.base.ItemIterator;
import graph.base.Node;
import layout.util.GraphCopier;

import java.util.HashMap;
import java.util.Map;

/**
 * Layout graph that keeps node, edge and label layouts in its own maps.<br>
 *
 */
public class GraphMapper extends Graph {

    private Embedding nodeData;
    private EdgeMap edgeData;
    protected Embedding nodePorts;
    protected EdgeMap edgePorts;
    /**
     * Reverse lookup from each registered node label to its node; only setNodePorts writes it, so
     * a label never set through it maps to null. edgePortOwners does the same for edge labels
     * through setEdgePorts.
     */
    protected Map portOwners = new HashMap();
    protected Map edgePortOwners = new HashMap();

    public GraphMapper() {
        nodeData = createNodeMap();
        nodePorts = createNodeMap();
        edgeData = createEdgeMap();
        edgePorts = createEdgeMap();
    }

    public GraphMapper(Graph source) {
        // Passes all of the source's nodes as the items to copy.
        this(source, source.nodes());
    }

    public GraphMapper(Graph source, ItemIterator items) {
        this();
        new GraphCopier(createCallbacks()).copy(source, items, this);
    }

    @Override
    protected GraphCopier.CopyFactory createCallbacks() {
        return new LayoutGraphCopy.Factory();
    }

    public GraphMapper(GraphMapper source, ItemIterator items) {
        this((Graph)source, items);
    }

    @Override
    public NodeLayout getNodeData(Node node) {
        // A read with nothing stored creates and stores a default layout, so the result is never
        // null and later reads return the same object.
        NodeLayout data = (NodeLayout) nodeData.getObject(node);
        if (data == null) {
            data = createNodeData();
            nodeData.set(node, data);
        }
        return data;
    }

    public void setNodeData(Node node, NodeLayout data) {
        nodeData.set(node, data);
    }

    public void setEdgeData(Edge edge, PolylineLayout data) {
        edgeData.set(edge, data);
    }

    @Override
    public void setNodeLayout(Node node, NodeLayout data) {
        setNodeData(node, data);
    }

    @Override
    public void setEdgeLayout(Edge edge, PolylineLayout data) {
        setEdgeData(edge, data);
    }

    @Override
    public PolylineLayout getEdgeData(Edge edge) {
        PolylineLayout data = (PolylineLayout) edgeData.getObject(edge);
        if (data == null) {
            data = createEdgeData();
            edgeData.set(edge, data);
        }
        return data;
    }

    @Override
    public LabelLayout[] getNodePorts(Node node) {
        // A node without labels gets an empty array, stored so repeated calls return the same
        // instance; nothing is added to portOwners for it.
        LabelLayout[] ports = (LabelLayout[]) nodePorts.getObject(node);
        if (ports == null) {
            ports = new LabelLayout[0];
            nodePorts.set(node, ports);
        }
        return ports;
    }
    
    public void setNodePort(Node node, LabelLayout port) {
        LabelLayout[] ports = new LabelLayout[1];
        ports[0] = port;
        setNodePorts(node, ports);
    }

    public void setNodePorts(Node node, LabelLayout[] newPorts) {
        // Owner entries of the node's previous labels are dropped before the new ones are
        // registered, so a label taken off the node no longer resolves to it.
        Object o = nodePorts.getObject(node);
        if (o instanceof LabelLayout[]) {
            LabelLayout[] ports = (LabelLayout[]) o;
            for (int i = 0; i < ports.length; i++) {
                portOwners.remove(ports[i]);
            }
        }
        nodePorts.set(node, newPorts);
        for (int i = 0; i < newPorts.length; i++) {
            portOwners.put(newPorts[i], node);
        }
    }
    
    public void setEdgePorts(Edge edge, EdgePort[] newPorts) {
        Object o = edgePorts.getObject(edge);
        if (o instanceof EdgePort[]) {
            EdgePort[] ports = (EdgePort[]) o;
            for (int i = 0; i < ports.length; i++) {
                edgePortOwners.remove(ports[i]);
            }
        }
        edgePorts.set(edge, newPorts);
        for (int i = 0; i < newPorts.length; i++) {
            edgePortOwners.put(newPorts[i], edge);
        }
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
     * Factory hooks that subclasses can override to change the layout type created on first read.
     */
    protected PolylineLayout createEdgeData() {
        return new DefaultPolyline();
    }

    protected NodeLayout createNodeData() {
        return new DefaultNodeLayout();
    }

}
