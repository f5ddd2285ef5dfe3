package B.D;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.EdgeSet;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import graph.util.PathAugmenter;
import layout.edge.Graph;

/**
 * Takes nodes and edges out of a graph for a while; {@link #J()} puts them back.
 */
public class U {
  private final PathAugmenter hidden;

  public U(Graph graph) {
    // Everything hidden through A and B is collected in this one store until J runs.
    hidden = new PathAugmenter(graph);
  }

  /** Hides the nodes of the list with their edges. */
  public void A(NodeList nodes) {
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) hidden.addNode(nc.node());
  }

  public void A(EdgeSet edges) {
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) hidden.addEdge(ec.edge());
  }

  public void B(Edge e) {
    hidden.addEdge(e);
  }

  public void J() {
    // Puts back everything collected by A and B since this object was made.
    hidden.augment();
  }
}
