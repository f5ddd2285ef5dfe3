package graphml.writer;

import app.diagram.group.GroupHierarchy;
import graph.base.Graph;
import graph.base.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * The ids of a write: node id paths across inner graphs, and the inter-edges met so far (written
 * after the edges of their graph).
 */
public class KeyMap {
    /**
     * Shared by all writers of one factory. GraphWriter empties it after writing the inter-edges
     * of each graph.
     */
    private final List<EdgeEndpoints> edgeEndpoints = new ArrayList<>();

    public List<EdgeEndpoints> getEdgeEndpoints() {
        return edgeEndpoints;
    }

    /**
     * The id of node as seen from graph: its index where it lies in graph, else the path of
     * indices from graph through the group nodes whose inner graphs hold it, joined by ':'.
     */
    public String resolveId(Graph graph, Node node, GroupHierarchy groups) {
        Graph g = node.getGraph();
        if (g == graph) {
            return String.valueOf(node.index());
        }
        // Climbs the group parents until graph is reached. For example, node 7 in the inner graph
        // of node 3 gives "3:7".
        return resolveId(graph, groups.getGroupParent(g), groups) + ":" + node.index();
    }
}
