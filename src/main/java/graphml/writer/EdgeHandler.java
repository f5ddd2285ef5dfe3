package graphml.writer;

import app.diagram.group.GroupHierarchy;
import app.edit.edge.Graph;
import graph.base.Edge;

import java.util.Map;

/**
 * Reads an inter-edge element: the edge with the id "representative" stands for an edge between
 * the nodes at the id paths "source" and "target", which may lie in inner graphs.
 */
public class EdgeHandler extends RootHandler {
    protected Graph graph;
    private final Map edges;
    private final GraphBuilder builder;

    /**
     * @param edges the edges of the graph by id
     * @param builder the builder of the graph, which resolves id paths
     */
    public EdgeHandler(Graph graph, Map edges, GraphBuilder builder) {
        this.graph = graph;
        // The map is kept, not copied, so edges added to it later are visible here.
        this.edges = edges;
        this.builder = builder;
    }

    @Override
    public void endElement() {
        super.endElement();
        // without a hierarchy the inner graphs are not read, and the edge stays a plain edge
        GroupHierarchy hierarchy = GroupHierarchy.forGraph(graph);
        if (hierarchy != null) {
            // The representative edge must already be in edges, so it has to be read before this
            // element. An unknown id gives a null edge.
            Edge edge = (Edge) edges.get(attributes.get("representative"));
            // The builder turns the source and target id paths into nodes, which may lie in inner
            // graphs.
            hierarchy.setRealEndpoints(edge,
                    builder.resolve(getAttributeString("source")), builder.resolve(getAttributeString("target")));
        }
    }
}
