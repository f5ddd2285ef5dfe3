package graphml.writer;

import app.diagram.group.GroupHierarchy;
import app.edit.edge.Graph;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads a graph element. Its node handler records the nodes by id in {@code edgeMap} (where the
 * edges look their ends up) and its edge handler the edges by id in {@code nodeMap}; at the end the
 * nodes that name a group by "gid" are put into that group.
 */
public class GraphBuilder extends GraphContext {
    /** The nodes naming each group id. */
    protected Map groups = new HashMap();
    /** The builders of the inner graphs of group nodes, by node id. */
    protected Map subgraphs = new HashMap();

    public GraphBuilder(Graph graph) {
        super(graph);
    }

    @Override
    public void reset() {
        super.reset();
        // Both id maps are cleared so that ids from an earlier graph element never resolve in this
        // one.
        edgeMap.clear();
        nodeMap.clear();
        groups.clear();
        subgraphs.clear();
    }

    @Override
    public void endElement() {
        // Nodes are put into groups only once all nodes exist, so a node may name a group that
        // comes later in the element. Without a group hierarchy the recorded groups are not
        // applied.
        GroupHierarchy hierarchy = GroupHierarchy.forGraph(graph);
        if (hierarchy != null) {
            for (Iterator it = groups.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                Node group = (Node) edgeMap.get(e.getKey());
                for (NodeCursor nc = ((NodeList) e.getValue()).nodes(); nc.ok(); nc.next()) {
                    hierarchy.setParent(nc.node(), group);
                }
            }
        }
        super.endElement();
    }

    /**
     * The node with the given id path: node ids from this graph inwards, joined by ':' (as
     * {@link KeyMap#resolveId} writes them).
     */
    public Node resolve(String path) {
        // For example, "3:7" is node 7 in the inner graph of node 3, and "7" is node 7 of this
        // graph. Each id is parsed as an Integer after trimming, so it must be a whole number.
        int colon = path.indexOf(':');
        if (colon < 0) {
            return (Node) edgeMap.get(Integer.valueOf(path.trim()));
        }
        GraphBuilder inner = (GraphBuilder) subgraphs.get(Integer.valueOf(path.substring(0, colon).trim()));
        return inner.resolve(path.substring(colon + 1));
    }
}
