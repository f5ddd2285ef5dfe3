package graphml.writer;

import app.edit.edge.EdgeLayout;
import app.edit.edge.Graph;
import graph.base.Edge;
import graph.base.Node;

import java.util.Map;

/**
 * Makes an edge of a graph from an edge element: between the nodes with the ids "source" and
 * "target", in the style of its graphics child, with its label; records it under its id.
 */
public class GraphHandler extends RootHandler {
    protected Graph graph;
    private final Map nodes;
    private final Map edges;
    private final EdgeStyleHandler style = new EdgeStyleHandler();
    private EdgeLayout layout;
    private Edge edge;

    /**
     * @param nodes the nodes of the graph by id
     * @param edges receives the edges made, by id
     */
    public GraphHandler(Graph graph, Map nodes, Map edges) {
        this.graph = graph;
        this.nodes = nodes;
        this.edges = edges;
        // Graphics children go to the style handler. Its layout is taken over in onChildAdded.
        setAttribute("graphics", style);
    }

    @Override
    public void reset() {
        super.reset();
        // Cleared so that an edge without graphics is made with the plain createEdge, not with the
        // previous edge's layout.
        layout = null;
        edge = null;
    }

    @Override
    public void onChildAdded(RootHandler child) {
        super.onChildAdded(child);
        if (child == style) {
            layout = style.getLayout();
        }
    }

    @Override
    public void endElement() {
        super.endElement();
        // The ends are looked up by the values as parsed, so source and target must have the same
        // type as the keys of the nodes map.
        Node s = (Node) nodes.get(attributes.get("source"));
        Node t = (Node) nodes.get(attributes.get("target"));
        edge = layout != null ? graph.createEdge(s, t, layout) : graph.createEdge(s, t);
        String label = getAttributeString("label");
        if (label != null) {
            graph.setLabel(edge, label);
        }
        // An edge without an id is still made, but it is not recorded.
        if (attributes.containsKey("id")) {
            edges.put(attributes.get("id"), edge);
        }
    }

    @Override
    public Object getResult() {
        return edge;
    }
}
